package DrabeRel.About.gl;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a flat-shaded, indexed triangle mesh.
 *
 * <p>Every vertex carries a fixed 10-float layout:
 * <pre>
 *   0..2   position
 *   3..5   normal
 *   6..8   color     (RGB)
 *   9      segIndex
 * </pre>
 *
 * <p>Helpers add a single axis-aligned box ({@link #addBox}) or an axis-aligned
 * frustum lofted between two rectangles ({@link #addFrustumSides},
 * {@link #addCap}).</p>
 */
final class MeshBuilder {

    /** Sentinel segIndex for geometry that is never growth-clipped. */
    static final float NO_GROWTH_CLIP = -1e6f;

    /**
     * Values are stored flat, 10 per vertex. The vertex count is always verts.size() / 10.
     */
    private final List<Float>   verts = new ArrayList<>();
    private final List<Integer> indices = new ArrayList<>();

    /** Appends one vertex and returns its index (0-based). */
    int addVertex(float x, float y, float z, float nx, float ny, float nz,
                  float r, float g, float b, float segIndex) {
        // The index is computed before appending, so the first vertex is index 0.
        int idx = verts.size() / 10;
        verts.add(x); verts.add(y); verts.add(z);
        verts.add(nx); verts.add(ny); verts.add(nz);
        verts.add(r); verts.add(g); verts.add(b);
        verts.add(segIndex);
        return idx;
    }

    /** Adds one triangle by vertex indices. */
    void addTri(int a, int b, int c) {
        indices.add(a); indices.add(b); indices.add(c);
    }

    /** Adds a quad (a,b,c,d in winding order) as two triangles. */
    void addQuad(int a, int b, int c, int d) {
        // This fans from a, so it assumes a convex quad. Both triangles keep the a,b,c,d winding.
        addTri(a, b, c);
        addTri(a, c, d);
    }

    /**
     * Adds one planar quad with a flat normal and uniform color/segIndex, given
     * four corners in winding order. Used for box faces, frustum walls and caps.
     */
    private void faceQuad(float[] c0, float[] c1, float[] c2, float[] c3,
                          float nx, float ny, float nz, float r, float g, float b,
                          float segIndex) {
        // Each face gets its own four vertices and none are shared with neighbouring faces. That
        // is what keeps the shading flat per face. Each call adds 4 vertices and 6 indices.
        int v0 = addVertex(c0[0], c0[1], c0[2], nx, ny, nz, r, g, b, segIndex);
        int v1 = addVertex(c1[0], c1[1], c1[2], nx, ny, nz, r, g, b, segIndex);
        int v2 = addVertex(c2[0], c2[1], c2[2], nx, ny, nz, r, g, b, segIndex);
        int v3 = addVertex(c3[0], c3[1], c3[2], nx, ny, nz, r, g, b, segIndex);
        addQuad(v0, v1, v2, v3);
    }

    /**
     * Adds an axis-aligned, flat-shaded box spanning {@code [x0,x1]×[y0,y1]×[z0,z1]}.
     * 6 faces × 2 tris.
     */
    void addBox(float x0, float y0, float z0, float x1, float y1, float z1,
                float r, float g, float b, float segIndex) {
        // -X  (left, normal pointing -X)
        faceQuad(new float[]{x0, y0, z0}, new float[]{x0, y0, z1},
                 new float[]{x0, y1, z1}, new float[]{x0, y1, z0},
                 -1, 0, 0, r, g, b, segIndex);
        // +X (right)
        faceQuad(new float[]{x1, y0, z1}, new float[]{x1, y0, z0},
                 new float[]{x1, y1, z0}, new float[]{x1, y1, z1},
                 1, 0, 0, r, g, b, segIndex);
        // -Y (bottom)
        faceQuad(new float[]{x0, y0, z0}, new float[]{x1, y0, z0},
                 new float[]{x1, y0, z1}, new float[]{x0, y0, z1},
                 0, -1, 0, r, g, b, segIndex);
        // +Y (top)
        faceQuad(new float[]{x0, y1, z1}, new float[]{x1, y1, z1},
                 new float[]{x1, y1, z0}, new float[]{x0, y1, z0},
                 0, 1, 0, r, g, b, segIndex);
        // -Z  (z0 face)
        faceQuad(new float[]{x1, y0, z0}, new float[]{x0, y0, z0},
                 new float[]{x0, y1, z0}, new float[]{x1, y1, z0},
                 0, 0, -1, r, g, b, segIndex);
        // +Z (z1 face)
        faceQuad(new float[]{x0, y0, z1}, new float[]{x1, y0, z1},
                 new float[]{x1, y1, z1}, new float[]{x0, y1, z1},
                 0, 0, 1, r, g, b, segIndex);
    }

    /**
     * Adds the four trapezoid side walls of a frustum between:
     * a "near" rectangle at {@code zNear} with half-width {@code hwNear} and
     * half-height {@code hhNear}, and a "far" rectangle at {@code zFar} with
     * {@code hwFar}/{@code hhFar}. Both rectangles are centered at
     * {@code yCenter}. Normals are fixed per face. No end caps — use
     * {@link #addCap} for those.
     */
    void addFrustumSides(float zNear, float hwNear, float hhNear,
                         float zFar, float hwFar, float hhFar, float yCenter,
                         float r, float g, float b, float segIndex) {
        // These are the y edges of the two rectangles. Example: yCenter 0 with hhNear 1 and hhFar
        // 0.5 gives the near edges −1 … 1 and the far edges −0.5 … 0.5.
        float yn0 = yCenter - hhNear, yn1 = yCenter + hhNear;
        float yf0 = yCenter - hhFar,  yf1 = yCenter + hhFar;

        // Top face (+Y)
        faceQuad(new float[]{-hwNear, yn1, zNear}, new float[]{hwNear, yn1, zNear},
                 new float[]{hwFar, yf1, zFar}, new float[]{-hwFar, yf1, zFar},
                 0, 1, 0.15f, r, g, b, segIndex);
        // Bottom face (-Y)
        faceQuad(new float[]{-hwFar, yf0, zFar}, new float[]{hwFar, yf0, zFar},
                 new float[]{hwNear, yn0, zNear}, new float[]{-hwNear, yn0, zNear},
                 0, -1, 0.15f, r, g, b, segIndex);
        // Left face (-X)
        faceQuad(new float[]{-hwNear, yn0, zNear}, new float[]{-hwFar, yf0, zFar},
                 new float[]{-hwFar, yf1, zFar}, new float[]{-hwNear, yn1, zNear},
                 -1, 0, 0.15f, r, g, b, segIndex);
        // Right face (+X)
        faceQuad(new float[]{hwFar, yf0, zFar}, new float[]{hwNear, yn0, zNear},
                 new float[]{hwNear, yn1, zNear}, new float[]{hwFar, yf1, zFar},
                 1, 0, 0.15f, r, g, b, segIndex);
    }

    /**
     * Adds a single rectangular end-cap (one face) at depth {@code z} with
     * half-width {@code hw} and half-height {@code hh}, centered at
     * {@code yCenter}. {@code normalSign} ≥ 0 faces +Z, negative faces -Z.
     */
    void addCap(float z, float hw, float hh, float yCenter, float normalSign,
                float r, float g, float b, float segIndex) {
        // The two branches list the same corners in opposite order, so the winding flips with the
        // normal.
        float y0 = yCenter - hh, y1 = yCenter + hh;
        if (normalSign >= 0f) {
            faceQuad(new float[]{-hw, y0, z}, new float[]{hw, y0, z},
                     new float[]{hw, y1, z}, new float[]{-hw, y1, z},
                     0, 0, 1, r, g, b, segIndex);
        } else {
            // Here the corners are mirrored in x so the face winds the other way, matching the −Z
            // normal.
            faceQuad(new float[]{hw, y0, z}, new float[]{-hw, y0, z},
                     new float[]{-hw, y1, z}, new float[]{hw, y1, z},
                     0, 0, -1, r, g, b, segIndex);
        }
    }

    /** Flat {@code float[]} of the vertex data, ready for {@code glBufferData}. */
    float[] vertexArray() {
        // This copies the list at the time of the call. Vertices added later are not in the
        // returned array.
        float[] out = new float[verts.size()];
        for (int i = 0; i < out.length; i++) out[i] = verts.get(i);
        return out;
    }

    /** {@code int[]} index array, ready for an element buffer. */
    int[] indexArray() {
        // Indices refer to vertex positions in vertexArray(). Both arrays must be taken from the
        // same builder state.
        int[] out = new int[indices.size()];
        for (int i = 0; i < out.length; i++) out[i] = indices.get(i);
        return out;
    }
}
