/*
 * Draws an audio track's loudness envelope as a horizontal strip, with a playhead, an optional
 * shaded A/B loop range, and click-to-seek. loadSong resets the display and, for local paths with
 * a positive length, queues a scan on a single low-priority daemon thread. The scan decodes the
 * audio with Java Sound, or with FFmpeg for video extensions or when Java Sound returns null, and
 * bins it into 2000 normalized RMS columns. It renders those columns into an image and publishes
 * it only if the path still matches currentSongPath. Mouse press and drag move the playhead
 * locally, and release turns the x fraction into seconds and seeks through the registered
 * Seekable.
 */
package FensaLix;

import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Compact audio waveform display with seek support.
 */
public class WaveformPanel extends JPanel {
    private static final Logger LOG =
            Logger.getLogger(WaveformPanel.class.getName());

    /**
     * Number of columns each scan produces and the width of the rendered image; paintComponent
     * scales the image to the panel's actual size.
     */
    private static final int SCAN_WIDTH = 2000;

    /**
     * Written by the scanner thread and read during painting, hence volatile; null means no scan
     * result yet, and the panel then shows a flat midline.
     */
    private volatile BufferedImage waveImage = null;
    /**
     * Playhead as a fraction of the song, kept within 0..1 by every writer in this class.
     */
    private volatile float         position   = 0f;

    private PlayerEngine playerEngine;
    private Seekable     seekable;
    /**
     * onSeek multiplies the click fraction by this; zero or less disables seeking. scanWaveform
     * may overwrite it with a corrected duration.
     */
    private volatile int songLengthSeconds = 0;
    /**
     * Identifies the song whose scan is wanted; scan results for any other path are discarded.
     */
    private volatile String currentSongPath = null;

    /**
     * One thread, so scans run one at a time in submission order; daemon, so a pending scan does
     * not keep the JVM alive.
     */
    private ExecutorService scanner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WaveformScanner");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    public WaveformPanel() {
        setBackground(SkinTheme.get().waveformBg);
        setOpaque(true);
        setPreferredSize(new Dimension(10, 100));

        addMouseListener(new MouseAdapter() {
            // Press and drag only move the playhead visually; the real seek is issued once, on
            // release, so a drag does not send a stream of seeks.
            @Override public void mousePressed(MouseEvent e) {
                updateDragPosition(e.getX());
            }
            @Override public void mouseReleased(MouseEvent e) {
                onSeek(e.getX()); }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                updateDragPosition(e.getX());
            }
        });
    }

    /**
     * The engine is stored in both fields, so onSeek uses it as the seek target and scanWaveform
     * can push corrected lengths into it.
     */
    public void registerPlayerEngine(PlayerEngine pe) {
        this.playerEngine = pe;
        this.seekable    = pe;
    }

    /**
     * Clearing playerEngine means a later duration correction in scanWaveform updates only this
     * panel's length, not an engine.
     */
    public void registerSeekable(Seekable s, int lengthSeconds) {
        this.seekable           = s;
        this.playerEngine       = null;
        this.songLengthSeconds  = lengthSeconds;
    }

    public void loadSong(String mp3Path, int lengthSeconds) {
        // Reloading the same path with an image already present only refreshes the length. For
        // example, a second loadSong("a.mp3", 200) keeps the image and playhead and does not
        // rescan.
        if (mp3Path != null && mp3Path.equals(currentSongPath)
                && waveImage != null) {
            songLengthSeconds = lengthSeconds;
            return;
        }
        currentSongPath   = mp3Path;
        songLengthSeconds = lengthSeconds;
        // The old image is dropped at once so the previous song's waveform is not shown under the
        // new one while scanning.
        waveImage         = null;
        position          = 0f;
        repaint();

        // Null paths, paths starting with "http", and non-positive lengths are never scanned and
        // keep the midline display.
        boolean isRemote = mp3Path != null
                && mp3Path.startsWith("http");
        if (mp3Path != null && !isRemote && lengthSeconds > 0)
            startScan(mp3Path, lengthSeconds);
    }

    public void followLength(int lengthSeconds) {
        // Accepts only positive, changed lengths; unlike loadSong it neither rescans nor touches
        // the image.
        if (lengthSeconds <= 0 || songLengthSeconds == lengthSeconds) return;
        songLengthSeconds = lengthSeconds;
    }

    public void setPosition(float pos) {
        // Repainting happens only when the clamped value changes, so repeated playback updates at
        // the same spot cost nothing; for example, 1.3 is stored as 1.0.
        float clamped = Math.max(0f, Math.min(1f, pos));
        if (clamped != position) {
            position = clamped;
            repaint();
        }
    }

    public float getPosition() { return position; }

    /** Test-only: exposes the currently rendered waveform image. */
    BufferedImage waveImageForTest() { return waveImage; }

    /**
     * Only the playhead goes back to the start; the image and any loop region stay as they are.
     */
    public void reset() {
        position = 0f;
        repaint();
    }

    /** A/B loop region. 0..1 fractions; start &lt; 0 = no loop. */
    private volatile float loopStart = -1f;
    private volatile float loopEnd   = -1f;

    public void setLoopRegion(float start, float end) {
        // A negative bound or end <= start stores -1 in both fields, meaning no loop. Otherwise
        // both are clamped to 0..1, so (0.2, 1.4) becomes (0.2, 1.0) and (0.5, 0.5) becomes no
        // loop.
        float s = (start < 0f || end < 0f || end <= start) ? -1f
                : Math.max(0f, Math.min(1f, start));
        float e = s < 0f ? -1f : Math.max(0f, Math.min(1f, end));
        if (s != loopStart || e != loopEnd) {
            loopStart = s; loopEnd = e;
            repaint();
        }
    }
    public void clearLoopRegion() { setLoopRegion(-1f, -1f); }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        SkinTheme sk = SkinTheme.get();
        Color BG_COLOR      = sk.waveformBg;
        Color WAVE_COLOR    = sk.waveformPlayed;
        Color WAVE_COLOR_LO = sk.waveformUnplayed;
        Color PLAYHEAD_COLOR= sk.waveformPlayhead;
        Color LOADED_OVERLAY= sk.waveformPlayedTint;
        Graphics2D g2 = (Graphics2D) g;
        int w = getWidth(), h = getHeight();

        // When SkinEngine.paint returns false, no skin background was drawn, so the theme colour
        // is filled instead.
        if (!SkinEngine.paint(this, g2, "normal")) {
            g2.setColor(BG_COLOR);
            g2.fillRect(0, 0, w, h);
        }

        BufferedImage img = waveImage;
        if (img != null) {
            g2.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The 2000x100 image is stretched to the panel, and bilinear interpolation smooths the
            // resampling.
            g2.drawImage(img, 0, 0, w, h, null);
        } else {
            g2.setColor(WAVE_COLOR_LO);
            g2.drawLine(0, h / 2, w, h / 2);
        }

        // A/B loop region — drawn behind the playhead so the latter
        // stays visible through the shaded range.
        float ls = loopStart, le = loopEnd;
        if (ls >= 0f && le > ls) {
            int lx0 = (int)(ls * w);
            int lx1 = (int)(le * w);
            // Gives a very short loop a visible width of at least 2 pixels.
            if (lx1 - lx0 < 2) lx1 = lx0 + 2;
            // XOR against white inverts the pixels under the range so it stands out over any
            // colours. setPaintMode restores normal drawing before the playhead is drawn.
            g2.setXORMode(Color.WHITE);
            g2.setColor(Color.BLACK);
            g2.fillRect(lx0, 0, lx1 - lx0, h);
            g2.setPaintMode();
        }

        // Playhead.
        int px = (int)(position * w);
        g2.setXORMode(Color.WHITE);   // XOR = always visible
        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(px, 0, px, h);
        g2.setPaintMode();

        // Overlays a grid of translucent dots every 3 pixels, starting 1 pixel in, across the
        // whole panel including the playhead.
        g2.setColor(new Color(0, 0, 0, 140));
        int spacing = 3;
        int dotR    = 1;
        for (int y = spacing / 2; y < h; y += spacing)
            for (int x = spacing / 2; x < w; x += spacing)
                g2.fillOval(x - dotR, y - dotR, dotR * 2, dotR * 2);
    }

    private void updateDragPosition(int xPixel) {
        position = Math.max(0f, Math.min(1f, (float) xPixel / getWidth()));
        repaint();
    }

    /**
     * seekable is preferred, with playerEngine as the fallback. Without a target, or with a length
     * of zero or less, nothing happens and the playhead stays where the drag left it.
     */
    private void onSeek(int xPixel) {
        Seekable s = seekable != null ? seekable : playerEngine;
        if (s == null || songLengthSeconds <= 0) return;
        float frac = Math.max(0f, Math.min(1f, (float) xPixel / getWidth()));
        position = frac;
        repaint();
        // For example, x = 300 on a 600-pixel panel with a 240-second song gives frac 0.5 and a
        // target of 120.0 seconds.
        final double targetSeconds = frac * songLengthSeconds;
        // The seek runs later on the event queue, and any exception it throws is logged there
        // instead of propagating.
        SwingUtilities.invokeLater(() -> {
            try { s.seekToSeconds(targetSeconds); }
            catch (Exception ex) {
                LOG.log(Level.WARNING, "Seek failed", ex);
            }
        });
    }

    private void startScan(String path, int lengthSecs) {
        scanner.submit(() -> {
            float[] data;
            String lower = path.toLowerCase();
            // Extensions are matched on the lower-cased path, so ".MP4" counts as video too.
            boolean isVideo = lower.endsWith(".mp4") || lower.endsWith(".avi")
                    || lower.endsWith(".mkv") || lower.endsWith(".wmv")
                    || lower.endsWith(".webm") || lower.endsWith(".mov");

            // Try FFmpeg for video files or if Java decoder fails
            if (isVideo) {
                data = scanWaveformFFmpeg(path, lengthSecs, SCAN_WIDTH);
            } else {
                data = scanWaveform(path, lengthSecs, SCAN_WIDTH);
                // Fallback to FFmpeg if Java decoder can't handle it
                if (data == null) {
                    data = scanWaveformFFmpeg(path, lengthSecs, SCAN_WIDTH);
                }
            }

            // The path is checked twice: first to skip rendering for a song already replaced, then
            // again because loadSong may run while the image is being rendered.
            if (data == null || !path.equals(currentSongPath)) return;

            BufferedImage img = renderWaveImage(data, SCAN_WIDTH, 100);
            // A scan for a previous song is dropped once a newer song has been loaded.
            if (!path.equals(currentSongPath)) return;
            waveImage = img;
            // The image is assigned on the scanner thread, but the repaint is requested on the
            // event thread.
            SwingUtilities.invokeLater(this::repaint);
        });
    }

    /**
     * Each column becomes a vertical bar amp * mid high on each side of the middle line, at least
     * 1 pixel so silent columns still show. Bars over 2 pixels get 2-pixel tips in the unplayed
     * colour. For example, with h = 100 and amp 0.4 the bar runs from y 30 to 70. Colours are read
     * from the theme when the scan finishes and stay fixed in the image.
     */
    private BufferedImage renderWaveImage(float[] peaks, int w, int h) {
        SkinTheme sk = SkinTheme.get();
        Color BG_COLOR      = sk.waveformBg;
        Color WAVE_COLOR    = sk.waveformPlayed;
        Color WAVE_COLOR_LO = sk.waveformUnplayed;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, w, h);
        int mid = h / 2;
        for (int x = 0; x < w; x++) {
            float amp = x < peaks.length ? peaks[x] : 0f;
            int barH = Math.max(1, (int)(amp * mid));
            g.setColor(WAVE_COLOR);
            g.drawLine(x, mid - barH, x, mid + barH);
            if (barH > 2) {
                g.setColor(WAVE_COLOR_LO);
                g.drawLine(x, mid - barH, x, mid - barH + 1);
                g.drawLine(x, mid + barH - 1, x, mid + barH);
            }
        }
        g.dispose();
        return img;
    }

    /**
     * Returns normalized per-column RMS, or null when no file is found or decoding throws;
     * startScan treats null as the cue to try FFmpeg.
     */
    private float[] scanWaveform(String path, int lengthSecs, int pixelWidth) {
        File f = new File(path);
        if (!f.exists()) {
            // If the path does not exist, it retries with a trailing ".zip" (any case) replaced by
            // ".mp3".
            String mp3 = path.replaceAll("(?i)\\.zip$", ".mp3");
            f = new File(mp3);
            if (!f.exists()) return null;
        }

        // Accumulate squared sample levels per pixel for RMS.
        float[] rms = new float[pixelWidth];
        float[] count = new float[pixelWidth];
        float maxRms = 0;

        try (FileInputStream fis = new FileInputStream(f)) {
            AudioInputStream raw = AudioSystem.getAudioInputStream(f);
            AudioFormat fmt = raw.getFormat();
            // Requests 16-bit signed little-endian PCM at the source rate and channel count, so
            // each sample is two bytes and can be assembled below.
            AudioFormat pcm = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    fmt.getSampleRate(), 16,
                    fmt.getChannels(),
                    fmt.getChannels() * 2,
                    fmt.getSampleRate(), false);

            AudioInputStream pcmStream =
                    AudioSystem.getAudioInputStream(pcm, raw);

            float sampleRate   = pcm.getSampleRate();
            int   channels     = pcm.getChannels();
            // The expected frame count maps frames to columns. At 44100 Hz and 100 s it is
            // 4,410,000, so frame 2,205,000 lands in column 1000 of 2000. Frames beyond the
            // expected count fall past the last column and are ignored.
            long  totalFrames  = (long)(lengthSecs * sampleRate);
            byte[] buf         = new byte[8192];
            long  framesRead   = 0;
            int   n;
            int   bytesPerFrame = channels * 2;

            while ((n = pcmStream.read(buf)) > 0) {
                int frames = n / bytesPerFrame;
                for (int i = 0; i < frames; i++) {
                    float sample = 0f;
                    for (int c = 0; c < channels; c++) {
                        int bi = (i * channels + c) * 2;
                        // Little-endian: buf[bi] is the low byte and buf[bi+1] the high byte. Each
                        // frame's level is the mean of the channels' absolute values, scaled to
                        // 0..1.
                        short sv = (short)(((buf[bi+1] & 0xFF) << 8) | (buf[bi] & 0xFF));
                        sample += Math.abs(sv / 32768f);
                    }
                    sample /= channels;

                    long frame = framesRead + i;
                    int px = (int)((float)frame / totalFrames * pixelWidth);
                    if (px >= 0 && px < pixelWidth) {
                        // A sum of squares and a count are kept per column, so the RMS can later
                        // be taken as sqrt(sum / count).
                        rms[px] += (sample * sample);
                        count[px]++;
                        if (rms[px] > maxRms) maxRms = rms[px];
                    }
                }
                framesRead += frames;
            }
            pcmStream.close();

            // Compensate for an incorrect reported duration
            long actualTotalFrames = framesRead;
            // Fewer than 85% of the expected frames means the reported length was too long and the
            // data filled only the left part. Columns are stretched by nearest-source mapping. For
            // example, with 4,410,000 expected and 2,205,000 actual frames, ratio is 2.0 and
            // column i copies column i / 2.
            if (actualTotalFrames > 0 && actualTotalFrames < totalFrames * 0.85) {
                float ratio = (float) totalFrames / actualTotalFrames;
                float[] stretchedRms   = new float[pixelWidth];
                float[] stretchedCount = new float[pixelWidth];
                for (int i = 0; i < pixelWidth; i++) {
                    int src = Math.min(pixelWidth - 1, (int)(i / ratio));
                    stretchedRms[i]   = rms[src];
                    stretchedCount[i] = count[src];
                }
                rms   = stretchedRms;
                count = stretchedCount;

                // Correct songLength so position tracking matches the actual audio.
                int correctedLength = (int)(actualTotalFrames / sampleRate);
                if (path.equals(currentSongPath)) songLengthSeconds = correctedLength;
                if (playerEngine != null && path.equals(currentSongPath)) {
                    playerEngine.songLength = correctedLength;
                    playerEngine.bassPlayer.songLengthSeconds = correctedLength;
                }
                LOG.info("[Waveform] Duration mismatch: reported=" + lengthSecs
                        + "s actual=" + (actualTotalFrames / sampleRate)
                        + "s — stretched waveform (ratio=" + String.format("%.2f", ratio)
                        + "), corrected songLength to " + correctedLength + "s");
            }

            // Convert to RMS per pixel
            for (int i = 0; i < pixelWidth; i++) {
                // Columns that received no frames stay at 0.
                if (count[i] > 0) rms[i] = (float) Math.sqrt(rms[i] / count[i]);
            }

            // Normalize
            float max = 0f;
            for (float v : rms) if (v > max) max = v;
            // Dividing by the loudest column makes the peak exactly 1.0; an all-silent track stays
            // all zeros.
            if (max > 0) {
                for (int i = 0; i < pixelWidth; i++) {
                    rms[i] = (rms[i] / max);
                }
            }
            return rms;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Waveform scan failed: " + path, ex);
            return null;
        }
    }

    /**
     * FFmpeg-based waveform scanning for video files that Java's decoder can't handle.
     * Uses bytedeco FFmpegFrameGrabber to decode audio samples.
     */
    private float[] scanWaveformFFmpeg(String path, int lengthSecs, int pixelWidth) {
        File f = new File(path);
        // A length of zero or less is rejected because it would make totalFrames zero in the
        // column mapping.
        if (!f.exists() || lengthSecs <= 0) return null;

        float[] rms = new float[pixelWidth];
        float[] count = new float[pixelWidth];

        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(f);
            // Only frames whose first sample buffer is a ShortBuffer are used, and that buffer is
            // read as interleaved channels.
            grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
            grabber.start();

            int sampleRate = grabber.getSampleRate();
            int channels = grabber.getAudioChannels();
            // If the grabber reports no rate or channel count, it assumes 44100 Hz stereo.
            if (sampleRate <= 0) sampleRate = 44100;
            if (channels <= 0) channels = 2;

            long totalFrames = (long) sampleRate * lengthSecs;
            long framesRead = 0;

            Frame frame;
            while ((frame = grabber.grabSamples()) != null) {
                if (frame.samples == null || frame.samples.length == 0) continue;

                Buffer buf = frame.samples[0];
                if (!(buf instanceof ShortBuffer)) continue;
                ShortBuffer sb = (ShortBuffer) buf;

                int sampleCount = sb.remaining();
                int frameCount = sampleCount / channels;

                for (int i = 0; i < frameCount; i++) {
                    float sample = 0f;
                    for (int c = 0; c < channels; c++) {
                        int idx = i * channels + c;
                        if (idx < sampleCount) {
                            // Absolute gets at position() + idx read the buffer without moving its
                            // position.
                            sample += Math.abs(sb.get(sb.position() + idx) / 32768f);
                        }
                    }
                    sample /= channels;

                    long totalFrame = framesRead + i;
                    int px = (int)((float) totalFrame / totalFrames * pixelWidth);
                    if (px >= 0 && px < pixelWidth) {
                        rms[px] += (sample * sample);
                        count[px]++;
                    }
                }
                framesRead += frameCount;
            }

            // Unlike scanWaveform, this path makes no duration correction, so frames beyond the
            // reported length are simply dropped.
            grabber.stop();
            grabber.release();

            // Convert to RMS per pixel
            for (int i = 0; i < pixelWidth; i++) {
                if (count[i] > 0) rms[i] = (float) Math.sqrt(rms[i] / count[i]);
            }

            // Normalize
            float max = 0f;
            for (float v : rms) if (v > max) max = v;
            if (max > 0) {
                for (int i = 0; i < pixelWidth; i++) {
                    rms[i] = (rms[i] / max);
                }
            }

            LOG.info("[Waveform] FFmpeg scan complete: " + path + " (" + framesRead + " audio frames)");
            return rms;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "FFmpeg waveform scan failed: " + path, ex);
            return null;
        }
    }
}
