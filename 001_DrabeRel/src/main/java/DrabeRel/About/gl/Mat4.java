/*
 * Builds 4x4 transforms (translation, rotation about X or Y, scale, perspective) as fresh float
 * arrays, and combines them with multiply, which also returns a new matrix. transformPoint4
 * applies a matrix to a point with w = 1 and returns the homogeneous result without dividing by w.
 */
package DrabeRel.About.gl;

/**
 * An immutable 4x4 matrix, column-major (m[col * 4 + row]) as glUniformMatrix4fv takes it
 * untransposed. {@code a.multiply(b)} is a·b, so b is applied to a point first.
 */
final class Mat4 {
    final float[] m;

    private Mat4(float[] m) { this.m = m; }

    static Mat4 identity() {
        return scale(1f, 1f, 1f);
    }

    static Mat4 translation(float x, float y, float z) {
        float[] m = identity().m;
        // The translation sits in the last column, which is indices 12 to 14 in column-major
        // order.
        m[12] = x; m[13] = y; m[14] = z;
        return new Mat4(m);
    }

    static Mat4 rotationX(float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        return new Mat4(new float[] {1, 0, 0, 0,  0, c, s, 0,  0, -s, c, 0,  0, 0, 0, 1});
    }

    static Mat4 rotationY(float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        return new Mat4(new float[] {c, 0, -s, 0,  0, 1, 0, 0,  s, 0, c, 0,  0, 0, 0, 1});
    }

    static Mat4 scale(float x, float y, float z) {
        return new Mat4(new float[] {x, 0, 0, 0,  0, y, 0, 0,  0, 0, z, 0,  0, 0, 0, 1});
    }

    static Mat4 uniformScale(float s) {
        return scale(s, s, s);
    }

    /** OpenGL perspective projection; fovY in radians. */
    static Mat4 perspective(float fovY, float aspect, float near, float far) {
        // f is the cotangent of half the vertical field of view. For example, fovY = 50° gives tan
        // 25° ≈ 0.466, so f ≈ 2.14.
        float f = 1f / (float) Math.tan(fovY / 2);
        return new Mat4(new float[] {f / aspect, 0, 0, 0,  0, f, 0, 0,
                0, 0, (far + near) / (near - far), -1,  0, 0, 2 * far * near / (near - far), 0});
    }

    Mat4 multiply(Mat4 o) {
        float[] r = new float[16];
        for (int c = 0; c < 4; c++)
            for (int row = 0; row < 4; row++) {
                float s = 0;
                // Entry (row, c) is the dot product of row `row` of this matrix with column c of
                // o.
                for (int k = 0; k < 4; k++) s += m[k * 4 + row] * o.m[c * 4 + k];
                r[c * 4 + row] = s;
            }
        return new Mat4(r);
    }

    /** The point (w = 1) transformed: {x, y, z, w}. */
    float[] transformPoint4(Vec3 p) {
        float[] r = new float[4];
        // The m[12 + row] term adds the translation column once, since the point's w is 1.
        for (int row = 0; row < 4; row++) r[row] = m[row] * p.x + m[4 + row] * p.y + m[8 + row] * p.z + m[12 + row];
        return r;
    }
}
