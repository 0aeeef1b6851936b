package DrabeRel.Utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** QR code images for the singer-request URL shown beside the scroller. */
public final class QRCodeGenerator {

    private QRCodeGenerator() {}

    /** A size x size image of url in fg on bg, with a one-module quiet zone; null if it cannot be encoded. */
    public static BufferedImage generate(String url, int size, Color fg, Color bg) {
        // Nothing is encoded for a null or empty URL or a size under 1.
        if (url == null || url.isEmpty() || size <= 0) return null;
        try {
            BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.MARGIN, 1));
            // The image takes the matrix size, which ZXing makes larger than size when the code
            // needs more room.
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            int on = fg.getRGB(), off = bg.getRGB();
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    img.setRGB(x, y, m.get(x, y) ? on : off);
            return img;
        } catch (Exception e) {
            System.err.println("[QRCodeGenerator] " + e);
            return null;
        }
    }
}
