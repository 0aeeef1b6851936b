/*
 * Checks GlPlatform.resolve and GlPlatform.unsupportedReason against fixed OS names and override
 * values, comparing each boolean result with an expected one through check. check counts passes
 * and failures in shared static fields and both prints and buffers each verdict line. finish
 * reprints the buffered lines, prints the totals and exits the JVM, so it has to run last.
 */
package DrabeRel;

import java.util.Locale;

/**
 * Pure-logic test of {@link GlPlatform}.
 *
 * <p>Plain {@code main}: prints a verdict per case and exits non-zero when any case fails.
 */
public final class GlPlatformTest {

    /**
     * Static counters and the verdict buffer accumulate over every check call in one run.
     */
    private static int passed = 0;
    private static int failed = 0;
    private static final StringBuilder verdicts = new StringBuilder();

    public static void main(String[] args) {
        System.out.println("=== GlPlatform: AWTGLCanvas platform gate ===");
        System.out.println();

        // ---- Windows: enabled ----------------------------------------------------------------------
        check("Windows 11 -> GL enabled", GlPlatform.resolve("Windows 11", null), true);
        check("Windows 10 -> GL enabled", GlPlatform.resolve("Windows 10", null), true);
        check("Windows Server 2022 -> GL enabled", GlPlatform.resolve("Windows Server 2022", null), true);

        // ---- macOS: disabled -----------------------------------------------------------------------
        check("Mac OS X -> GL DISABLED (AppKit main-thread assertion)", GlPlatform.resolve("Mac OS X", null), false);
        check("Darwin -> GL DISABLED", GlPlatform.resolve("Darwin", null), false);

        // ---- Linux: disabled -----------------------------------------------------------------------
        check("Linux -> GL disabled (unproven, not measured on the VM)", GlPlatform.resolve("Linux", null), false);

        // ---- Fail closed: an unknown OS gets the safe answer ---------------------------------------
        check("unknown platform -> GL disabled (fail closed)", GlPlatform.resolve("SomeFutureOS", null), false);
        // An empty name lowercases to "", which does not start with "windows", so it resolves to
        // false like any unknown OS.
        check("empty os.name -> GL disabled (fail closed)", GlPlatform.resolve("", null), false);

        // ---- The property overrides the platform default in both directions ------------------------
        check("override true re-enables GL on macOS", GlPlatform.resolve("Mac OS X", "true"), true);
        check("override false disables GL on Windows", GlPlatform.resolve("Windows 11", "false"), false);
        // Boolean.parseBoolean returns true only for "true", ignoring case, so "yes-please" gives
        // false even though an override is present.
        check("override garbage is treated as false, not as 'set'",
            GlPlatform.resolve("Mac OS X", "yes-please"), false);

        // ---- Locale trap: lowercasing "WINDOWS" under tr_TR without Locale.ROOT yields a dotless i --
        Locale original = Locale.getDefault();
        try {
            // Under tr-TR, lowercasing "WINDOWS" with the default locale gives a dotless i, so
            // startsWith("windows") would fail. resolve lowercases with Locale.ROOT, and these two
            // cases confirm it.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            check("Turkish locale: Windows still detected (dotless-i trap)",
                GlPlatform.resolve("WINDOWS", null), true);
            check("Turkish locale: macOS still gated", GlPlatform.resolve("Mac OS X", null), false);
        } finally {
            // Restores the default locale even if a check throws, so later cases run under the
            // original locale.
            Locale.setDefault(original);
        }

        // ---- The diagnostic must carry the real reason ---------------------------------------------
        String macReason = GlPlatform.unsupportedReason("Mac OS X");
        check("macOS reason names the main-thread cause",
            macReason.contains("main thread"), true);
        check("macOS reason is not empty boilerplate", macReason.length() > 20, true);
        // Each reason may contain only characters 32 through 126, so any control character or
        // non-ASCII character fails the case. "Windows 11" and "SomeFutureOS" take the generic
        // branch that embeds the OS name.
        for (String os : new String[] {"Mac OS X", "Linux", "Windows 11", "SomeFutureOS"}) {
            check("reason for '" + os + "' is pure ASCII",
                GlPlatform.unsupportedReason(os).chars().allMatch(c -> c >= 32 && c < 127), true);
        }

        finish();
    }

    private static void check(String name, boolean actual, boolean expected) {
        boolean ok = actual == expected;
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        // %-58s left-aligns the name in 58 columns so the got and want values line up, and %n ends
        // the line with the platform separator.
        String line = String.format("  [%s] %-58s  got=%s want=%s%n",
            ok ? "PASS" : "FAIL", name, actual, expected);
        System.out.print(line);
        verdicts.append(line);
    }

    private static void finish() {
        System.out.println();
        System.out.println("=== verdicts ===");
        System.out.print(verdicts);
        System.out.printf("%n%d passed, %d failed%n", passed, failed);
        // The exit status is 0 only when no case failed and 1 otherwise, so a calling script can
        // detect a failure.
        System.exit(failed == 0 ? 0 : 1);
    }
}
