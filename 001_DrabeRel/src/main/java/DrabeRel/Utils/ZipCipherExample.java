package DrabeRel.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a song-store .tcx (an encrypted zip) into a plain zip with the store's key
 * (KaraokeConfigPane.CIPHERKEY). The key is the store's and is not part of this program: with no
 * key set the song is refused. The tree does not tell the store's format; this uses the JDK's
 * standard "AES" cipher (AES/ECB/PKCS5Padding) with the key's UTF-8 bytes as the AES key.
 */
public class ZipCipherExample {

    public void decryptFile(String key, String in, String out) throws Exception {
        // Refused before any file is opened, so no output file is created.
        if (key == null || key.isEmpty()) {
            throw new GeneralSecurityException("no song-store key is set; cannot open " + in);
        }
        Cipher cipher = Cipher.getInstance("AES");
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        try (InputStream is = new CipherInputStream(new FileInputStream(in), cipher);
             OutputStream os = new FileOutputStream(out)) {
            is.transferTo(os);
        }
    }
}
