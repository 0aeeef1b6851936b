/*
 * Runs DeckFxRack through small hand-built stages and prints a PASS or FAIL line for each
 * expectation. Tag records its name in a shared StringBuilder, so the log string shows which
 * stages ran and in what order. AddN changes bytes in place, so the buffer's contents show how
 * audio is carried from one stage to the next. Exploder always throws, to show that a failing
 * stage is contained. The results are tallied in static counters, and the process exits with
 * status 1 when any check fails.
 */
package DrabeRel.Dj;

import FensaLix.PcmInsert;

public final class DeckFxRackSelfTest {

    /**
     * check() updates these counters, and the summary at the end of main reads them.
     */
    private static int passed = 0, failed = 0;

    private DeckFxRackSelfTest() {}

    private static void check(String what, boolean ok) {
        if (ok) { passed++; System.out.println("  PASS  " + what); }
        else { failed++; System.out.println("  FAIL  " + what); }
    }

    // Test stages. Tag logs its name when called, so the run order is visible.
    private static final class Tag implements FensaLix.PcmInsert {
        /**
         * The bypass flag is fixed at construction, and process returns the same array it was
         * given, so a Tag never changes the buffer the rack passes along.
         */
        final String name; final StringBuilder log; boolean bypassed;
        Tag(String name, StringBuilder log, boolean bypassed) {
            this.name = name; this.log = log; this.bypassed = bypassed; }
        @Override public boolean isBypassed() { return bypassed; }
        @Override public byte[] process(byte[] pcm, int off, int len) {
            log.append(name); return pcm;
        }
    }

    /** Adds a constant to every byte of the region. */
    private static final class AddN implements FensaLix.PcmInsert {
        final int n; AddN(int n) { this.n = n; }
        @Override public byte[] process(byte[] pcm, int off, int len) {
            // The compound += narrows back to byte, so a sum above 127 would wrap around; the
            // values used in this test stay in range.
            for (int i = off; i < off + len; i++) pcm[i] += n;
            return pcm;
        }
    }

    /** A stage that falls over -- the rack must survive it. */
    private static final class Exploder implements FensaLix.PcmInsert {
        @Override public byte[] process(byte[] pcm, int off, int len) {
            // Because it throws before writing anything, the buffer it was handed is left exactly
            // as it was.
            throw new IllegalStateException("bang"); }
    }

    public static void main(String[] args) {
        System.out.println("=== DeckFxRackSelfTest ===");

        // --- an empty rack costs nothing and reports bypassed ------------------
        DeckFxRack empty = new DeckFxRack();
        check("an empty rack reports bypassed, so the player skips it entirely",
              empty.isBypassed());
        check("...and size 0", empty.size() == 0);

        // --- stages run IN ORDER, and only engaged ones ------------------------
        StringBuilder log = new StringBuilder();
        DeckFxRack ordered = new DeckFxRack();
        ordered.add(new Tag("1", log, false));
        ordered.add(new Tag("2", log, false));
        ordered.add(new Tag("3", log, false));
        // The buffer holds only zeros, because Tag ignores the contents and only the log string
        // matters here.
        ordered.process(new byte[8], 0, 8);
        check("stages run in the order they were added (got \"" + log + "\")",
              "123".contentEquals(log));

        StringBuilder log2 = new StringBuilder();
        DeckFxRack withBypass = new DeckFxRack();
        withBypass.add(new Tag("a", log2, false));
        // The rack checks isBypassed() before calling each stage, so "b" never gets the chance to
        // append to the log.
        withBypass.add(new Tag("b", log2, true));   // bypassed
        withBypass.add(new Tag("c", log2, false));
        withBypass.process(new byte[8], 0, 8);
        check("a bypassed stage is not called at all (got \"" + log2 + "\")",
              "ac".contentEquals(log2));
        // The rack's isBypassed() returns false as soon as it finds one live stage.
        check("but a rack with ONE live stage is not bypassed", !withBypass.isBypassed());

        // --- THE CHAIN CARRIES THE AUDIO ----------------------------------------
        DeckFxRack math = new DeckFxRack();
        math.add(new AddN(1));
        math.add(new AddN(10));
        // Worked example: -5 becomes -4 after AddN(1), then 6 after AddN(10); 100 becomes 101,
        // then 111.
        byte[] buf = {0, 5, -5, 100};
        byte[] out = math.process(buf, 0, buf.length);
        // Each stage must see the OUTPUT of the previous one: 0->11, 5->16,
        // -5->6, 100->111.
        check("every live stage sees the audio: 0 -> 11, 5 -> 16, -5 -> 6, 100 -> 111",
              out[0] == 11 && out[1] == 16 && out[2] == 6 && out[3] == 111);
        // AddN returns the array it was given, and the rack keeps any non-null result, so the
        // original array comes back.
        check("and the buffer is processed IN PLACE (same array back)", out == buf);

        // --- only the requested region is touched --------------------------------
        DeckFxRack partial = new DeckFxRack();
        partial.add(new AddN(1));
        byte[] region = {0, 0, 0, 0, 0, 0};
        // With offset 2 and length 2, only indexes 2 and 3 are changed.
        partial.process(region, 2, 2);
        check("only the region [offset, offset+length) is touched",
              region[0] == 0 && region[1] == 0 && region[2] == 1 && region[3] == 1
              && region[4] == 0 && region[5] == 0);

        // --- a throwing stage is survived, and costs only itself -----------------
        StringBuilder log3 = new StringBuilder();
        DeckFxRack risky = new DeckFxRack();
        risky.add(new Tag("x", log3, false));
        risky.add(new Exploder());
        risky.add(new Tag("y", log3, false));
        byte[] survived = null;
        boolean threw = false;
        // The Exploder sits between x and y, so the log only reads "xy" if the rack catches the
        // exception and then moves on to y.
        try { survived = risky.process(new byte[8], 0, 8); }
        catch (Throwable t) { threw = true; }
        check("a stage that throws does NOT propagate out of the rack", !threw);
        check("...the stages after it still run (got \"" + log3 + "\")",
              "xy".contentEquals(log3));
        check("...and a buffer still comes back", survived != null);

        // A rack must not DROP audio because one stage broke: the buffer handed
        // in is the buffer handed out.
        DeckFxRack risky2 = new DeckFxRack();
        risky2.add(new Exploder());
        byte[] audio = {7, 7, 7, 7};
        // When the only stage throws, the rack still returns the buffer it started with.
        byte[] afterBoom = risky2.process(audio, 0, audio.length);
        boolean intact = afterBoom != null && afterBoom.length == 4;
        for (int i = 0; intact && i < 4; i++) if (afterBoom[i] != 7) intact = false;
        check("audio passes through a failing stage UNCHANGED -- silence is the worse failure",
              intact);

        // --- remove + size ---------------------------------------------------------
        StringBuilder log4 = new StringBuilder();
        DeckFxRack removable = new DeckFxRack();
        Tag keep = new Tag("k", log4, false), drop = new Tag("d", log4, false);
        removable.add(keep); removable.add(drop);
        // Tag does not override equals, so remove matches this exact instance.
        removable.remove(drop);
        removable.process(new byte[8], 0, 8);
        check("a removed stage stops being called (got \"" + log4 + "\")", "k".contentEquals(log4));
        check("...and size drops to 1", removable.size() == 1);

        System.out.println();
        System.out.println(failed == 0
                ? "ALL PASSED (" + passed + " checks)"
                : failed + " FAILED of " + (passed + failed));
        // A failure sets a non-zero exit status; when every check passes, main simply returns.
        if (failed != 0) System.exit(1);
    }
}
