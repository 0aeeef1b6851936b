package DrabeRel.MusicVideo;

import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.image.BufferedImage;

/**
 * A visualization plugin as a background: each frame is rendered by the plugin at the
 * requested size for the song time. The plugin is started on the first frame and
 * stopped on close.
 */
public class VisualizationSource implements BackgroundSource {

    private final VisualizationPlugin plugin;
    private boolean started = false;

    public VisualizationSource(VisualizationPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized BufferedImage frame(double songSeconds, int width, int height) {
        // Start waits for the first frame, which is the first time the size is known. Later size
        // changes do not restart the plugin.
        if (!started) {
            started = true;
            plugin.onVisualizationStart(width, height);
        }
        return plugin.renderFrame(width, height, songSeconds);
    }

    @Override
    public synchronized void close() {
        // If no frame was drawn there is nothing to stop. Clearing started lets a later frame
        // start the plugin again.
        if (!started) return;
        started = false;
        plugin.onVisualizationStop();
    }
}
