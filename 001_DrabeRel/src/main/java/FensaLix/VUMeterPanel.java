package FensaLix;

import DrabeRel.Skin.SkinMeter;
import DrabeRel.Skin.SkinMeterFill;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Horizontal VU meter.
 *
 * Scale: -60 dBFS (empty) to 0 dBFS (full), linear in dB.
 *
 * Peak hold: 1200 ms hold, then the peak marker fades out over 600 ms.
 *
 * Cut threshold line: a marker at the cut threshold, drawn in the inverse of
 * the colour beneath it. It is informational only.
 */
public class VUMeterPanel extends JPanel {

    private static final float DB_MIN = -60f;
    private static final float DB_MAX = 0f;
    private static final long PEAK_HOLD_MS  = 1200L;
    private static final long PEAK_DECAY_MS = 600L;

    private volatile float levelDb   = DB_MIN; // live level
    private volatile float peakDb    = DB_MIN; // held peak (decays)
    private volatile long  peakTime  = 0L;
    private volatile float cutThreshDb  = -40f;

    private final Timer repaintTimer;

    public VUMeterPanel() {
        setOpaque(true);
        setPreferredSize(new Dimension(100, 14));
        setMinimumSize(new Dimension(40, 10));
        // ~30 fps
        repaintTimer = new Timer(33, e -> repaint());
        repaintTimer.start();
    }

    /**
     * Pin the live level and the held peak so the shot harness can render a
     * known state. Only allowed when the qup.skinShot property is set.
     */
    public void pinForShot(float level, float peak) {
        // Throws unless the qup.skinShot system property is set, whatever its value.
        if (System.getProperty("qup.skinShot") == null)
            throw new IllegalStateException("pinForShot is for the shot harness only");
        // The flag is set before the fields are written. A setLevel arriving mid-pin then returns
        // early instead of overwriting the pinned values.
        pinned = true;   // before any write: once pinned, setLevel/setLevelStereo are no-ops
        this.levelDb = clamp(level, DB_MIN, DB_MAX);
        this.peakDb = clamp(peak, DB_MIN, DB_MAX);
        this.peakTime = System.currentTimeMillis();
        repaint();
    }

    private volatile boolean pinned;

    // Releases the pin set by pinForShot so live levels are shown again.
    public void unpinForShot() {
        pinned = false;
    }

    /**
     * Feed a new level in dBFS.
     * Clamps to [DB_MIN, DB_MAX] and updates the peak if this level exceeds it.
     */
    public void setLevel(float dbfs) {
        if (pinned) return;   // pinned for a shot: live levels are ignored
        levelDb = clamp(dbfs, DB_MIN, DB_MAX);
        long now = System.currentTimeMillis();
        // Only a rise moves the peak and restarts its hold time. A lower level leaves the decay to
        // paintComponent.
        if (levelDb > peakDb) {
            peakDb   = levelDb;
            peakTime = now;
        }
    }

    /**
     * Feed stereo levels in dBFS, displays whichever channel is louder.
     */
    public void setLevelStereo(float dbfsL, float dbfsR) {
        setLevel(Math.max(dbfsL, dbfsR));
    }

    /** Cut threshold in dBFS, shown as a boundary line. */
    public void setCutThreshold(float db) {
        cutThreshDb = db;
        repaint();
    }

    /** Same as setCutThreshold: moves the threshold line. */
    public void setThreshold(float db) {
        cutThreshDb = db;
        repaint();
    }

    /** Ignored; kept for existing callers. */
    public void setWindowState(boolean inIntro, boolean inOutro) {
        // no-op
    }

    /** Reset to idle. */
    public void reset() {
        // peakTime is left as it is. With peakDb at the floor, no marker is drawn until a new
        // level raises it.
        levelDb = DB_MIN;
        peakDb  = DB_MIN;
        repaint();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // ── painting ─────────────────────────────────────────────────────────

    // ── paint caches ─────────────────────────────────────────────────
    // Shared strokes, so painting builds none.
    private static final BasicStroke STROKE_1 = new BasicStroke(1f);
    private static final BasicStroke STROKE_2 = new BasicStroke(2f);

    private final MeterGrid grid = new MeterGrid();

    // Skin-driven meter; when fill() returns null the plain two-colour look is painted.
    private final SkinMeter meter = new SkinMeter(this, "vu", SkinMeter.Axis.RIGHT);

    // Peak overlay colours cached per alpha, cleared when the base colour changes.
    private Color peakFrom;
    private final Color[] peakByAlpha = new Color[201];

    private Color peakColor(Color on, int alpha) {
        // The cache is keyed on the identity of the Color object. Any new base Color instance,
        // even one with equal RGB, clears all slots.
        if (on != peakFrom) { peakFrom = on; Arrays.fill(peakByAlpha, null); }
        // Alpha is kept within 0..200, the top of the peak's alpha range. This also keeps the
        // index inside the 201-slot cache.
        int a = alpha < 0 ? 0 : alpha > 200 ? 200 : alpha;   // clamp to the cache size
        Color c = peakByAlpha[a];
        if (c == null) {
            c = peakByAlpha[a] = new Color(on.getRed(), on.getGreen(), on.getBlue(), a);
        }
        return c;
    }

    // Two-slot cache of inverted colours, keyed by identity.
    private Color invFromA, invA, invFromB, invB;

    private Color inverse(Color c) {
        if (c == invFromA) return invA;
        if (c == invFromB) return invB;
        Color inv = new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), 255);
        // The most recent colour goes into slot A and the older one moves to slot B. This way the
        // two colours that alternate under the threshold line stay cached.
        invFromB = invFromA; invB = invA; invFromA = c; invA = inv;
        return inv;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // A copy is painted on, so the composite and stroke changes never leak back to the
        // caller's Graphics.
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        int w = getWidth(), h = getHeight();

        // A skin bezel, when present, replaces the flat background.
        boolean bezel = meter.paintBezel(g, w, h);
        if (!bezel) { g.setColor(sk.eqBg); g.fillRect(0, 0, w, h); }

        int pad = 2;
        int th  = Math.max(4, h - 6);
        int ty  = (h - th) / 2;

        float range  = DB_MAX - DB_MIN;
        // Fraction of the -60..0 dB span, linear in dB. At -30 dBFS it is 0.5, so a 104 px wide
        // panel (100 px track after padding) fills 50 px.
        float frac   = (levelDb - DB_MIN) / range;
        int   fillW  = Math.round(frac * (w - pad * 2));

        // While pinned, elapsed stays 0, so the held peak is drawn at full strength and never
        // decays.
        long elapsed = pinned ? 0 : System.currentTimeMillis() - peakTime;
        float cutFrac = (cutThreshDb - DB_MIN) / range;
        int cx = pad + Math.round(cutFrac * (w - pad * 2));
        SkinMeterFill fill = meter.fill();

        if (fill != null) {
            // The trough is only painted when there is no bezel.
            if (!bezel) { g.setColor(sk.vfdBg); g.fillRoundRect(pad, ty, w - pad * 2, th, 3, 3); }
            meter.prepare(g, w - pad * 2, th, sk.vfdOn);
            meter.paintLevel(g, pad, ty, fillW);
            // The held peak takes its colour from the same gradient.
            if (elapsed < PEAK_HOLD_MS + PEAK_DECAY_MS && peakDb > DB_MIN) {
                float peakFrac  = (peakDb - DB_MIN) / range;
                int   peakPxPos = pad + Math.round(peakFrac * (w - pad * 2));
                // Full strength for 1200 ms, then a linear fade. At 1500 ms elapsed the multiplier
                // is 1 - 300/600 = 0.5, which gives alpha 100 of 200.
                float decayMul  = elapsed < PEAK_HOLD_MS
                    ? 1f
                    : 1f - (float)(elapsed - PEAK_HOLD_MS) / PEAK_DECAY_MS;
                Composite old = g.getComposite();
                g.setComposite(SkinMeter.alpha(Math.round(decayMul * 200)));
                if (!meter.paintPeakSegment(g, pad, ty, peakFrac)) {
                    g.setColor(meter.peakAt(peakFrac, sk.vfdOn));
                    // The marker is clamped to the track width so a peak at 0 dBFS still lands
                    // inside the panel.
                    g.fillRect(Math.min(peakPxPos, w - pad * 2), ty, 2, th);
                }
                g.setComposite(old);
            }
            // Reference grid, if the skin asks for one.
            if (meter.grid()) { g.setStroke(STROKE_1); grid.paint(g, w, h); }
            // Cut threshold line, inverted against the colour beneath it.
            Color under = cx > fillW + pad ? meter.unlitAt(cutFrac) : meter.litAt(cutFrac);
            g.setColor(inverse(under != null ? under : sk.vfdBg));
            g.setStroke(STROKE_2);
            g.drawLine(cx, 0, cx, h);
        } else {
            g.setColor(sk.vfdBg);
            g.fillRoundRect(pad, ty, w - pad * 2, th, 3, 3);

            if (fillW > 0) {
                g.setColor(sk.vfdOn);
                g.fillRoundRect(pad, ty, fillW, th, 3, 3);
            }
            if (elapsed < PEAK_HOLD_MS + PEAK_DECAY_MS && peakDb > DB_MIN) {
                float peakFrac  = (peakDb - DB_MIN) / range;
                int   peakPxPos = pad + Math.round(peakFrac * (w - pad * 2));
                float decayMul  = elapsed < PEAK_HOLD_MS
                    ? 1f
                    : 1f - (float)(elapsed - PEAK_HOLD_MS) / PEAK_DECAY_MS;
                int peakAlphaV = Math.round(decayMul * 200);
                g.setColor(peakColor(sk.vfdOn, peakAlphaV));
                g.fillRect(Math.min(peakPxPos, w - pad * 2), ty, 2, th);
            }
            // Reference grid
            g.setStroke(STROKE_1);
            grid.paint(g, w, h);
            // Cut threshold line, inverted against the colour beneath it.
            Color belowColor = cx > fillW + pad ? sk.vfdBg : sk.vfdOn;
            g.setColor(inverse(belowColor));
            g.setStroke(STROKE_2);
            g.drawLine(cx, 0, cx, h);
        }
        g.dispose();

        // visual decay
        if (elapsed > PEAK_HOLD_MS) {
            peakDb = Math.max(DB_MIN, peakDb - 0.5f);
        }
    }
}
