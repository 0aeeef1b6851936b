package DrabeRel.Skin;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Main;
import DrabeRel.RunMode;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Tests the skin registry is COMPLETE.
 *
 * <p>Every id in {@link SkinRequired} for the current mode is checked against the
 * registry - in the docked layout and in the undocked one - so a surface that was
 * never registered FAILS here, by name.
 *
 * <p>It also checks what undocking must add (each floating window's frame, title bar
 * and close) and what DOCKING must put back (a named title strip per section),
 * and that kindOf agrees with the live registry.
 *
 * <p>Ends with app exit, report under {@code build/skin-registry/}.
 * <pre>
 *   -Dqup.skinRegistryTest[=dir]        report directory
 *   -Dqup.skinRegistryTest.bootMs=15000 settle time
 * </pre>
 */
public class SkinRegistryTest {

    private static int pass, fail;
    private static PrintWriter out;

    private static void check(String name, boolean ok, String detail) {
        String line = String.format("  [%s] %-62s %s", ok ? "PASS" : "FAIL", name, detail);
        System.out.println(line);
        if (out != null) out.println(line);
        if (ok) pass++; else fail++;
    }

    /**
     * Runs the call on the Swing event thread and rethrows its checked exception here;
     * invokeAndWait itself wraps other throwables in InvocationTargetException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> ex = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { r.set(c.call()); } catch (Exception e) { ex.set(e); }
        });
        if (ex.get() != null) throw ex.get();
        return r.get();
    }

    public static void main(String[] args) throws Exception {
        // The flag is set before Main starts so the app can see it runs under the harness.
        System.setProperty("qup.harness", "true");
        Thread t = new Thread(() -> {
            // Exit code stays 1 unless drive finishes with no failures, so a crash also counts as
            // a failure.
            int code = 1;
            try { drive(); code = (fail == 0) ? 0 : 1; }
            catch (Throwable th) { System.out.println("FATAL: " + th); th.printStackTrace(System.out); }
            String sum = pass + " passed, " + fail + " failed";
            System.out.println(sum);
            if (out != null) { out.println(sum); out.close(); }
            System.exit(code);
        }, "skinRegistryTest");
        // Daemon, so the test thread does not keep the JVM up on its own; it ends the run through
        // System.exit.
        t.setDaemon(true);
        t.start();
        // The app is started on the calling thread while the test waits on its own thread for it
        // to settle.
        Main.main(args);
    }

    private static void drive() throws Exception {
        // Boot wait defaults to 15000 ms; a too-short value makes the first checks report surfaces
        // as missing.
        Thread.sleep(Long.getLong("qup.skinRegistryTest.bootMs", 15000L));
        boolean dj = RunMode.isDj();

        File dir = new File(System.getProperty("qup.skinRegistryTest", "build/skin-registry"));
        dir.mkdirs();
        String mode = dj ? "dj" : "karaoke";
        out = new PrintWriter(new FileWriter(new File(dir, "report-" + mode + ".txt")));
        System.out.println("== skin registry, " + mode + " mode ==");

        // ---- 1. every component of this mode is registered AND alive -------------
        List<String> missing = missing(SkinRequired.components(dj));
        check("every " + mode + " component is registered and alive", missing.isEmpty(),
                SkinRequired.components(dj).size() + " required" + (missing.isEmpty() ? "" : ", missing " + missing));
        missing = missing(SkinRequired.globals());
        check("the globals are registered", missing.isEmpty(),
                missing.isEmpty() ? "4 globals" : "missing " + missing);

        // ---- 2. undocked: every floating window's chrome must be live -------------
        boolean startedDocked = edt(() -> Main.playerWindow == null || Main.playerWindow.isDocked());
        edt(() -> { DockablePane.setAllDocked(false); return null; });
        // The fixed 2500 ms pauses give the layout time to rebuild before the checks read the
        // registry.
        Thread.sleep(2500);
        missing = missing(SkinRequired.undockedChrome(dj));
        check("undocked: every floating window's frame, title bar and close", missing.isEmpty(),
                SkinRequired.undockedChrome(dj).size() + " required"
                        + (missing.isEmpty() ? "" : ", missing " + missing));

        // ---- 3. back to docked: the title strips must return ----------------------
        edt(() -> { DockablePane.setAllDocked(true); return null; });
        Thread.sleep(2500);
        missing = missing(SkinRequired.dockedTitles(dj));
        check("docked: every Player section's title strip", missing.isEmpty(),
                SkinRequired.dockedTitles(dj).size() + " required"
                        + (missing.isEmpty() ? "" : ", missing " + missing));
        missing = missing(SkinRequired.components(dj));
        check("...and the components are still registered after the round trip", missing.isEmpty(),
                missing.isEmpty() ? "all" : "missing " + missing);

        // ---- 4. an id is on the component that owns it ----------------------------
        List<String> wrong = edt(() -> {
            List<String> w = new ArrayList<>();
            for (SkinRegistry.Entry e : SkinRegistry.all()) {
                java.awt.Component c = e.component();
                // Only JComponents carry the client property; a component replaced under the same
                // id would carry the newer id and be reported.
                if (c instanceof JComponent && !e.id.equals(((JComponent) c).getClientProperty(SkinRegistry.CLIENT_KEY)))
                    w.add(e.id);
            }
            return w;
        });
        check("each registered component carries its own id", wrong.isEmpty(),
                wrong.isEmpty() ? SkinRegistry.all().size() + " entries" : "wrong " + wrong);

        // ---- 5. the properties file agrees with the live registry -----------------
        List<String> drift = edt(() -> {
            List<String> w = new ArrayList<>();
            for (SkinRegistry.Entry e : SkinRegistry.all()) {
                SkinKind k = SkinRequired.kindOf(e.id);
                // An id absent from the table is not drift here; only required ids must be in the
                // table.
                if (k != null && k != e.kind) w.add(e.id + " is " + e.kind + ", table says " + k);
            }
            for (String id : SkinRequired.all(dj))
                if (SkinRequired.kindOf(id) == null) w.add(id + " not in the table");
            return w;
        });
        check("skin-kinds.properties matches the live registry", drift.isEmpty(),
                drift.isEmpty() ? SkinRequired.all(dj).size() + " required ids" : drift.toString());

        // leave docked as found
        final boolean backDocked = startedDocked;
        edt(() -> { DockablePane.setAllDocked(backDocked); return null; });
        Thread.sleep(2500);

        // ---- 6. inventory ----------------------------------------------------------
        try (PrintWriter inv = new PrintWriter(new FileWriter(new File(dir, "skin-ids-" + mode + ".txt")))) {
            inv.println("# QUP skin ids, " + mode + " mode: id | kind | states | class | size (docked, @1x)");
            List<String[]> rows = edt(() -> {
                List<String[]> r = new ArrayList<>();
                for (SkinRegistry.Entry e : SkinRegistry.all()) {
                    java.awt.Component c = e.component();
                    // Sizes are read only for showing components, so hidden or collected ones
                    // print "-".
                    String size = (c != null && c.isShowing()) ? c.getWidth() + "x" + c.getHeight() : "-";
                    r.add(new String[] { e.id, String.valueOf(e.kind), String.valueOf(e.states),
                            e.isGlobal() ? "(global)" : (c == null ? "(gone)" : c.getClass().getName()), size });
                }
                return r;
            });
            for (String[] r : rows) inv.println(String.join(" | ", r));
        }
        System.out.println("    inventory: " + new File(dir, "skin-ids-" + mode + ".txt").getAbsolutePath()
                + " (" + SkinRegistry.all().size() + " ids)");
    }

    /** The required ids the registry does not hold, or holds a dead component for. */
    private static List<String> missing(List<String> ids) {
        List<String> m = new ArrayList<>();
        for (String id : ids) {
            SkinRegistry.Entry e = SkinRegistry.get(id);
            // A global has no component, so only a non-global whose component was collected counts
            // as missing.
            if (e == null || (!e.isGlobal() && e.component() == null)) m.add(id);
        }
        return m;
    }
}
