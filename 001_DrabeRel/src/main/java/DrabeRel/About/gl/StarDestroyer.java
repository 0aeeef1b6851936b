package DrabeRel.About.gl;

import static org.lwjgl.opengl.GL11.GL_BACK;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glCullFace;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;

import java.io.IOException;
import java.io.InputStream;

/** The StarDestroyer model: an OBJ mesh plus its texture, loaded from the
 *  {@code model/} resources beside this class. */
final class StarDestroyer {

    // Ship-local placement figures.
    static final float NOSE_Z = -42.0f;
    static final float SHIP_LENGTH = 38.4f;
    /**
     * TAIL_Z minus NOSE_Z equals SHIP_LENGTH: -3.6 - (-42.0) = 38.4.
     */
    static final float TAIL_Z = -3.5999985f;
    static final float HULL_Y = -1.6f;
    static final float MAX_HALF_WIDTH = 12.8f;

    private final TexturedMesh mesh = new TexturedMesh();
    private int textureId;

    /** Engine glow positions in ship-local coords, three (x, y, z) triples. */
    float[] engineGlowPositions() {
        // The glow sits 0.4 below HULL_Y; a new array is returned on each call.
        float y = HULL_Y - 0.4f, z = -6.4499984f, dx = 3.8400002f;    // bell centers: x -dx, 0, +dx
        return new float[] {-dx, y, z,  0, y, z,  dx, y, z};
    }

    /** Loads the mesh and texture from this class's packaged resources. */
    void build() {
        // Both paths are resolved relative to this class's package; try-with-resources closes
        // whichever stream was opened.
        try (InputStream objIn = getClass().getResourceAsStream("model/StarDestroyer.obj");
             InputStream texIn = getClass().getResourceAsStream("model/StarDestroyer.png")) {
            if (objIn == null || texIn == null) {
                throw new IOException("StarDestroyer model resources missing from classpath");
            }
            mesh.loadAndUpload(objIn);
            // textureId stays 0 when loading fails, which dispose uses to skip the delete.
            textureId = TextureLoader.load(texIn);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load StarDestroyer model", e);
        }
    }

    /** Draws the model translated by {@code offset}. */
    void draw(GlProgram litTextured, Vec3 offset) {
        Mat4 model = Mat4.translation(offset.x, offset.y, offset.z);
        litTextured.uniformMat4("uModel", model);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        // back faces are culled while the hull is drawn
        glEnable(GL_CULL_FACE);
        glCullFace(GL_BACK);
        mesh.draw();
        // Culling is turned back off and the texture unbound so the meshes drawn after this one
        // aren't affected.
        glDisable(GL_CULL_FACE);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    void dispose() {
        mesh.dispose();
        if (textureId != 0) glDeleteTextures(textureId);
        textureId = 0;
    }
}
