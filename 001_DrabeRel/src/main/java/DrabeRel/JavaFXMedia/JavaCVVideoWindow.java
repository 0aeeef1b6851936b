package DrabeRel.JavaFXMedia;

import DrabeRel.Media.GpuAccel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Video player using JavaCV / FFmpeg for decoding, rendering into two
 * JFXPanels: {@link #externalVideoPanel} and {@link #previewPanel}.
 *
 * <p>Timing is audio-clock-driven: when {@code audioClockMs} is set, each
 * frame sleeps until the audio clock reaches its timestamp (minus the frame
 * sink's lookahead). Without an audio clock, frames are paced by wall-clock
 * time since playback start.</p>
 */
public class JavaCVVideoWindow {

    // ---- UI ----
    /** JavaFX ImageView shown in the external video panel. */
    private ImageView externalImageView;
    /** JavaFX ImageView shown in the preview panel. */
    private ImageView previewImageView;

    /** JFXPanel hosting the external/fullscreen video display. */
    public final JFXPanel externalVideoPanel;
    /** JFXPanel hosting the inline/embedded preview. */
    public final JFXPanel previewPanel;

    // ---- JavaCV ----
    private volatile FFmpegFrameGrabber grabber;
    /**
     * Used only from the playback thread, so a single converter is never touched by two threads at
     * once.
     */
    private final Java2DFrameConverter converter = new Java2DFrameConverter();

    // ---- Double-buffered WritableImages ----
    private WritableImage fxBufA;
    private WritableImage fxBufB;
    /**
     * Alternating two images lets the FX thread show one while the next frame is written into the
     * other; toFXImage reuses the target when its size matches.
     */
    private boolean useBufA = true;

    // ---- Playback state ----
    private volatile Thread playbackThread;
    private volatile boolean playing = false;
    private volatile boolean paused  = false;
    private volatile boolean stopping = false;
    private volatile int volume = 100;

    // ---- Timing ----
    private volatile long startNanos;
    private volatile long baseTimestampMicros;
    /**
     * Reports milliseconds; smoothedAudioMicros and lockedAudioMicros turn it into a steady
     * microsecond clock.
     */
    private volatile LongSupplier audioClockMs;   // optional: keeps video locked to audio

    /** Max lateness (µs) tolerated before a frame is dropped to catch up. */
    private static final long LATE_DROP_US = 40_000L;   // ~1.2 frames @ 30 fps
    /** Beyond this the video has lost sync with the audio clock — hard-reset. */
    private static final long SEEK_RESYNC_US = 1_000_000L;
    /** Cap on how far the audio-clock value is extrapolated between changes. */
    private static final long CLOCK_EXTRAPOLATE_CAP_US = 50_000L;         // ~50 ms

    // Smoothing of the audio-clock feed: the raw millisecond value only
    // changes in steps, so it is extrapolated between changes and held
    // against small backward slips.
    private long clkLastRawMs         = Long.MIN_VALUE;  // last raw sample observed
    /**
     * Only meaningful after the first sample, when clkLastRawMs stops being Long.MIN_VALUE.
     */
    private long clkLastMoveNs        = 0L;              // when raw last changed
    private long clkLastSmoothUs      = Long.MIN_VALUE;  // last value handed to player

    // PLL state: turns the smoothed audio clock into output that advances one
    // micro per real micro. 1/32 of the observed gap is closed per sample;
    // gaps beyond PLL_SNAP_US re-anchor the offset at once.
    private static final long PLL_SNAP_US = 80_000L;           // snap threshold
    /**
     * Example: an offset of 0 and an observed gap of 3200 µs moves the offset by 100 µs on this
     * sample.
     */
    private static final int  PLL_DIV     = 32;               // slew rate divisor
    private volatile long    pllStartNs  = 0L;
    private volatile long    pllOffsetUs = 0L;
    private volatile boolean pllValid    = false;

    // ---- Threaded video pipeline ----
    // When non-null, decoded frames are pushed here instead of being pushed
    // directly into the JavaFX Platform queue.
    private volatile FrameSink frameSink;

    // ---- Callbacks ----
    private volatile long durationMs = -1;
    private volatile long currentTimeMs = 0;
    private volatile Runnable onFinished;
    private volatile Runnable onError;
    private volatile Consumer<Image> frameCallback;
    private volatile SpectrumListener spectrumListener;

    /** Counts down once the UI-thread scene construction has finished. */
    private final CountDownLatch scenesReady = new CountDownLatch(1);

    // =========================================================================
    // Constructor — creates ImageViews for both rendering modes
    // =========================================================================
    public JavaCVVideoWindow() {
        this.externalVideoPanel = new JFXPanel();
        this.externalVideoPanel.setBackground(Color.BLACK);
        this.externalVideoPanel.setPreferredSize(new Dimension(400, 300));

        this.previewPanel = new JFXPanel();
        this.previewPanel.setBackground(Color.BLACK);
        this.previewPanel.setPreferredSize(new Dimension(160, 120));

        // Build the JavaFX scenes on the FX Application Thread and signal
        // completion so the constructor can wait for the ImageViews.
        Platform.runLater(() -> {
            try {
                // External-window scene
                this.externalImageView = new ImageView();
                externalImageView.setPreserveRatio(true);
                externalImageView.setSmooth(true);
                StackPane externalRoot = new StackPane(externalImageView);
                externalRoot.setStyle("-fx-background-color: black;");
                externalRoot.setAlignment(Pos.CENTER);
                Scene externalScene = new Scene(externalRoot, javafx.scene.paint.Color.BLACK);
                externalImageView.fitWidthProperty().bind(externalScene.widthProperty());
                externalImageView.fitHeightProperty().bind(externalScene.heightProperty());
                externalVideoPanel.setScene(externalScene);

                // Preview scene
                this.previewImageView = new ImageView();
                previewImageView.setPreserveRatio(true);
                previewImageView.setSmooth(true);
                StackPane previewRoot = new StackPane(previewImageView);
                previewRoot.setStyle("-fx-background-color: black;");
                previewRoot.setAlignment(Pos.CENTER);
                Scene previewScene = new Scene(previewRoot, javafx.scene.paint.Color.BLACK);
                previewImageView.fitWidthProperty().bind(previewScene.widthProperty());
                previewImageView.fitHeightProperty().bind(previewScene.heightProperty());
                previewPanel.setScene(previewScene);

                System.out.println("[JavaCVVideo] JFXPanels initialized with ImageViews");
            } finally {
                // Counted down in finally so the constructor's wait ends even if scene setup
                // throws.
                scenesReady.countDown();
            }
        });

        // Wait briefly for the UI thread to finish building the scenes. If
        // the FX toolkit does not respond the wait times out and the null
        // checks on the ImageViews skip rendering.
        try {
            // The return value is ignored, so after a timeout the ImageViews may still be null and
            // every render path checks them.
            scenesReady.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // =========================================================================
    // Playback (media decoding via FFmpegFrameGrabber)
    // =========================================================================
    public void play(String mediaPath) {
        // Stopping first ensures only one playback thread and one grabber exist at a time.
        stop();

        System.out.println("[JavaCVVideo] play() → " + mediaPath);
        stopping = false;
        paused = false;

        playbackThread = new Thread(() -> {
            try {
                grabber = new FFmpegFrameGrabber(mediaPath);
                GpuAccel.configure(grabber);
                try {
                    grabber.start();
                } catch (Exception startErr) {
                    // Without GPU decoding there is nothing to fall back to, so the original start
                    // error propagates to the error handler.
                    if (!GpuAccel.isGpuDecodeEnabled()) throw startErr;
                    // GPU decoding failed to start; retry with the fallback grabber.
                    grabber = GpuAccel.fallbackStart(mediaPath);
                    grabber.start();
                }

                durationMs = grabber.getLengthInTime() / 1000;
                playing = true;
                currentTimeMs = 0;

                double fps = grabber.getFrameRate();
                // A missing or implausible rate is replaced with 30; fps is only logged here and
                // does not affect pacing.
                if (fps <= 0 || fps > 120) fps = 30;
                System.out.println("[JavaCVVideo] Opened: "
                        + grabber.getImageWidth() + "x" + grabber.getImageHeight()
                        + " @ " + fps + " fps (video-only, audio handled by JSP)");

                startNanos = System.nanoTime();
                baseTimestampMicros = 0;
                // Forces the PLL to re-anchor on the first audio sample of this file instead of
                // carrying over state from earlier playback.
                resetClockSmoothing();

                while (playing && !stopping) {
                    if (paused) {
                        // Polling while paused keeps the decoder position in place; stop()
                        // interrupts this sleep.
                        long pauseStartNanos = System.nanoTime();
                        Thread.sleep(50);
                        startNanos += System.nanoTime() - pauseStartNanos;
                        continue;
                    }

                    Frame frame = grabber.grabImage();
                    // A null frame means end of stream, which leads to the onFinished callback
                    // below.
                    if (frame == null) break;
                    if (frame.image == null || frame.image.length == 0 || frame.image[0] == null) {
                        continue;
                    }

                    long ts = frame.timestamp;

                    // Timing:
                    //   1. Audio-clock path: resync on large jumps, drop
                    //      late frames, and sleep until the frame is due
                    //      (minus the sink's lookahead), at most 500 ms.
                    //   2. Self-clock path (no audio clock): sleep until
                    //      wall-clock catches up to the frame's PTS, minus
                    //      the sink's lookahead.
                    LongSupplier clk = audioClockMs;
                    if (clk != null) {
                        long audioMicros = lockedAudioMicros(clk);
                        // A reading of 0 or less is treated as the audio not having started yet,
                        // so the frame is shown without waiting.
                        if (audioMicros > 0) {
                            long aheadMicros = ts - audioMicros;
                            // Large jump between video and audio: treat it
                            // as a seek and hard-reset the decoder and PLL.
                            if (java.lang.Math.abs(aheadMicros) > SEEK_RESYNC_US) {
                                try {
                                    // Example: audio at 65 s with the video still near 2 s gives a
                                    // gap above 1 s, so the decoder jumps to 65 s.
                                    grabber.setTimestamp(Math.max(0, audioMicros));
                                    baseTimestampMicros = audioMicros;
                                    startNanos = System.nanoTime();
                                } catch (Exception ignored) {}
                                resetClockSmoothing();
                                FrameSink fs = frameSink;
                                if (fs != null) fs.flush();
                                // The frame decoded before the jump is discarded; the next grab
                                // comes from the new position.
                                continue;
                            }
                            // Frame is too late — drop it to catch up.
                            if (aheadMicros < -LATE_DROP_US) {
                                // The position still advances past dropped frames so getTimeMs
                                // keeps tracking the stream.
                                if (ts > 0) currentTimeMs = ts / 1000;
                                continue;
                            }
                            // Allow the sink's lookahead so it can receive
                            // a frame shortly before it's due.
                            long lead = sinkLeadMicros();
                            if (aheadMicros > 5_000 + lead) {
                                // Capped at 500 ms so that pause, stop and clock changes are
                                // noticed within half a second even when a frame is far ahead.
                                Thread.sleep(Math.min((aheadMicros - lead) / 1000L, 500L));
                            }
                        }
                    } else {
                        long elapsedMicros = (System.nanoTime() - startNanos) / 1000L;
                        long aheadMicros = ts - baseTimestampMicros - elapsedMicros;
                        long lead = sinkLeadMicros();
                        if (aheadMicros > 5_000 + lead) {
                            // This path has no cap, so a frame with a timestamp far in the future
                            // blocks until stop() interrupts the sleep.
                            Thread.sleep((aheadMicros - lead) / 1000);
                        }
                    }

                    // Convert frame to BufferedImage — can throw on corrupt frames
                    BufferedImage bi;
                    try {
                        bi = converter.convert(frame);
                    } catch (Exception convErr) {
                        System.err.println("[JavaCVVideo] Frame conversion error, skipping: "
                            + convErr.getMessage());
                        continue;
                    }
                    if (bi == null) {
                        if (ts > 0) currentTimeMs = ts / 1000;
                        continue;
                    }

                    // Hand the frame to the sink when one is installed.
                    FrameSink fs = frameSink;
                    if (fs != null) {
                        fs.offer(bi, ts);
                        if (ts > 0) currentTimeMs = ts / 1000;
                        continue;
                    }

                    // ---- Direct-render path into the ImageViews ----
                    WritableImage target = useBufA ? fxBufA : fxBufB;
                    // On the first frame the target is null and a new image is allocated; the
                    // result is kept so later frames reuse it.
                    target = SwingFXUtils.toFXImage(bi, target);
                    if (useBufA) fxBufA = target; else fxBufB = target;
                    useBufA = !useBufA;
                    WritableImage fxImg = target;

                    Consumer<Image> cb = frameCallback;
                    // Values are captured into locals so the FX thread uses this frame's image and
                    // callback even if the fields change first.
                    Platform.runLater(() -> {
                        if (cb != null) cb.accept(fxImg);
                        if (externalImageView != null) externalImageView.setImage(fxImg);
                        if (previewImageView != null) previewImageView.setImage(fxImg);
                    });
                    if (ts > 0) currentTimeMs = ts / 1000;
                }
            } catch (InterruptedException ignored) {
                // Interruption comes from stop(); it ends the thread without calling onError.
                System.err.println("[WARN] Caught " + ignored.getMessage());
            } catch (Exception e) {
                if (!stopping) {
                    System.err.println("[JavaCVVideo] Playback error: " + e.getMessage());
                    e.printStackTrace();
                    Runnable cb = onError;
                    if (cb != null) try { cb.run(); } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                }
            }

            // onFinished runs only on a natural end or an error, never after stop() has set
            // stopping.
            if (!stopping && playing) {
                playing = false;
                System.out.println("[JavaCVVideo] End of media");
                Runnable cb = onFinished;
                if (cb != null) try { cb.run(); } catch (Exception ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                }
            }
            playing = false;
        }, "JavaCV-Playback");
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    public void stop() {
        // Returns early when nothing is open, so calling stop() twice is harmless.
        if (!playing && grabber == null && playbackThread == null) return;
        System.out.println("[JavaCVVideo] stop()");
        stopping = true;
        playing = false;
        paused = false;

        if (playbackThread != null) playbackThread.interrupt();
        // Waits for the playback thread to exit so the grabber is never closed while that
        // thread is still inside it.
        try { if (playbackThread != null) playbackThread.join(); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

        if (grabber != null) {
            try { grabber.stop(); }  catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { grabber.close(); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            grabber = null;
        }

        FrameSink fs = frameSink;
        if (fs != null) fs.flush();

        Platform.runLater(() -> {
            if (externalImageView != null) externalImageView.setImage(null);
            if (previewImageView != null) previewImageView.setImage(null);
        });

        playbackThread = null;
        currentTimeMs = 0;
        // Cleared last so a subsequent play() begins with a clean flag.
        stopping = false;
    }

    public void pause() { if (playing) paused = true; }
    public void resume() { if (playing && paused) paused = false; }
    /** Volume is only stored for JavaCV (audio is handled by JSP). */
    public void setVolume(int vol) {
        volume = Math.max(0, Math.min(100, vol));
    }
    public int getVolume() { return volume; }
    public boolean isPlaying() { return playing && !paused; }
    public boolean isPaused() { return playing && paused; }
    public long getTimeMs() { return currentTimeMs; }
    public long getDurationMs() { return durationMs; }

    public void seekTo(float position) {
        if (grabber != null && durationMs > 0) {
            // Example: a position of 0.5 on a 200000 ms file gives 100000000 µs. The position is
            // not clamped to 0..1.
            long targetMicros = (long)(durationMs * 1000L * position);
            try {
                grabber.setTimestamp(targetMicros);
                // Re-anchoring these fields keeps the self-clock path from sleeping for or
                // skipping the distance just jumped.
                baseTimestampMicros = targetMicros;
                startNanos = System.nanoTime();
                currentTimeMs = (long)(durationMs * position);
                System.out.println("[JavaCVVideo] seekTo(" + position + ") → " + currentTimeMs + " ms");
            } catch (Exception e) {
                System.err.println("[JavaCVVideo] seekTo error: " + e.getMessage());
            }
        }
    }

    public void setOnFinished(Runnable r) { onFinished = r; }
    public void setOnError(Runnable r) { onError = r; }
    public void setSpectrumListener(SpectrumListener l) { spectrumListener = l; }
    public void setFrameCallback(Consumer<Image> cb) { frameCallback = cb; }

    /**
     * Installs a sink that takes over presentation of decoded frames. While
     * a sink is installed, the playback thread stops updating the JavaFX
     * ImageViews and forwards frames here instead.
     */
    public void setFrameSink(FrameSink sink) { this.frameSink = sink; }

    /**
     * Returns the current video clock in microseconds. With an audio clock
     * installed this is the PLL output, or {@code -1} while the PLL has not
     * been anchored yet. Without an audio clock it is wall-clock time since
     * play start anchored to {@code baseTimestampMicros}.
     */
    public long videoClockMicros() {
        long now = System.nanoTime();
        if (audioClockMs != null) {
            if (!pllValid) return -1;
            // Output rises by exactly the elapsed real time plus the current offset, so between
            // PLL updates it never steps.
            return (now - pllStartNs) / 1000L + pllOffsetUs;
        }
        return (now - startNanos) / 1000L + baseTimestampMicros;
    }

    /**
     * Microseconds the decoder may run ahead of the clock, as reported by
     * the frame sink; 0 when no sink is installed.
     */
    private long sinkLeadMicros() {
        FrameSink fs = frameSink;
        return fs == null ? 0L : fs.lookaheadUs();
    }

    /**
     * PLL-smoothed audio clock in microseconds.
     *
     * The output advances at exactly one microsecond per real microsecond:
     *
     *     output = (now - pllStartNs) + pllOffsetUs
     *     offset update: offset += (sample - (now - start)) / PLL_DIV
     *
     * When the observed gap differs from the offset by more than
     * {@link #PLL_SNAP_US} (or on cold start), the offset is re-anchored.
     */
    private long lockedAudioMicros(LongSupplier clk) {
        long sample = smoothedAudioMicros(clk);
        long now = System.nanoTime();
        if (!pllValid) {
            pllStartNs = now;
        }
        long wallUs = (now - pllStartNs) / 1000L;
        long gap = sample - wallUs;
        // Example: an offset of 10000 and a gap of 95000 differ by 85000, which is above the 80000
        // snap limit, so the offset is re-anchored.
        if (pllValid && Math.abs(gap - pllOffsetUs) <= PLL_SNAP_US) {
            // Tracking: slew offset toward the observed clock offset.
            pllOffsetUs += (gap - pllOffsetUs) / PLL_DIV;
        } else {
            // Cold start or a jump — one hard re-anchor, then resume
            // smooth tracking.
            pllOffsetUs = gap;
            pllValid = true;
        }
        return wallUs + pllOffsetUs;
    }

    /**
     * Step-function smoothing: the raw clock value is constant between
     * updates, so it is extrapolated by the real time elapsed since it last
     * changed, capped at {@link #CLOCK_EXTRAPOLATE_CAP_US}.
     */
    private long smoothedAudioMicros(LongSupplier clk) {
        long raw = clk.getAsLong();
        long now = System.nanoTime();
        // The move time is reset only when the raw value changes, so a stalled clock extrapolates
        // at most 50 ms before it stops advancing.
        if (raw != clkLastRawMs) {
            clkLastRawMs = raw;
            clkLastMoveNs = now;
        }
        // Example: a raw reading of 1000 ms held for 20 ms of real time gives 1020000 µs; if held
        // for 80 ms the extra time is capped at 50000 µs.
        long us = raw * 1000L + Math.min((now - clkLastMoveNs) / 1000L,
                                         CLOCK_EXTRAPOLATE_CAP_US);
        // Enforce monotonicity on the output: hold the last smoothed value
        // when the new one dips below it by at most 50 ms. Larger backward
        // jumps pass through.
        if (clkLastSmoothUs != Long.MIN_VALUE
                && us < clkLastSmoothUs
                && clkLastSmoothUs - us <= 50_000L) {
            us = clkLastSmoothUs;
        }
        clkLastSmoothUs = us;
        return us;
    }

    /**
     * Reset the smoothing state. Clears raw-value tracking AND lets the PLL
     * re-cold-start so the next clock reading re-anchors the offset. Called
     * on play and when video and audio drift apart by more than
     * {@link #SEEK_RESYNC_US}.
     */
    private void resetClockSmoothing() {
        clkLastRawMs = Long.MIN_VALUE;
        clkLastSmoothUs = Long.MIN_VALUE;
        // The PLL fields are left as they are; clearing pllValid is enough for the next sample to
        // re-anchor them.
        pllValid = false;
    }

    /**
     * Releases decoder resources by stopping playback. A later
     * {@link #play(String)} call opens a fresh {@link FFmpegFrameGrabber}.
     */
    public void release() {
        stop();
    }

    /**
     * Clears the images of both ImageViews, posting the change to the FX
     * thread.
     */
    public void detachViews() {
        Platform.runLater(() -> {
            if (externalImageView != null) externalImageView.setImage(null);
            if (previewImageView != null) previewImageView.setImage(null);
        });
    }
    public void setSpectrumBands(int bands) {}
    public void setSpectrumInterval(double seconds) {}
    public void setSpectrumThreshold(int dB) {}
    public void setAudioClock(LongSupplier clockMs) { this.audioClockMs = clockMs; }

    public void setPreserveRatio(boolean preserve) {
        Platform.runLater(() -> {
            if (externalImageView != null) externalImageView.setPreserveRatio(preserve);
            if (previewImageView != null) previewImageView.setPreserveRatio(preserve);
        });
    }

    /**
     * Optional sink that takes over frame presentation. The lookahead lets
     * the decoder run a bounded number of microseconds ahead of the clock.
     */
    public interface FrameSink {
        /**
         * Offer a decoded frame for presentation at {@code ptsMicros}
         * (the frame's timestamp in microseconds).
         */
        void offer(java.awt.image.BufferedImage image, long ptsMicros);
        /** Drop any pending frames (e.g. on seek or stop). */
        void flush();
        /**
         * Maximum microseconds the decoder is allowed to run ahead of the
         * clock before it sleeps.
         */
        long lookaheadUs();
    }

    @FunctionalInterface
    public interface SpectrumListener {
        void onSpectrum(double timestamp, double duration, float[] magnitudes, float[] phases);
    }
}
