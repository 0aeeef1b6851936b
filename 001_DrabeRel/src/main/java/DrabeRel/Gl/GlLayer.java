package DrabeRel.Gl;

/**
 * A surface-owned GL layer: {@link #draw} runs on the GL thread with the context already
 * current; {@link #dispose} is called on that same thread before the canvas is disposed.
 */
public interface GlLayer {
    /**
     * Receives the context generation so a layer can tell that its GL objects belong to an older,
     * disposed context and rebuild them.
     */
    void draw(int contextGeneration, int fbWidth, int fbHeight);
    void dispose();
}
