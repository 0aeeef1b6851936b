package DrabeRel.About.gl;

/**
 * The atmosphere shell — a UV sphere of the given radius around a centre point, with a uniform
 * cool blue-white vertex colour, drawn with an identity model matrix.
 */
final class Atmosphere {
	private final float centerX;
	private final float centerY;
	private final float centerZ;
	private final float radius;
	private final int lonSegs;
	private final int latSegs;
	/** Cool blue-white tint of the shell. */
	private static final float[] COLOR = { 0.55f, 0.75f, 1.0f };
	private final GlMesh mesh = new GlMesh();

	Atmosphere(float centerX, float centerY, float centerZ, float radius, int lonSegs, int latSegs) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.centerZ = centerZ;
		this.radius = radius;
		this.lonSegs = lonSegs;
		this.latSegs = latSegs;
	}

	void build() {
		MeshBuilder mb = new MeshBuilder();
		// Vertex indices per (latitude, longitude) grid point; the seam column is duplicated.
		int[][] ring = new int[latSegs + 1][lonSegs + 1];
		for (int lat = 0; lat <= latSegs; lat++) {
			// theta runs 0..π from pole to pole, so y = cosθ goes from +1 to −1; at the poles sinθ
			// = 0 and the whole row collapses to one point.
			double theta = Math.PI * lat / latSegs;
			double sinT = Math.sin(theta);
			double cosT = Math.cos(theta);
			for (int lon = 0; lon <= lonSegs; lon++) {
				// phi reaches exactly 2π at lon = lonSegs, duplicating the lon = 0 position so
				// quads can close the seam without wrapping indices.
				double phi = 2.0 * Math.PI * lon / lonSegs;
				float nx = (float) (sinT * Math.cos(phi));
				float ny = (float) cosT;
				float nz = (float) (sinT * Math.sin(phi));
				float x = centerX + nx * radius;
				float y = centerY + ny * radius;
				float z = centerZ + nz * radius;
				// The normal is the unit direction from the centre, so it is also the vertex
				// offset before scaling by radius.
				ring[lat][lon] = mb.addVertex(x, y, z, nx, ny, nz, COLOR[0], COLOR[1], COLOR[2], -1e6f);
			}
		}
		// One quad per grid cell: latSegs × lonSegs quads, corners listed top-left, top-right,
		// bottom-right, bottom-left.
		for (int lat = 0; lat < latSegs; lat++) {
			for (int lon = 0; lon < lonSegs; lon++) {
				int topLeft = ring[lat][lon];
				int topRight = ring[lat][lon + 1];
				int bottomRight = ring[lat + 1][lon + 1];
				int bottomLeft = ring[lat + 1][lon];
				mb.addQuad(topLeft, topRight, bottomRight, bottomLeft);
			}
		}
		mesh.upload(mb);
	}

	void draw(GlProgram atmosphereProgram) {
		// Vertices are already in world space.
		atmosphereProgram.uniformMat4("uModel", Mat4.identity());
		mesh.draw();
	}

	void dispose() {
		mesh.dispose();
	}
}
