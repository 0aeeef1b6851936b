package DrabeRel.About.gl;

/** A 3-component point or offset. */
final class Vec3 {
    /**
     * Final fields: a Vec3 never changes after construction.
     */
    final float x, y, z;

    Vec3(float x, float y, float z) {
        this.x = x; this.y = y; this.z = z;
    }
}
