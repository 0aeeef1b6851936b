package com.cyvatix.plugin;

import java.awt.image.BufferedImage;

/**
 * Interface for visualization plugins that render frames for the karaoke display.
 */
public interface VisualizationPlugin extends QUPPlugin {

    /**
     * Called when this visualization starts.
     *
     * @param width  rendering surface width in pixels
     * @param height rendering surface height in pixels
     */
    default void onVisualizationStart(int width, int height) {}

    /**
     * Renders a single frame of the visualization.
     *
     * @param width          current width of the rendering surface in pixels
     * @param height         current height of the rendering surface in pixels
     * @param elapsedSeconds elapsed time in seconds
     * @return the rendered frame
     */
    BufferedImage renderFrame(int width, int height, double elapsedSeconds);

    /** Called when this visualization stops. */
    default void onVisualizationStop() {}

    /**
     * Returns whether this visualization has content for the given song hash.
     * Default true.
     */
    default boolean hasContentFor(String songHash) { return true; }

    /** True if this plugin supports the direct-GL path. Default false. */
    default boolean supportsDirectGl() { return false; }

    /** Adopts the direct-GL surface; returns true on success. Default false. */
    default boolean glAdopt(int width, int height) { return false; }

    /** Per-frame renderer hook for the direct-GL path. */
    default void glRenderFrame(int width, int height, double elapsedSeconds) {}

    /** Releases direct-GL state. */
    default void glRelease() {}

    /** Receives a frame from the host. Default no-op. */
    default void publishHostFrame(BufferedImage frame) {}
}
