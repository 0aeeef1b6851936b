package DrabeRel.Utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;

import javax.swing.JSlider;
import javax.swing.Timer;

/**
 * Smoothly glides a {@link JSlider}'s value to a target.
 *
 * The value moves on a Swing {@link Timer} with an ease-out curve, so the
 * knob eases into place instead of jumping.  A new glide supersedes any
 * glide already in flight on the same slider.
 */
public final class SliderGlide {

    private SliderGlide() {}

    /** Default glide duration in ms. */
    public static final int DEFAULT_MS = 260;

    /** Tick period in ms (about 66 Hz). */
    private static final int STEP_MS = 15;

    /**
     * Weak keys stop a disposed slider from being kept alive by a finished or dropped glide.
     */
    private static final Map<JSlider, Timer> ACTIVE =
            new WeakHashMap<JSlider, Timer>();

    /**
     * Glide {@code slider} to {@code target} over {@link #DEFAULT_MS}.
     */
    public static void to(JSlider slider, int target) {
        to(slider, target, DEFAULT_MS);
    }

    /**
     * Glide {@code slider} to {@code target} over {@code durationMs}.
     * Cancels any in-flight glide for the same slider.  A non-positive
     * duration snaps directly to the clamped target; a null slider is ignored.
     */
    public static void to(JSlider slider, int target, int durationMs) {
        if (slider == null) return;
        // Cancelled first, so even a no-op or snap call stops an earlier glide.
        cancel(slider);

        final int from = slider.getValue();
        final int to   = Math.max(slider.getMinimum(),
                         Math.min(slider.getMaximum(), target));
        if (from == to) return;

        if (durationMs <= 0) {
            slider.setValue(to);
            return;
        }

        // Progress is measured by wall-clock time, not by tick count, so late timer ticks shorten
        // the steps rather than stretch the glide.
        final long start = System.currentTimeMillis();
        final Timer t = new Timer(STEP_MS, null);
        t.addActionListener(e -> {
            double p = (double) (System.currentTimeMillis() - start) / durationMs;
            // The last tick sets the exact target, because rounding on the eased steps may leave
            // it short.
            if (p >= 1.0) {
                slider.setValue(to);
                // The timer removes itself from ACTIVE here, so isGliding turns false after the
                // last tick.
                cancel(slider);
                return;
            }
            // Ease-out cubic: 1 - (1 - t)^3  → fast start, gentle settle.
            double eased = 1.0 - Math.pow(1.0 - p, 3);
            // With from 0, to 100 and p = 0.5, eased is 0.875, so the value is 88.
            slider.setValue((int) Math.round(from + (to - from) * eased));
        });
        // Registered before start so a cancel from any thread can find and stop this timer.
        synchronized (ACTIVE) { ACTIVE.put(slider, t); }
        t.start();
    }

    /** Stop any glide in flight for {@code slider}. */
    public static void cancel(JSlider slider) {
        Timer t;
        synchronized (ACTIVE) { t = ACTIVE.remove(slider); }
        if (t != null) t.stop();
    }

    /** @return true if a glide is currently animating {@code slider}. */
    public static boolean isGliding(JSlider slider) {
        synchronized (ACTIVE) {
            Timer t = ACTIVE.get(slider);
            return t != null && t.isRunning();
        }
    }

    /**
     * Convenience: glide {@code slider} to {@code target} on double-click.
     * A single press cancels any glide in flight.
     *
     * @param target       target value.
     */
    public static void onDoubleClick(final JSlider slider, final int target) {
        onDoubleClick(slider, target, null);
    }

    /**
     * @param durationMs   glide duration supplier, read on each double-click;
     *                     null uses {@link #DEFAULT_MS}.
     */
    public static void onDoubleClick(final JSlider slider, final int target,
                                     final IntSupplier durationMs) {
        if (slider == null) return;
        slider.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // A press of a double-click must not cancel, or the glide started by the first
                // click's pair would be cut off.
                if (e.getClickCount() < 2) cancel(slider);
            }
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) return;
                int ms = DEFAULT_MS;
                if (durationMs != null) {
                    // A supplier that throws leaves the default duration in place and the glide
                    // still runs.
                    try { ms = durationMs.getAsInt(); } catch (Throwable ignored) {}
                }
                to(slider, target, ms);
            }
        });
    }
}
