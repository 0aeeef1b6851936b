/*
 * Builds a sphere mesh once, with a sand colour baked into each vertex, and draws it spinning
 * about a vertical axis through its own centre. build must run before draw, since both use the
 * same mesh; dispose frees it afterwards. draw only sets uModel on the program it is given, then
 * draws the uploaded mesh.
 */
package DrabeRel.About.gl;

/** A sphere-meshed desert planet: per-vertex sand colour varied across
 *  latitude bands, spinning slowly about its own vertical axis. */
final class Planet {
    private final float centerX, centerY, centerZ, radius;
    private final int lonSegs, latSegs;
    private final float spinRate;       // radians per second around the planet's own vertical axis
    private static final float[] SAND_LIGHT = {0.78f, 0.62f, 0.38f};
    private static final float[] SAND_DARK  = {0.55f, 0.38f, 0.20f};

    private final GlMesh mesh = new GlMesh();

    Planet(float centerX, float centerY, float centerZ, float radius, int lonSegs, int latSegs, float spinRate) {
        this.centerX = centerX; this.centerY = centerY; this.centerZ = centerZ; this.radius = radius;
        this.lonSegs = lonSegs; this.latSegs = latSegs; this.spinRate = spinRate;
    }

    void build() {
        MeshBuilder mb = new MeshBuilder();
        // One extra row and column give the poles and the lon=lonSegs seam their own vertices, so
        // the quad loop can index lat+1 and lon+1.
        int[][] ring = new int[latSegs + 1][lonSegs + 1];
        for (int lat = 0; lat <= latSegs; lat++) {
            // theta runs from 0 at the top pole (ny=1) to PI at the bottom (ny=-1); with
            // latSegs=4, lat=2 gives PI/2, the equator.
            double theta = Math.PI * lat / latSegs;
            double sinT = Math.sin(theta), cosT = Math.cos(theta);
            for (int lon = 0; lon <= lonSegs; lon++) {
                double phi = 2 * Math.PI * lon / lonSegs;
                float nx = (float) (sinT * Math.cos(phi));
                float ny = (float) cosT;
                float nz = (float) (sinT * Math.sin(phi));
                float x = centerX + nx * radius;
                float y = centerY + ny * radius;
                float z = centerZ + nz * radius;
                // "bump noise": latitude banding + a cheap hash-like ripple, baked
                // as vertex color so no texture unit is spent on it.
                float latFrac = (float) lat / latSegs;
                float band = 0.5f + 0.5f * (float) Math.sin(latFrac * 9.5 * Math.PI);
                // warp depends only on lon, so it shades whole meridians, and it stays in [0,
                // 0.18).
                float warp = frac((float) (Math.sin(lon * 12.9898) * 43758.5453)) * 0.18f;
                // band*0.8 is in [0, 0.8], so the sum stays below 0.98; the clamp only keeps
                // lerp's t within [0, 1].
                float t = clamp01(band * 0.8f + warp);
                float r = lerp(SAND_DARK[0], SAND_LIGHT[0], t);
                float g = lerp(SAND_DARK[1], SAND_LIGHT[1], t);
                float b = lerp(SAND_DARK[2], SAND_LIGHT[2], t);
                ring[lat][lon] = mb.addVertex(x, y, z, nx, ny, nz, r, g, b, -1e6f);
            }
        }
        for (int lat = 0; lat < latSegs; lat++) {
            for (int lon = 0; lon < lonSegs; lon++) {
                // Corners run lon to lon+1 on row lat, then back along row lat+1, giving every
                // quad the same winding.
                int a = ring[lat][lon], b = ring[lat][lon + 1];
                int c = ring[lat + 1][lon + 1], d = ring[lat + 1][lon];
                mb.addQuad(a, b, c, d);
            }
        }
        mesh.upload(mb);
    }

    void draw(GlProgram litFlat, double elapsedSeconds) {
        // spin about the planet's own center (translate -> rotate -> translate)
        double rotation = elapsedSeconds * spinRate;
        // Moving the centre to the origin, rotating, then moving it back keeps the planet in place
        // while it turns.
        Mat4 model = Mat4.translation(centerX, centerY, centerZ)
                .multiply(Mat4.rotationY((float) rotation))
                .multiply(Mat4.translation(-centerX, -centerY, -centerZ));
        litFlat.uniformMat4("uModel", model);
        mesh.draw();
    }

    void dispose() { mesh.dispose(); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Works for negatives too: frac(-1.25) = -1.25 - (-2) = 0.75.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }
    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
}
