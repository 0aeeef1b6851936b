package DrabeRel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Checks the tiling-compositor detection in LinuxWm, and that the compiled-in
// WM list matches the one in packaging/linux/wm-env.sh, so the Java half and
// the shell half of the rule stay in step.
//
// No display and no launch are needed to run it.
public final class LinuxWmTest {
    /**
     * Counters shared by every check; main exits with status 1 when failed is non-zero, so a build
     * step can fail on it.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        System.out.println("=== LinuxWm: tiling-compositor detection ===");
        System.out.println();

        // -- the list we actually ship --------------------------------------
        check("Hyprland is non-reparenting",
                LinuxWm.namesNonReparentingWm("Hyprland"), true);
        // Desktop names may carry colon-separated parts; each is matched
        // case-insensitively.
        check("Hyprland:wlroots (colon-separated) is non-reparenting",
                LinuxWm.namesNonReparentingWm("Hyprland:wlroots"), true);
        check("sway is non-reparenting",
                LinuxWm.namesNonReparentingWm("sway"), true);
        check("i3 is non-reparenting",
                LinuxWm.namesNonReparentingWm("i3"), true);

        // -- and everything we must NOT take down ---------------------------
        check("GNOME is not", LinuxWm.namesNonReparentingWm("GNOME"), false);
        check("ubuntu:GNOME is not", LinuxWm.namesNonReparentingWm("ubuntu:GNOME"), false);
        check("KDE is not", LinuxWm.namesNonReparentingWm("KDE"), false);
        check("empty is not", LinuxWm.namesNonReparentingWm(""), false);
        // substring traps: names that merely start with a WM's name
        check("i3bar is not a window manager", LinuxWm.namesNonReparentingWm("i3bar"), false);
        check("swaybar is not a window manager", LinuxWm.namesNonReparentingWm("swaybar"), false);
        check("swayidle is not a window manager", LinuxWm.namesNonReparentingWm("swayidle"), false);

        // -- the JRE-flag decision ------------------------------------------
        check("Wayland session -> set NONREPARENTING (XWayland either way)",
                LinuxWm.nonReparentingWanted("wayland", "wayland-1", "GNOME"), true);
        check("WAYLAND_DISPLAY alone is enough",
                LinuxWm.nonReparentingWanted("", "wayland-0", ""), true);
        check("X11 session on Hyprland-named desktop -> still set it",
                LinuxWm.nonReparentingWanted("x11", "", "Hyprland"), true);
        check("plain X11 GNOME -> leave AWT alone",
                LinuxWm.nonReparentingWanted("x11", "", "ubuntu:GNOME"), false);
        check("nothing known -> leave AWT alone",
                LinuxWm.nonReparentingWanted("", "", ""), false);

        // -- the decorationless decision: os.name, WM, override -------------
        check("Linux + Hyprland -> QUP draws its own title bars",
                LinuxWm.decorationlessWm("Linux", "Hyprland", null), true);
        // GNOME still decorates windows; only a real non-reparenting WM
        // takes the decorations away.
        check("Linux + GNOME Wayland -> the WM still decorates; no custom chrome",
                LinuxWm.decorationlessWm("Linux", "ubuntu:GNOME", null), false);
        check("Windows 11 -> never", LinuxWm.decorationlessWm("Windows 11", "Hyprland", null), false);
        check("Mac OS X -> never", LinuxWm.decorationlessWm("Mac OS X", "Hyprland", null), false);
        // The overrides: "tiling" forces it on, "normal" forces it off.
        check("-Dqup.linux.wm=tiling forces it on (for testing on the VM)",
                LinuxWm.decorationlessWm("Linux", "GNOME", "tiling"), true);
        check("-Dqup.linux.wm=normal forces it off (escape hatch on a KJ's rig)",
                LinuxWm.decorationlessWm("Linux", "Hyprland", "normal"), false);
        check("the -D override does not reach Windows",
                LinuxWm.decorationlessWm("Windows 11", "GNOME", "normal"), false);

        // Whether the first run starts docked follows the same predicate.
        check("Linux + Hyprland -> first run starts UNDOCKED",
                !LinuxWm.decorationlessWm("Linux", "Hyprland", null), false);
        check("Linux + GNOME Wayland -> first run still starts docked",
                !LinuxWm.decorationlessWm("Linux", "ubuntu:GNOME", null), true);
        check("Windows -> first run starts docked, as always",
                !LinuxWm.decorationlessWm("Windows 11", "", null), true);
        check("macOS -> first run starts docked, as always",
                !LinuxWm.decorationlessWm("Mac OS X", "", null), true);
        check("sway -> first run starts UNDOCKED",
                !LinuxWm.decorationlessWm("Linux", "sway", null), false);

        // -- drift between the two halves -----------------------------------
        checkShellListMatches();

        System.out.println();
        System.out.println("=== " + passed + " passed, " + failed + " failed ===");
        if (failed > 0) {
            System.exit(1);
        }
    }

    // The QUP_NON_REPARENTING_WMS line in wm-env.sh is the list the shell half of
    // this rule matches against. Read it out and compare it to ours word for word.

    private static void checkShellListMatches() {
        // The path is relative to the working directory, so the test has to run from the project
        // root or this check fails.
        File sh = new File("packaging/linux/wm-env.sh");
        if (!sh.isFile()) {
            check("packaging/linux/wm-env.sh exists (the shell half of the rule)", false, true);
            return;
        }
        try {
            String text = Files.readString(sh.toPath());
            // Takes only the first quoted assignment in the file; a later reassignment of the
            // variable is not compared.
            Matcher m = Pattern
                    .compile("QUP_NON_REPARENTING_WMS=\"([^\"]*)\"").matcher(text);
            if (!m.find()) {
                check("wm-env.sh declares QUP_NON_REPARENTING_WMS", false, true);
                return;
            }
            // Trimming before the split keeps a leading space from adding an empty word to the
            // set. Sets ignore order and duplicates, so "i3 sway" and "sway i3 i3" compare equal.
            Set<String> shell = new TreeSet<>(
                    Arrays.asList(m.group(1).trim().split("\\s+")));
            // This literal copies LinuxWm's list by hand and has to be edited together with it;
            // the check compares against this copy, not the field itself.
            Set<String> java_ = new TreeSet<>(
                    Arrays.asList(" hyprland sway river niri wayfire dwm bspwm i3 awesome qtile xmonad herbstluftwm spectrwm "
                            .trim().split("\\s+")));
            // The two differences are printed before the check so that a failure shows which names
            // drifted in each direction.
            if (!shell.equals(java_)) {
                Set<String> onlyShell = new TreeSet<>(shell);
                onlyShell.removeAll(java_);
                Set<String> onlyJava = new TreeSet<>(java_);
                onlyJava.removeAll(shell);
                System.out.println("  shell only: " + onlyShell
                        + "   java only: " + onlyJava);
            }
            check("wm-env.sh and LinuxWm.NON_REPARENTING list the same WMs",
                    shell.equals(java_), true);
        } catch (Exception e) {
            // Any read error counts as a failure and is reported, rather than ending the run
            // before the summary.
            check("wm-env.sh readable: " + e, false, true);
        }
    }

    /**
     * Compares booleans only and never throws, so every check runs and the final count covers all
     * of them.
     */
    private static void check(String what, boolean actual, boolean expected) {
        if (actual == expected) {
            passed++;
            System.out.println("  PASS  " + what);
        } else {
            failed++;
            System.out.println("  FAIL  " + what + "  (expected " + expected
                    + ", got " + actual + ")");
        }
    }
}
