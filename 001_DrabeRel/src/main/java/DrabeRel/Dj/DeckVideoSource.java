package DrabeRel.Dj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * One DJ deck's video: its own {@link FFmpegFrameGrabber} and decode thread,
 * following the deck's playback position.
 *
 * <ul>
 *   <li>Frames are decoded forward, and each one is shown once the deck's
 *       clock reaches its timestamp; a frame decoded ahead of the clock is
 *       held until then.</li>
 *   <li>A large position jump, and the end of a scratch, seek instead and
 *       publish the frame that lands at the new position.</li>
 *   <li>While the deck is scratching nothing is decoded; the current frame
 *       stays up.</li>
 * </ul>
 *
 * <p>Reads the deck's position and scratch state through two suppliers, so
 * the decode thread never holds the deck itself.</p>
 */
final class DeckVideoSource {

    /** File extensions treated as video. */
    private static final String[] VIDEO_EXTS = { ".mp4", ".avi", ".mkv", ".wmv", ".webm", ".mov" };
    static boolean isVideoFile(String path) {
        if (path == null) return false;
        String p = path.toLowerCase();
        // The match is on the lower-cased path, so ".MP4" counts as well.
        for (String ext : VIDEO_EXTS) if (p.endsWith(ext)) return true;
        return false;
    }

    /** Decode loop poll interval. */
    private static final long POLL_MS = 10;
    /** A forward position step bigger than this is a jump, not normal playback. */
    private static final double SEEK_JUMP_SEC = 0.5;

    private final String deckLabel;
    private final DoubleSupplier positionSeconds;
    private final BooleanSupplier scratching;

    /** Background decode thread — null when nothing is loaded. */
    private volatile Thread thread;
    /** Cooperative stop flag, cleared by {@link #unload()}. */
    private volatile boolean running;
    /** The file the current thread is decoding. */
    private volatile String loadedPath;
    /**
     * Set once the decode thread has opened the file and found a video
     * stream — not the same as {@code loadedPath != null}, which is set as
     * soon as {@link #loadFor} starts the thread.
     */
    private volatile boolean opened;
    /** After this many failed grabs in a row the decode thread gives up on the file. */
    private static final int MAX_CONSECUTIVE_GRAB_FAILURES = 30;
    /** Grabs that have thrown in a row; only the decode thread touches it. */
    private int consecutiveGrabFailures = 0;

    /**
     * Last published frame. The decode thread alternates between two buffers
     * and publishes the one it has just filled (see {@link #publish}). Null
     * until the first frame arrives after a load.
     */
    private volatile BufferedImage published;
    /** Incremented on every published frame; -1 until the first. */
    private volatile int version = -1;

    /** Native width/height of the last published frame (0 until one arrives). */
    private volatile int frameW;
    private volatile int frameH;

    /** Presentation timestamp, in seconds, of the {@link #published} frame; -1 until the first. */
    private volatile double publishedTimestampSeconds = -1.0;

    /** Two reusable 3-byte BGR frame buffers the decode thread alternates between. */
    private final BufferedImage[] buf = new BufferedImage[2];
    /** Direct ref to each buffer's backing byte[], fetched once when the buffer is
     *  created. Indexed in lockstep with {@link #buf}. */
    private final byte[][] bufPixels = new byte[2][];
    /** Which buffer the decode thread writes next — and which one {@link #published} does NOT point at. */
    private int backIndex = 0;

    DeckVideoSource(String deckLabel, DoubleSupplier positionSeconds, BooleanSupplier scratching) {
        this.deckLabel       = deckLabel;
        this.positionSeconds = positionSeconds;
        this.scratching      = scratching;
    }

    /** True once a real video stream is open — see {@link #opened}. */
    boolean isLoaded()            { return loadedPath != null && opened; }
    /** The latest published frame, or null — not a copy. */
    BufferedImage frame()         { return published; }
    /** Changes exactly when a new frame is published. */
    int frameVersion()            { return version; }
    /** Native width of the last published frame (0 until one arrives). */
    int width()                   { return frameW; }
    /** Native height of the last published frame (0 until one arrives). */
    int height()                  { return frameH; }
    /**
     * Presentation timestamp, in seconds, of the frame {@link #frame()}
     * currently returns (see {@link #publishedTimestampSeconds}).
     */
    double displayedTimestampSeconds() { return publishedTimestampSeconds; }

    /**
     * Open this deck's file for video. Anything that is not a video file is a
     * quiet no-op: an audio track simply has nothing to show.
     */
    void loadFor(String path) {
        // Any previous thread is stopped and its buffers dropped before a new file starts, so two
        // decode threads never share the buffers.
        unload();
        if (!isVideoFile(path)) return;
        loadedPath = path;
        running    = true;
        // The thread gets the path as an argument rather than reading loadedPath, which unload may
        // clear at any time.
        Thread t = new Thread(() -> runLoop(path), "Deck-Video-" + deckLabel);
        // Daemon, so a decode thread never keeps the application alive on exit.
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stop decoding and drop the current frame. Safe to call with nothing loaded. */
    void unload() {
        running  = false;
        Thread t = thread;
        thread   = null;
        if (t != null) {
            t.interrupt();
            // The wait is capped at two seconds; a thread still stuck in a grab is left behind.
            try { t.join(2000); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        loadedPath      = null;
        opened          = false;
        published       = null;
        version         = -1;
        frameH          = 0;
        frameW          = 0;
        backIndex       = 0;
        buf[0]          = null;
        buf[1]          = null;
    }

    /* ── Decode thread ───────────────────────────────────────────────────── */

    /**
     * Owns one file's grabber for its whole life: open it, seek to the deck's
     * position, then follow the deck's clock until {@link #unload()} stops it.
     *
     * <ul>
     *   <li><b>Forward</b> — one {@code grabImage()} per pass; the decoded
     *       frame is held until the deck's clock reaches its timestamp, then
     *       published.</li>
     *   <li><b>Seek</b> — a backward step, a forward jump beyond
     *       {@link #SEEK_JUMP_SEC}, or the end of a scratch seeks straight to
     *       the deck's position via {@link #seekAndPublish}.</li>
     * </ul>
     */
    private void runLoop(String path) {
        // Reset per file, since the counter is only touched by the decode thread.
        consecutiveGrabFailures = 0;
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
        try {
            // Pixel format 3 is packed BGR24, matching the 3-byte BGR buffers.
            g.setPixelFormat(3);
            g.start();
        } catch (Exception e) {
            System.err.println("[DeckVideo-" + deckLabel + "] open failed: " + e);
            try { g.release(); } catch (Exception ignored) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // A file with no video stream is not a failure — the track plays,
        // there is simply nothing to show.
        if (g.getImageWidth() <= 0 || g.getImageHeight() <= 0) {
            System.err.println("[DeckVideo-" + deckLabel
                + "] no video stream in " + new File(path).getName() + " -- audio plays, video skipped");
            try { g.stop(); g.release(); } catch (Exception ignored) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // Set only after a real video stream is found, so isLoaded stays false for audio-only
        // files.
        opened = true;
        try {
            double lastPos = positionSeconds.getAsDouble();
            boolean wasScratching = scratching.getAsBoolean();
            // A decoded frame waiting for the deck's clock to reach it; null
            // when nothing is pending.
            Frame held = null;
            double heldSec = -1;
            // The first frame is landed at the deck's current position instead of at the start of
            // the file.
            seekAndPublish(g, lastPos);
            while (running) {
                if (scratching.getAsBoolean()) {
                    // Mid-scratch: drop the pending frame and decode nothing;
                    // the seek happens once the scratch ends.
                    wasScratching = true;
                    held = null;
                    sleepQuiet(POLL_MS);
                    continue;
                }
                double pos = positionSeconds.getAsDouble();
                if (wasScratching) {
                    // The scratch has just ended: land the frame for wherever
                    // the deck now stands.
                    seekAndPublish(g, pos);
                    wasScratching = false;
                    lastPos       = pos;
                    held          = null;
                    sleepQuiet(POLL_MS);
                    continue;
                }
                double dtPos = pos - lastPos;
                // Going back more than 0.05 s, or forward more than SEEK_JUMP_SEC, seeks; smaller
                // steps are treated as normal playback jitter.
                if (dtPos < -0.05 || dtPos > SEEK_JUMP_SEC) {
                    // A jump, not playback: seek to the new position.
                    seekAndPublish(g, pos);
                    held  = null;
                    lastPos = pos;
                    sleepQuiet(POLL_MS);
                    continue;
                }
                lastPos = pos;

                // Only one frame is held at a time; no decoding happens until it has been
                // published.
                if (held == null) {
                    // Decode the next frame and hold it until its time comes.
                    Frame f;
                    try {
                        f = g.grabImage();
                        consecutiveGrabFailures = 0;
                    } catch (Exception e) {
                        // A corrupt frame: keep the last image up, and give up
                        // on the file after too many failures in a row.
                        consecutiveGrabFailures++;
                        // Only the first failure in a run is logged, so a bad stretch does not
                        // flood the log.
                        if (consecutiveGrabFailures == 1) {
                            System.err.println("[DeckVideo-" + deckLabel
                                + "] decode error, holding last frame: " + e);
                        }
                        if (consecutiveGrabFailures >= MAX_CONSECUTIVE_GRAB_FAILURES) {
                            System.err.println("[DeckVideo-" + deckLabel
                                + "] giving up after " + consecutiveGrabFailures
                                + " consecutive decode errors -- audio keeps playing, "
                                + "video stays frozen on the last frame");
                            break;
                        }
                        f = null;
                    }
                    if (f == null) {
                        // End of file (or a grab failure) — keep the last image
                        // up and wait rather than spin.
                        sleepQuiet(30);
                        continue;
                    }
                    held    = f;
                    // The grabber's timestamp is in microseconds; 2,500,000 becomes 2.5 s.
                    heldSec = g.getTimestamp() / 1_000_000.0;
                }
                // A frame earlier than the clock is published right away; a later one waits across
                // passes.
                if (heldSec <= pos) {
                    publish(held, heldSec);
                    held = null;
                }
                sleepQuiet(POLL_MS);
            }
        } finally {
            try { g.stop(); g.release(); } catch (Exception ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Seek the read head to {@code targetSec} and publish the first frame at
     * or after it — or the last one decoded, if none is reached within 600
     * grabs. A failure is swallowed and the last frame stays up.
     */
    private void seekAndPublish(FFmpegFrameGrabber g, double targetSec) {
        try {
            final long targetUs = (long) (targetSec * 1_000_000.0);
            g.setTimestamp(targetUs);
            // Walk forward to the frame at-or-after the target.
            Frame landed = null;
            // The walk is capped at 600 grabs so a seek past the end of the stream cannot loop
            // forever.
            for (int i = 0; i < 600; i++) {
                Frame figure = g.grabImage();
                if (figure == null) break;
                landed = figure;
                if (g.getTimestamp() >= targetUs) break;
            }
            // If the walk ends without reaching the target, the last frame decoded is shown
            // instead.
            if (landed != null) publish(landed, g.getTimestamp() / 1_000_000.0);
        } catch (Exception e) {
            // Keep whatever frame is already up.
        }
    }

    /**
     * Copy one decoded frame into the back buffer and publish it as the new
     * {@link #published} frame.
     */
    private void publish(Frame f, double timestampSeconds) {
        if (f.image == null || f.image.length == 0) return;
        Object img0 = f.image[0];
        if (!(img0 instanceof ByteBuffer)) return;
        ByteBuffer bb = (ByteBuffer) img0;

        int w = f.imageWidth, h = f.imageHeight, stride = f.imageStride;
        if (w <= 0 || h <= 0) return;

        // (Re)build the two buffers whenever the frame size changes (or on
        // the very first frame).
        if (buf[0] == null || buf[0].getWidth() != w || buf[0].getHeight() != h) {
            for (int b = 0; b < 2; b++) {
                buf[b] = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                // Fetch the backing byte[] once per (re)build so the per-frame
                // blit is a plain array copy.
                bufPixels[b] = ((DataBufferByte) buf[b].getRaster().getDataBuffer()).getData();
                // Priority 0 asks Java2D not to cache an accelerated copy of a buffer rewritten
                // every frame.
                buf[b].setAccelerationPriority(0);
            }
            frameW = w;
            frameH = h;
        }

        byte[] pixels = bufPixels[backIndex];
        bb.rewind();
        // With three bytes per pixel, a 1920-pixel row is 5760 bytes; a larger stride means
        // padding at the end of each row.
        int rowBytes = w * 3;
        if (stride != rowBytes) {
            // Padded rows: copy row by row, skipping the padding.
            for (int y = 0; y < h; y++) {
                int pos = y * stride;
                // Rows past the end of the native buffer are left unfilled instead of throwing.
                if (pos + rowBytes > bb.capacity()) break;
                bb.position(pos);
                bb.get(pixels, y * rowBytes, rowBytes);
            }
        } else {
            // Copies no more than either side holds, so a short or oversized native buffer cannot
            // overflow the array.
            int n = Math.min(bb.remaining(), pixels.length);
            bb.get(pixels, 0, n);
        }
        bb.rewind();

        // The contents changed: drop any cached accelerated copy.
        buf[backIndex].flush();

        // Publish the filled buffer; the next frame goes into the other one.
        published = buf[backIndex];
        publishedTimestampSeconds = timestampSeconds;
        // Bumped after the image and timestamp are set, so a reader that sees the new version also
        // sees the new frame.
        version++;
        backIndex = 1 - backIndex;
    }

    /** Sleep, restoring the interrupt flag if interrupted. */
    private static void sleepQuiet(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
