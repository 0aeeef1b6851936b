package DrabeRel.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 of a string (UTF-8 bytes) as 40 lower-case hex characters; used for song, singer and entry hashes. */
public class Hash {

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // UTF-8 bytes, so the hash does not depend on the platform's default charset.
        byte[] sha1 = md.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(40);
        for (byte b : sha1) {
            // High nibble first. forDigit gives lower case and keeps leading zeros, so byte 10
            // becomes "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
