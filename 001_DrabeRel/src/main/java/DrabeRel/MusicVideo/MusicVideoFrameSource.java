package DrabeRel.MusicVideo;

import DrabeRel.Media.GpuAccel;

import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * MusicVideoFrameSource — Synchronized background video frame delivery.
 * 
 * Uses JavaCV's FFmpegFrameGrabber for raw frame access without a media player.
 * Frames are synced to the karaoke playback position by pulling the correct
 * frame for the elapsed time, looping when the video is shorter than the song.
 */
public class MusicVideoFrameSource implements BackgroundSource {

    // ─── FRAME GRABBER STATE ─────────────────────────────────────────────

    // Volatile so readers see open()/close() updates; decoding and teardown
    // both run under this object's lock.
    private volatile FFmpegFrameGrabber grabber;
    private volatile Java2DFrameConverter converter;
    private volatile BufferedImage lastFrame;

    // BackgroundSource adaptor: the size arguments are ignored.
    @Override
    public BufferedImage frame(double songSeconds, int width, int height) {
        // Width and height are unused; the caller scales the frame.
        return getNextFrame(songSeconds);
    }

    private volatile boolean open = false;
    private double videoDuration = 0;  // seconds
    private int videoWidth = 0;
    private int videoHeight = 0;
    private double videoFps = 0;

    // Frame sync offset: threshold for re-seeking rather than sequential decode
    private static final double RESYNC_THRESHOLD = 1.0; // re-seek if drift > 1 second

    // Cap on frames grabbed per call while catching up to the song time, so a
    // large jump converges over a few calls instead of one long stall.
    private static final int MAX_CATCHUP_FRAMES = 4;

    // ─── PUBLIC API ──────────────────────────────────────────────────────

    /**
     * Open a video file for frame extraction.
     *
     * @param videoFile The MP4/AVI/MKV file to read frames from
     * @return true if the file was opened successfully
     */
    public synchronized boolean open(File videoFile) {
        try {
            // close() also clears lastFrame and sets open false until the new file starts.
            close(); // Release any previous file

            grabber = new FFmpegFrameGrabber(videoFile);
            GpuAccel.configure(grabber);
            try {
                grabber.start();
            } catch (Exception startErr) {
                if (GpuAccel.isGpuDecodeEnabled()) {
                    // A failed start with GPU decode enabled retries once through the fallback
                    // grabber; a second failure reaches the outer catch.
                    grabber = GpuAccel.fallbackStart(videoFile.getAbsolutePath());
                    grabber.start();
                } else {
                    throw startErr;
                }
            }
            converter = new Java2DFrameConverter();

            videoDuration = grabber.getLengthInTime() / 1_000_000.0; // microseconds to seconds
            videoWidth = grabber.getImageWidth();
            videoHeight = grabber.getImageHeight();
            videoFps = grabber.getVideoFrameRate();
            // A missing or zero rate falls back to 24fps; videoFps only feeds the log line here.
            if (videoFps <= 0)
                videoFps = 24.0; // reasonable default

            // Set last, so getNextFrame returns null until every field above is filled.
            open = true;
            lastFrame = null;

            System.out.println("[MusicVideo] Opened: " + videoFile.getName()
                    + " (" + videoWidth + "x" + videoHeight
                    + ", " + String.format("%.1f", videoDuration) + "s"
                    + ", " + String.format("%.1f", videoFps) + "fps)");
            return true;

        } catch (Exception e) {
            System.err.println("[MusicVideo] Failed to open " + videoFile + ": " + e.getMessage());
            // Any partial state from a failed start is torn down, leaving the source closed.
            close();
            return false;
        }
    }

    /**
     * A frame together with its song-time stamp. resynced=true marks a frame
     * grabbed right after a re-seek.
     */
    public static final class Timed {
        public final BufferedImage img;
        public final long songUs; // MIN_VALUE = held pre-roll frame
        public final boolean resynced;
        Timed(BufferedImage img, long songUs, boolean resynced) {
            this.img = img;
            this.songUs = songUs;
            this.resynced = resynced;
        }
    }

    /**
     * Decode-ahead entry point: grab the single next frame without forcing the
     * video to the render clock, and report its stamp. null = nothing new
     * (holding, or already more than aheadSeconds in front). A drift greater
     * than RESYNC_THRESHOLD re-seeks to the target once.
     */
    public Timed nextAhead(double songElapsedSeconds, double aheadSeconds) {
        if (!open || grabber == null) return null;
        try {
            if (songElapsedSeconds < 0) {
                // Pre-roll hold: show frame one.
                BufferedImage held = getNextFrame(songElapsedSeconds);
                return held == null ? null : new Timed(held, Long.MIN_VALUE, false);
            }
            // Videos of 0.5s or less are not looped: a huge loop length makes the modulo leave the
            // time unchanged.
            double loopLen = videoDuration > 0.5 ? videoDuration : Double.MAX_VALUE;
            double target = songElapsedSeconds % loopLen;
            // Adding this base to the frame's own timestamp maps it back to song time; at song 25s
            // on a 20s video the base is 20s.
            double loopBase = songElapsedSeconds - target; // song time of loop start
            synchronized (this) {
                // Rechecked under the lock because close() may have run since the unlocked check.
                if (grabber == null) return null;
                double videoPos = grabber.getTimestamp() / 1_000_000.0;
                boolean resynced = false;
                if (Math.abs(target - videoPos) > RESYNC_THRESHOLD) {
                    grabber.setTimestamp((long) (target * 1_000_000));
                    videoPos = grabber.getTimestamp() / 1_000_000.0;
                    resynced = true;
                }
                // A fresh seek always grabs a frame, even if the seek landed ahead of the target.
                if (!resynced && videoPos > target + aheadSeconds) return null; // in front enough
                Frame f = grabber.grabImage();
                if (f == null || f.image == null || converter == null) return null;
                BufferedImage img = converter.convert(f);
                if (img == null) return null;
                lastFrame = img;
                long songUs = (long) (loopBase * 1_000_000.0) + f.timestamp;
                return new Timed(img, songUs, resynced);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the latest video frame synced to the given elapsed time.
     *
     * A negative time holds the first frame and rewinds the video to zero.
     * Otherwise the video re-seeks when it drifts more than RESYNC_THRESHOLD
     * from the target, returns the cached frame when it is already caught up,
     * and grabs at most MAX_CATCHUP_FRAMES frames towards the target.
     *
     * @param songElapsedSeconds current position in the song
     * @return BufferedImage of the video frame, or null if not open
     */
    public BufferedImage getNextFrame(double songElapsedSeconds) {
        if (!open || grabber == null) return null;

        try {
            // Pre-roll: decode frame one once, then rewind to 0 so playback later starts from the
            // beginning.
            if (songElapsedSeconds < 0) {
                if (lastFrame == null) {
                    synchronized (this) {
                        if (grabber == null) return null;
                        Frame f = grabber.grabImage();
                        if (f != null && f.image != null && converter != null) {
                            lastFrame = converter.convert(f);
                        }
                        // Rewinding keeps the grab above from advancing the position, so repeated
                        // negative calls never move the video.
                        if (grabber != null) grabber.setTimestamp(0L);
                    }
                }
                return lastFrame;
            }

            double target = songElapsedSeconds;
            // Same loop rule as nextAhead: only videos longer than 0.5s wrap.
            if (videoDuration > 0.5) {
                target = songElapsedSeconds % videoDuration;
            }

            synchronized (this) {
                if (grabber == null) return lastFrame;
                double videoPos = grabber.getTimestamp() / 1_000_000.0;
                double drift = target - videoPos;

                // Past one second of drift, sequential decode is too slow; seek instead. A loop
                // wrap also lands here.
                if (Math.abs(drift) > RESYNC_THRESHOLD) {
                    grabber.setTimestamp((long) (target * 1_000_000));
                    videoPos = grabber.getTimestamp() / 1_000_000.0;
                    drift = target - videoPos;
                }

                // Already caught up - return the cached frame without decoding.
                if (drift <= 0 && lastFrame != null) {
                    return lastFrame;
                }

                // Bounded forward decode towards the target; only the last
                // grabbed image is converted.
                Frame frame = null;
                // At most four frames per call; a 30fps video behind a 60fps poll still closes the
                // gap over several calls.
                for (int i = 0; i < MAX_CATCHUP_FRAMES; i++) {
                    Frame f = grabber.grabImage();
                    if (f == null) break;
                    if (f.image != null) frame = f;
                    // Stops as soon as the position reaches the target, so frames are never
                    // decoded past it.
                    if (grabber.getTimestamp() / 1_000_000.0 >= target) break;
                }
                if (frame != null && frame.image != null && converter != null) {
                    BufferedImage img = converter.convert(frame);
                    if (img != null) lastFrame = img;
                }
            }
            return lastFrame;
        } catch (Exception e) {
            // Video decoder error - return last good frame
            return lastFrame;
        }
    }

    @Override
    public synchronized void close() {
        // Cleared first so unlocked readers stop using the grabber before it is stopped.
        open = false;
        lastFrame = null;
        if (grabber != null) {
            try {
                grabber.stop();
                grabber.close();
            } catch (Exception e) {
                System.err.println("[WARN] Caught " + e.getMessage());
            }
            grabber = null;
        }
        converter = null;
    }

    public boolean isOpen() {
        return open;
    }

    public double getDuration() {
        return videoDuration;
    }

    public double getVideoPositionSeconds() {
        // Read once into a local so a concurrent close cannot null it between the check and the
        // call.
        FFmpegFrameGrabber g = grabber;
        if (g == null) return 0;
        try {
            return g.getTimestamp() / 1_000_000.0;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
