package DrabeRel.Dj;

import DrabeRel.Gl.GlLayer;
import DrabeRel.Gl.GlSurface;

import java.util.function.BiConsumer;

/**
 * The DJ modes' GL window -- a {@link GlSurface} carrying a {@link DjVideoLayer}
 * with a {@link DjCdgLayer} drawn over it.
 *
 * <p>Each layer pulls its two samples from a source set from outside; the
 * sources are invoked on the GL thread, once per drawn frame. A source that
 * throws is logged and the layer draws whatever it was handed.</p>
 */
final class DjGlSurface extends GlSurface {
    /**
     * Preview size and interval are passed unchanged to the GlSurface constructor; 66 ms works out
     * to about 15 fps.
     */
    private static final int PREVIEW_W = 320;
    private static final int PREVIEW_H = 180;
    /** About 15 fps. */
    private static final long PREVIEW_INTERVAL_MS = 66L;

    private final DjCdgLayer cdgLayer = new DjCdgLayer();

    // Two samples, cleared and refilled by the CDG source on every frame.
    private final DjCdgLayer.Layer layerA = new DjCdgLayer.Layer();
    private final DjCdgLayer.Layer layerB = new DjCdgLayer.Layer();
    /**
     * Volatile because it is set from outside and read on the GL thread every frame.
     */
    private volatile BiConsumer<DjCdgLayer.Layer, DjCdgLayer.Layer> cdgSource;

    /** The video counterpart of {@link #cdgSource}; empty until set. */
    private final DjVideoLayer videoLayer = new DjVideoLayer();
    private final DjVideoLayer.Layer videoLayerA = new DjVideoLayer.Layer();
    private final DjVideoLayer.Layer videoLayerB = new DjVideoLayer.Layer();
    private volatile BiConsumer<DjVideoLayer.Layer, DjVideoLayer.Layer> videoSource;

    DjGlSurface(boolean vsync, boolean uncapped) {
        super("DJ-GL", "[DjGL]", vsync, uncapped, PREVIEW_W, PREVIEW_H, PREVIEW_INTERVAL_MS);
        // Video is added first and CDG second, so the CDG layer is drawn over the video.
        addLayer(new GlLayer() {
            @Override public void draw(int generation, int fbw, int fbh) {
                // Fresh samples every frame; with no source the layer gets empty ones.
                videoLayerA.clear();
                videoLayerB.clear();
                // Read once into a local, so a concurrent clear to null cannot take effect between
                // the check and the call.
                BiConsumer<DjVideoLayer.Layer, DjVideoLayer.Layer> vsrc = videoSource;
                if (vsrc != null) {
                    try {
                        vsrc.accept(videoLayerA, videoLayerB);
                    } catch (Throwable t) {
                        System.err.println("[DjGL] video source: " + t);
                    }
                }
                videoLayer.draw(generation, videoLayerA, videoLayerB);
            }

            @Override public void dispose() {
                videoLayer.dispose();
            }
        });
        addLayer(new GlLayer() {
            @Override public void draw(int generation, int fbw, int fbh) {
                // Fresh samples every frame; with no source the layer gets empty ones.
                layerA.clear();
                layerB.clear();
                BiConsumer<DjCdgLayer.Layer, DjCdgLayer.Layer> src = cdgSource;
                if (src != null) {
                    try {
                        src.accept(layerA, layerB);
                    } catch (Throwable t) {
                        System.err.println("[DjGL] cdg source: " + t);
                    }
                }
                cdgLayer.draw(generation, layerA, layerB);
            }

            @Override public void dispose() {
                cdgLayer.dispose();
            }
        });
    }

    /** Sets (or clears, with {@code null}) where this surface's video samples come from. */
    void setVideoSource(BiConsumer<DjVideoLayer.Layer, DjVideoLayer.Layer> s) {
        videoSource = s;
    }

    boolean videoDrewA() { return videoLayer.drewA(); }

    boolean videoDrewB() { return videoLayer.drewB(); }

    /** Discards the video layer's GL allocations so the next draw rebuilds them. */
    void forceVideoRebuild() { videoLayer.dispose(); }

    /** Sets (or clears, with {@code null}) where this surface's CDG samples come from. */
    void setCdgSource(BiConsumer<DjCdgLayer.Layer, DjCdgLayer.Layer> s) {
        cdgSource = s;
    }

    boolean cdgDrewA() { return cdgLayer.drewA(); }

    boolean cdgDrewB() { return cdgLayer.drewB(); }

    /** Discards the CDG layer's GL allocations so the next draw rebuilds them. */
    void forceCdgRebuild() { cdgLayer.dispose(); }
}
