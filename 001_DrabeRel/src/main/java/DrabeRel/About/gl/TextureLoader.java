package DrabeRel.About.gl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** Uploads an image stream as a mipmapped RGBA texture. */
final class TextureLoader {

    private TextureLoader() {}

    /** @return the GL texture id */
    static int load(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        // ImageIO.read returns null when no reader accepts the stream; that becomes an
        // IOException.
        if (src == null) throw new IOException("unreadable texture image");
        int w = src.getWidth(), h = src.getHeight();
        // Packed ARGB ints, uploaded as BGRA / UNSIGNED_INT_8_8_8_8_REV like the crawl texture.
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // The packed type reads each int whole, low byte as blue and high byte as alpha, so
        // 0xAARRGGBB uploads correctly on either byte order.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        // The mipmap chain must exist before LINEAR_MIPMAP_LINEAR is used, or the texture is
        // incomplete.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return tex;
    }
}
