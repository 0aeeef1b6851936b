package DrabeRel.About.gl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A built-up triangle mesh uploaded to the GPU as a VAO/VBO/EBO with the fixed
 * layout pos(3) · normal(3) · color(3) · segIndex(1) = 10 floats per vertex.
 * Drawn with {@link #draw()}.
 */
final class GlMesh {

    /**
     * A zero vao means nothing has been uploaded, and draw() then does nothing.
     */
    private int vao, vbo, ebo, indexCount;

    /** Uploads the builder's vertex + index data. */
    void upload(MeshBuilder mb) {
        float[] verts = mb.vertexArray();
        int[] idx = mb.indexArray();
        // Each index is an int, which matches GL_UNSIGNED_INT in draw().
        indexCount = idx.length;

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);

        // This must match MeshBuilder's 10-float vertex and the attribute locations 0 … 3 in the
        // shader that draws it.
        int stride = 10 * Float.BYTES; // pos3 + normal3 + color3 + segIndex1
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride,
                3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride,
                6L * Float.BYTES);
        GL20.glEnableVertexAttribArray(3);
        GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, stride,
                9L * Float.BYTES);

        // The element buffer binding is stored in the VAO only while that VAO is bound. So it must
        // be bound here, before the VAO is unbound on the next step.
        ebo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, idx, GL15.GL_STATIC_DRAW);

        // Unbinding the VAO first leaves its recorded element buffer in place.
        GL30.glBindVertexArray(0);
    }

    /** Binds the mesh VAO and issues the indexed draw. */
    void draw() {
        if (vao == 0) return;
        GL30.glBindVertexArray(vao);
        // The offset 0 is a byte offset into the VAO's element buffer, not a client-side pointer.
        GL11.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0L);
        GL30.glBindVertexArray(0);
    }

    void dispose() {
        if (ebo != 0) GL15.glDeleteBuffers(ebo);
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        // Zeroing the handles means a repeat dispose() deletes nothing and draw() becomes a no-op.
        ebo = vbo = vao = 0;
        indexCount = 0;
    }
}
