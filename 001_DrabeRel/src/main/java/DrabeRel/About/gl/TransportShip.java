package DrabeRel.About.gl;

/** A small flat-shaded transport: fuselage box, tapered nose, two flat wings
 *  and a tail fin, drawn at a fixed position and scale. */
final class TransportShip {

    /** World-space position of the ship. */
    static final float POS_X = 0.6f, POS_Y = -1.8f, POS_Z = -55.0f;
    private static final float SCALE = 3.2f;

    private static final float[] HULL = {0.72f, 0.72f, 0.78f};
    private static final float[] WING = {0.55f, 0.55f, 0.62f};

    private final GlMesh mesh = new GlMesh();

    void build() {
        MeshBuilder mb = new MeshBuilder();
        // Same sentinel value Planet passes as its last vertex argument.
        float noTexture = -1e6f;
        // fuselage: long fore-aft box, tapered nose via a frustum segment
        mb.addBox(-0.12f, -0.08f, -0.35f, 0.12f, 0.10f, 0.15f, HULL[0], HULL[1], HULL[2], noTexture);
        // Nose frustum starts at z -0.35, the fuselage box's front face, and narrows to 0.01 at z
        // -0.7.
        mb.addFrustumSides(-0.35f, 0.12f, 0.09f, -0.7f, 0.01f, 0.01f, 0.01f, HULL[0], HULL[1], HULL[2], noTexture);
        // wings, flat
        mb.addBox(-0.55f, -0.03f, 0.05f, -0.10f, 0.03f, 0.25f, WING[0], WING[1], WING[2], noTexture);
        mb.addBox(0.10f, -0.03f, 0.05f, 0.55f, 0.03f, 0.25f, WING[0], WING[1], WING[2], noTexture);
        // tiny tail fin
        mb.addBox(-0.06f, -0.05f, 0.15f, 0.06f, 0.05f, 0.30f, WING[0], WING[1], WING[2], noTexture);
        mesh.upload(mb);
    }

    void draw(GlProgram litFlat) {
        // no spin: translate and uniformly scale only
        Mat4 model = Mat4.translation(POS_X, POS_Y, POS_Z).multiply(Mat4.uniformScale(SCALE));
        litFlat.uniformMat4("uModel", model);
        mesh.draw();
    }

    void dispose() { mesh.dispose(); }
}
