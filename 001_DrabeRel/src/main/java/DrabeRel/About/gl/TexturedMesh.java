/*
 * Parses OBJ text line by line into lists of positions, texture coordinates and normals. It then
 * expands every face into a flat run of triangle vertices and uploads them to a VAO and VBO bound
 * to attribute locations 0, 1 and 2. Vertices are not shared or indexed: each triangle corner
 * carries its own 8 floats. draw() does nothing until loadAndUpload has produced at least one
 * vertex, and dispose() returns the object to that empty state.
 */
package DrabeRel.About.gl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A textured triangle mesh read from a Wavefront OBJ (v, vt, vn, f; polygons are fanned
 * into triangles) and uploaded as pos(3) · normal(3) · uv(2) = 8 floats per vertex.
 * The untextured sibling is {@link GlMesh}.
 */
final class TexturedMesh {

    private int vao, vbo, vertexCount;

    void loadAndUpload(InputStream obj) throws IOException {
        List<float[]> pos = new ArrayList<>(), uv = new ArrayList<>(), nrm = new ArrayList<>();
        List<Float> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(obj, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            // A trimmed blank line yields one empty token, which falls to default along with any
            // other unknown keyword.
            String[] t = line.trim().split("\\s+");
            switch (t[0]) {
                case "v": pos.add(new float[] {f(t[1]), f(t[2]), f(t[3])}); break;
                // V is flipped to 1 - v. A vt line with only one value gets v = 0, which is stored
                // as 1.
                case "vt": uv.add(new float[] {f(t[1]), 1f - (t.length > 2 ? f(t[2]) : 0f)}); break;
                case "vn": nrm.add(new float[] {f(t[1]), f(t[2]), f(t[3])}); break;
                case "f":
                    // Fan triangulation from the first corner: "f 1 2 3 4" gives (1,2,3) and
                    // (1,3,4), and an n-corner polygon gives n - 2 triangles.
                    for (int i = 2; i + 1 < t.length; i++) {
                        String[] tri = {t[1], t[i], t[i + 1]};
                        float[][] p = new float[3][];
                        for (int k = 0; k < 3; k++) p[k] = pos.get(index(tri[k].split("/")[0], pos.size()));
                        // The triangle's own normal is the fallback for any corner that has no
                        // normal reference.
                        float[] face = faceNormal(p);
                        for (int k = 0; k < 3; k++) {
                            String[] ref = tri[k].split("/");
                            // The reference "5//2" splits to ["5", "", "2"], meaning no uv and
                            // normal 2. "5/3" splits to length 2, meaning uv 3 and the face
                            // normal. A missing uv becomes (0, 0).
                            float[] n = ref.length > 2 && !ref[2].isEmpty() ? nrm.get(index(ref[2], nrm.size())) : face;
                            float[] st = ref.length > 1 && !ref[1].isEmpty() ? uv.get(index(ref[1], uv.size())) : new float[2];
                            for (float v : p[k]) out.add(v);
                            for (float v : n) out.add(v);
                            out.add(st[0]);
                            out.add(st[1]);
                        }
                    }
                    break;
                default: break;
            }
        }
        float[] verts = new float[out.size()];
        for (int i = 0; i < verts.length; i++) verts[i] = out.get(i);
        // Each vertex holds 8 floats, so 3 triangles produce 72 floats and 9 vertices.
        vertexCount = verts.length / 8;

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);
        // The stride is 32 bytes, with the normal starting at byte 12 and the uv at byte 24.
        int stride = 8 * Float.BYTES;
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, stride, 6L * Float.BYTES);
        GL30.glBindVertexArray(0);
    }

    private static float f(String s) { return Float.parseFloat(s); }

    /** OBJ indices are 1-based; negative ones count back from the end. */
    private static int index(String s, int size) {
        int i = Integer.parseInt(s);
        // For example, "3" maps to index 2, and "-1" in a list of 10 maps to 9, the last entry.
        return i < 0 ? size + i : i - 1;
    }

    private static float[] faceNormal(float[][] p) {
        float ax = p[1][0] - p[0][0], ay = p[1][1] - p[0][1], az = p[1][2] - p[0][2];
        float bx = p[2][0] - p[0][0], by = p[2][1] - p[0][1], bz = p[2][2] - p[0][2];
        // This is the cross product of edge a with edge b, so corners in counter-clockwise order
        // give a normal facing the viewer.
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate triangle with zero area gets the up vector (0, 1, 0) instead of a division
        // by zero.
        return len == 0 ? new float[] {0, 1, 0} : new float[] {nx / len, ny / len, nz / len};
    }

    void draw() {
        if (vao == 0 || vertexCount == 0) return;
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
        GL30.glBindVertexArray(0);
    }

    void dispose() {
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        // Zeroing the fields makes draw a no-op and a repeated dispose delete nothing.
        vbo = vao = vertexCount = 0;
    }
}
