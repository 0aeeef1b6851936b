package DrabeRel.Skin;

import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * The skin watchdog. {@link Meter} measures, second by second, how much time the
 * EDT spends painting, how quickly it answers an empty event, and how many audio
 * underruns occurred. With auto quality on, sustained strain steps the skin down
 * to Basic once per session.
 */
public final class SkinWatchdog {

    private SkinWatchdog() {
    }

    /** One wall-clock second of EDT measurements. */
    static final class Second {
        double paintMs;                      // total time inside paintDirtyRegions
        int cycles;                          // how many times the manager was asked
        final List<Double> pings = new ArrayList<>();
        long underruns;                      // audio underruns during the second
    }

    public static final class Meter extends RepaintManager {

        private volatile Second cur = new Second();
        private final Deque<Second> done = new ArrayDeque<>();
        private volatile boolean running = true;
        /**
         * The count is taken when the meter is created, so underruns from before that are never
         * reported.
         */
        private long lastUnderruns = underruns();

        @Override
        public void paintDirtyRegions() {
            long t = System.nanoTime();
            super.paintDirtyRegions();
            // cur is read after painting, so time spent in a second that has just rolled over
            // counts towards the new second.
            Second s = cur;
            s.paintMs += (System.nanoTime() - t) / 1e6;
            s.cycles++;
        }

        public static Meter install() {
            Meter m = new Meter();
            // Swing state must change on the EDT. invokeAndWait makes sure the manager is in place
            // before install returns.
            Runnable set = () -> RepaintManager.setCurrentManager(m);
            try {
                if (SwingUtilities.isEventDispatchThread()) set.run();
                else SwingUtilities.invokeAndWait(set);
            } catch (Exception e) {
                // invokeAndWait failures are checked exceptions; they are rethrown unchecked here.
                throw new IllegalStateException(e);
            }
            // The pinger is a daemon thread, so it never keeps the JVM alive.
            Thread pinger = new Thread(m::pingLoop, "skin-meter-ping");
            pinger.setDaemon(true);
            pinger.start();
            return m;
        }

        public void stop() {
            running = false;
        }

        /** About 20 Hz probe: how long until the EDT answers an empty event. */
        private void pingLoop() {
            long nextRoll = System.currentTimeMillis() + 1000;
            while (running) {
                long t0 = System.nanoTime();
                try {
                    // The time taken for an empty task to run on the EDT is a measure of how
                    // backed up the queue is.
                    SwingUtilities.invokeAndWait(() -> {
                    });
                } catch (Exception ignored) {
                }
                // cur.pings is a plain ArrayList written only by this thread. The EDT swaps cur
                // but never touches the list.
                cur.pings.add((System.nanoTime() - t0) / 1e6);
                if (System.currentTimeMillis() >= nextRoll) {
                    // nextRoll moves ahead by a fixed 1000 ms instead of from the current time, so
                    // the seconds do not drift. After a stall several rolls can follow one another
                    // quickly.
                    nextRoll += 1000;
                    Second s = cur;
                    cur = new Second();
                    long u = underruns();
                    // The result is floored at zero in case the counter goes backwards, for
                    // example after a reset.
                    s.underruns = Math.max(0, u - lastUnderruns);
                    lastUnderruns = u;
                    synchronized (done) {
                        done.addLast(s);
                        while (done.size() > 120) done.removeFirst();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The last {@code n} closed seconds, oldest first. */
        public List<Second> last(int n) {
            synchronized (done) {
                List<Second> l = new ArrayList<>(done);
                // subList is a view of a fresh copy, so later changes to done cannot affect it.
                return l.subList(Math.max(0, l.size() - n), l.size());
            }
        }

        /** {@code [paint load, ping p95, underruns, paint cycles/s]} over {@code n} seconds. */
        public double[] summary(int n) {
            List<Second> l = last(n);
            if (l.isEmpty()) return new double[]{0, 0, 0, 0};
            double paint = 0, cycles = 0, under = 0;
            List<Double> pings = new ArrayList<>();
            for (Second s : l) {
                paint += s.paintMs;
                cycles += s.cycles;
                under += s.underruns;
                pings.addAll(s.pings);
            }
            // Paint load is the share of each second spent painting; for example 4500 ms over 5 s
            // gives 0.9. Underruns are the total, not an average.
            return new double[]{paint / (1000.0 * l.size()), pct(pings, 95), under,
                    cycles / l.size()};
        }

        private static long underruns() {
            try {
                return PortAudioOutput.underrunCount();
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    public static double pct(List<Double> v, int p) {
        if (v.isEmpty()) return 0;
        List<Double> s = new ArrayList<>(v);
        Collections.sort(s);
        // This uses the nearest-rank method. For p 95 over 20 samples, i = ceil(19) - 1 = 18, the
        // 19th smallest value.
        int i = (int) Math.ceil(p / 100.0 * s.size()) - 1;
        return s.get(Math.max(0, Math.min(s.size() - 1, i)));
    }

    /* ---- the auto affordance ---- */

    private static volatile Meter meter;
    private static volatile Thread watcher;
    private static volatile boolean steppedDown;
    private static volatile String reason;

    public static String reason() {
        return reason;
    }

    /** Begin watching. Idempotent. No-op with no skin pack active. */
    public static synchronized void startAuto() {
        if (watcher != null || SkinEngine.active() == null) return;
        if (meter == null) meter = Meter.install();
        // Thresholds can be set through system properties. A value that is not a number throws
        // here, and the watcher is then not started.
        double load = Double.parseDouble(System.getProperty("qup.skinAuto.paintLoad", "0.90"));
        double ping = Double.parseDouble(System.getProperty("qup.skinAuto.pingMs", "33"));
        int window = Integer.parseInt(System.getProperty("qup.skinAuto.windowSec", "5"));

        Thread t = new Thread(() -> {
            try {
                // The first 15 seconds are ignored, because start-up load would otherwise trigger
                // a step-down.
                Thread.sleep(15_000); // grace period after start-up
            } catch (InterruptedException e) {
                return;
            }
            // Comparing with watcher lets stopAuto end this loop even if the interrupt is missed,
            // and keeps an old thread from running on after a restart.
            while (!steppedDown && watcher == Thread.currentThread()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                // A skin already at Basic has nothing above it to shed.
                if (SkinEngine.tier() == SkinLayer.Tier.BASIC) continue;
                List<Second> l = meter.last(window);
                // Nothing is judged until a full window of closed seconds exists.
                if (l.size() < window) continue;
                double[] s = meter.summary(window);
                String why = null;
                // Underruns come first because audible faults count more than a slow user
                // interface.
                if (s[2] > 0) why = String.format("the audio output ran short (%d underrun(s))", (int) s[2]);
                else if (s[0] > load) why = String.format("painting took %.0f%% of the user interface's time", s[0] * 100);
                else if (s[1] > ping) why = String.format("the user interface answered in %.0f ms (p95)", s[1]);
                if (why != null) stepDown(why);
            }
        }, "skin-auto");
        t.setDaemon(true);
        watcher = t;
        t.start();
        System.out.println("[Skin] Auto quality: watching (paint load > " + load
                + ", ping p95 > " + ping + " ms or an audio underrun, over " + window
                + " s, steps down to Basic)");
    }

    public static synchronized void stopAuto() {
        Thread t = watcher;
        watcher = null;
        if (t != null) {
            t.interrupt();
            System.out.println("[Skin] Auto quality: stopped watching");
        }
    }

    /**
     * Step down to Basic, once per session and only while watching. A non-modal
     * dialog names the reason, except under the harness or a skin shot run.
     */
    static void stepDown(String why) {
        // steppedDown is never reset, so a step-down happens at most once per session, even across
        // stopAuto and startAuto.
        if (steppedDown || watcher == null) return;
        steppedDown = true;
        reason = why;
        System.out.println("[Skin] Auto quality: stepped down to Basic because " + why);
        SwingUtilities.invokeLater(() -> {
            // The tier is changed on the EDT because it restyles Swing components.
            SkinEngine.applyTier(SkinLayer.Tier.BASIC);
            if (Main.HARNESS || System.getProperty("qup.skinShot") != null) return;
            JOptionPane pane = new JOptionPane(
                    "The skin switched to Basic quality because " + why + ".\n\n"
                            + "The show comes first: effects are off for the rest of this session.\n"
                            + "Preferences, Skin & Layout sets the quality.",
                    JOptionPane.INFORMATION_MESSAGE);
            JDialog d = pane.createDialog(Main.f, "Skin");
            // The dialog is non-modal, so it does not block the running show.
            d.setModal(false);
            d.setVisible(true);
        });
    }

    /** The installed meter, or null if none has been installed. */
    public static Meter meter() {
        return meter;
    }

    /** Drive the step-down directly, as if strain had been measured. */
    public static void simulateStrain(String why) {
        stepDown(why);
    }
}
