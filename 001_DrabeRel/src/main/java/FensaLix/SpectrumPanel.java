/*
 * Drives the analyser through one ring shared by two threads. feedPCM mixes each PCM frame to mono
 * and writes it into the ring under the ring's lock. Every 33 ms the Swing timer copies the ring
 * through a window into the FFT arrays and maps the bins to bar heights and peak caps, then
 * repaints. paintComponent only draws those arrays. pinForShot sets the arrays by hand and stops
 * analysis until unpinForShot.
 */
package FensaLix;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Bar spectrum analyser: 40 log-spaced bands from 40 Hz to 16 kHz, -60..0 dB, with
 * falling peak caps. The audio thread only copies 16-bit PCM into a ring; the 30 fps
 * Swing timer does the FFT.
 */
public class SpectrumPanel extends JPanel {

    private static final int BANDS = 40;
    private static final int FFT_N = 1024;
    private static final float DB_MIN = -60f;
    /**
     * A full bar falls to nothing in 25 frames (about 0.8 s at 33 ms); peaks fall a quarter as
     * fast.
     */
    private static final float FALL_PER_FRAME = 0.04f;

    /** Filler colour scheme (hatched filler colours) instead of the karaoke one. */
    private final boolean filler;

    /**
     * Mono samples in -1..1; ringPos is the next slot to write, so it is also the oldest sample.
     */
    private final float[] ring = new float[FFT_N];
    private int ringPos = 0;
    private volatile float sampleRate = 44100f;
    private volatile int channels = 2;

    private final float[] heights = new float[BANDS];
    private final float[] peaks = new float[BANDS];
    private final float[] re = new float[FFT_N], im = new float[FFT_N];

    private volatile int feedCount = 0;
    private volatile long lastFeedLen = 0;
    private volatile boolean pinned;

    public SpectrumPanel(boolean filler) {
        this.filler = filler;
        setOpaque(true);
        setPreferredSize(new Dimension(120, 40));
        setMinimumSize(new Dimension(40, 16));
        // ~30 fps
        new Timer(33, e -> {
            // Analysis is skipped while pinned or hidden, but repaint still runs so pinned values
            // are drawn.
            if (!pinned && isShowing()) analyse();
            repaint();
        }).start();
    }

    public void setSampleRate(float rate, int channels) {
        // Non-positive arguments leave the previous value in place.
        if (rate > 0) this.sampleRate = rate;
        if (channels > 0) this.channels = channels;
    }

    /** 16-bit little-endian signed PCM, interleaved; the channels are mixed to mono. */
    public void feedPCM(byte[] pcm, int length) {
        feedCount++;
        lastFeedLen = length;
        // Channels is read once, so a concurrent setSampleRate cannot change the frame size
        // partway through a buffer.
        int ch = channels, frame = 2 * ch;
        synchronized (ring) {
            // A trailing partial frame is ignored: stereo frames are 4 bytes, so of 10 bytes only
            // 8 are used.
            for (int i = 0; i + frame <= length; i += frame) {
                float s = 0;
                // The low byte is masked and the high byte keeps its sign through the shift, which
                // gives the signed 16-bit sample.
                for (int c = 0; c < ch; c++) s += (short) ((pcm[i + 2 * c] & 0xFF) | (pcm[i + 2 * c + 1] << 8));
                // Averages the channels and scales to -1..1: stereo 16384 and 16384 gives 32768 /
                // 65536 = 0.5.
                ring[ringPos] = s / (ch * 32768f);
                ringPos = (ringPos + 1) % FFT_N;
            }
        }
    }

    public int feedCount() {
        return feedCount;
    }

    public long lastFeedLen() {
        return lastFeedLen;
    }

    /** Pin bar heights and peaks (0..1) for the shot harness; needs qup.skinShot. */
    public void pinForShot(float[] h, float[] p) {
        if (System.getProperty("qup.skinShot") == null)
            throw new IllegalStateException("pinForShot is for the shot harness only");
        pinned = true;
        for (int i = 0; i < BANDS; i++) {
            heights[i] = i < h.length ? h[i] : 0;
            peaks[i] = i < p.length ? p[i] : 0;
        }
        repaint();
    }

    public void unpinForShot() {
        pinned = false;
    }

    private void analyse() {
        synchronized (ring) {
            for (int i = 0; i < FFT_N; i++) {
                // Hann window over the last FFT_N samples, oldest first.
                float w = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * i / (FFT_N - 1));
                // Starting at ringPos reads the samples oldest first.
                re[i] = ring[(ringPos + i) % FFT_N] * w;
                im[i] = 0;
            }
        }
        fft(re, im);
        // At 44100 Hz each bin spans about 43.07 Hz.
        float binHz = sampleRate / FFT_N;
        for (int b = 0; b < BANDS; b++) {
            // Edges grow by a factor of 400 over all bands: band 0 covers 40 to about 46.3 Hz and
            // the last band ends at 16000 Hz.
            double f0 = 40 * Math.pow(400, b / (double) BANDS), f1 = 40 * Math.pow(400, (b + 1) / (double) BANDS);
            // Bin 0 (DC) is skipped and bins stop below N/2. Each band gets at least one bin, so
            // at 44100 Hz the lowest bands all read bin 1.
            int k0 = Math.max(1, (int) (f0 / binHz)), k1 = Math.min(FFT_N / 2 - 1, Math.max(k0, (int) (f1 / binHz)));
            float mag = 0;
            // A band takes the loudest bin in it, not the sum.
            for (int k = k0; k <= k1; k++) mag = Math.max(mag, (float) Math.hypot(re[k], im[k]));
            // A full-scale sine under the Hann window peaks at FFT_N/4.
            float db = 20f * (float) Math.log10(Math.max(1e-9f, mag / (FFT_N / 4f)));
            // Maps -60..0 dB onto 0..1, so -30 dB gives 0.5; the 1e-9 floor keeps silence from
            // taking log of zero.
            float h = Math.max(0f, Math.min(1f, (db - DB_MIN) / -DB_MIN));
            // Bars rise at once but fall by at most FALL_PER_FRAME per frame, and a cap never sits
            // below its bar.
            heights[b] = Math.max(h, heights[b] - FALL_PER_FRAME);
            peaks[b] = Math.max(heights[b], peaks[b] - FALL_PER_FRAME / 4);
        }
    }

    /** In-place iterative radix-2 FFT. */
    private static void fft(float[] re, float[] im) {
        // n must be a power of two; here it is always FFT_N.
        int n = re.length;
        // Bit-reversal reorder: j counts up in reversed bit order, carrying from the top bit down.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // Stages of length 2, 4, … n; the twiddle is rotated by one complex multiply per step
            // instead of a cos/sin call.
            double ang = -2 * Math.PI / len;
            float wr = (float) Math.cos(ang), wi = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    float xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    float t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy, so the font and colour changes and dispose leave the caller's Graphics
        // alone.
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        int w = getWidth(), h = getHeight();
        g.setColor(sk.vfdBg);
        g.fillRect(0, 0, w, h);
        Color on = filler ? sk.vfdFillerGlow : sk.vfdOn;
        // Edges are rounded from a fractional width so bars fill the panel without drift; x1 minus
        // one leaves a 1 px gap.
        float bw = w / (float) BANDS;
        for (int b = 0; b < BANDS; b++) {
            int x = Math.round(b * bw), x1 = Math.round((b + 1) * bw) - 1;
            // Scaling by h - 2 keeps a 1 px border above and below the bars.
            int bh = Math.round(heights[b] * (h - 2));
            g.setColor(sk.vfdOff);
            g.fillRect(x, 1, Math.max(1, x1 - x), h - 2);
            g.setColor(on);
            g.fillRect(x, h - 1 - bh, Math.max(1, x1 - x), bh);
            int py = h - 1 - Math.round(peaks[b] * (h - 2));
            g.setColor(sk.vfdGlow);
            // The cap is 2 px tall, clamped at the top edge when the peak is full.
            g.fillRect(x, Math.max(0, py - 1), Math.max(1, x1 - x), 2);
        }
        g.dispose();
    }
}
