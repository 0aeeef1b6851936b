package DrabeRel.Skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The background-effect animation pump: the one timer that repaints every
 * registered animating component.
 *
 * Components {@linkplain #register request} animation until a deadline; the
 * timer runs only while at least one is registered, and registrants that are
 * not showing, have expired, or sit under a non-FULL tier are dropped. Each
 * frame repaints just the registered components.
 */
public final class SkinAnimator {
    private SkinAnimator() {}

    /** Live registrants and the System.nanoTime they want animation until. */
    private static final Map<JComponent, Long> ACTIVE =
            new java.util.WeakHashMap<JComponent, Long>();
    private static Timer timer;

    /** Ask to be animated until System.nanoTime reaches {@code untilNs}
     *  (extended if already registered with an earlier deadline). The pump
     *  only repaints. */
    static void register(JComponent c, long untilNs) {
        Long had = ACTIVE.get(c);
        // Deadlines only ever move later. An earlier request never shortens an existing one.
        if (had == null || had < untilNs) ACTIVE.put(c, Long.valueOf(untilNs));
        if (timer == null) {
            // The timer fires every 33 ms, about 30 frames per second. Coalescing merges late
            // ticks so a busy EDT does not receive a backlog.
            timer = new Timer(33, new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) { tick(); }
            });
            timer.setCoalesce(true);
        }
        if (!timer.isRunning()) timer.start();
    }

    private static void tick() {
        long now = System.nanoTime();
        List<JComponent> drop = new ArrayList<JComponent>();
        for (Map.Entry<JComponent, Long> e : ACTIVE.entrySet()) {
            JComponent c = e.getKey();
            // Drop when the viewer went away (weak → GC'd), is not showing,
            // its request expired, or the tier does not animate (only FULL does).
            if (c == null || !c.isShowing() || e.getValue() < now
                    || SkinEngine.tier() != SkinLayer.Tier.FULL) {
                drop.add(c);
                continue;
            }
            c.repaint();
        }
        // Removals are collected first and applied after the loop, because removing while
        // iterating the entry set would throw ConcurrentModificationException.
        for (JComponent c : drop) ACTIVE.remove(c);
        if (ACTIVE.isEmpty() && timer != null) timer.stop();
    }

    /** How many components are currently registered. */
    public static int active() { return ACTIVE.size(); }

    /** Drop all registrations and stop the pump. */
    static void clear() {
        ACTIVE.clear();
        if (timer != null) timer.stop();
    }
}
