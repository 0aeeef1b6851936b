package DrabeRel.Diag;

import DrabeRel.Main;

import FensaLix.CrossfadePanel;

import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * Dumps the crossfade panel's persisted mode as held in each preference
 * namespace (karaoke-scoped, DJ-scoped and the legacy node), then simulates
 * which value readSavedMode() would resolve in each run mode.
 */
public final class CrossfadePrefDiag {

    /**
     * Must match the key CrossfadePanel persists under, or every namespace reports unset and the
     * simulation always ends in the hardcoded fallback.
     */
    private static final String PREF_MODE = "crossfade_mode";

    private CrossfadePrefDiag() {}

    /** Never let a diagnostic take the app down. */
    public static void run() {
        // Throwable is caught so that even an Error or a BackingStoreException from keys() only
        // prints a stack trace.
        try { dump(); } catch (Throwable t) { t.printStackTrace(); }
    }

    private static void dump() throws Exception {
        // Karaoke mode uses the panel's package node; DJ mode uses its "dj" child.
        Preferences karaokeNode = Preferences.userNodeForPackage(CrossfadePanel.class);
        // node() creates the "dj" child if it is absent, so this dump can bring an empty DJ node
        // into existence.
        Preferences     djNode  = karaokeNode.node("dj");
        // The legacy node (Main's package), only consulted as a karaoke fallback.
        Preferences legacyNode  = Preferences.userNodeForPackage(Main.class);

        node("karaoke-scoped (RunMode.scoped in karaoke mode)", karaokeNode);
        node("DJ-scoped (RunMode.scoped in DJ mode)",           djNode);
        node("legacy (Main's package -- karaoke-only fallback)", legacyNode);

        say("readSavedMode() simulation:");
        // DJ mode passes no legacy node, so a value stored only in the legacy node is never seen
        // in DJ mode.
        say("  in DJ mode      -> " + simulate(djNode, null));
        say("  in karaoke mode -> " + simulate(karaokeNode, legacyNode));
    }

    /** Resolution order: own namespace, then the karaoke-only legacy
     *  migration, then the hardcoded fallback. */
    private static String simulate(Preferences own, Preferences legacyIfKaraoke)
            throws Exception {
        // The null default separates "unset" from any stored string, including an empty one.
        String v = own.get(PREF_MODE, null);
        if (v != null) return v + "  (from " + own.absolutePath() + ")";
        if (legacyIfKaraoke != null) {
            String legacy = legacyIfKaraoke.get(PREF_MODE, null);
            if (legacy != null)
                return legacy + "  (migrated from legacy node "
                        + legacyIfKaraoke.absolutePath() + ")";
        }
        return "SILENCE  (hardcoded fallback -- nothing found)";
    }

    private static void say(String s) {
        System.err.println("[xfPrefCheck] " + s);
    }

    private static void node(String label, Preferences p) throws Exception {
        say("=== " + label + " ===");
        say("  absolutePath = " + p.absolutePath());
        // keys() can throw BackingStoreException; it propagates up to run().
        say("  keys         = " + Arrays.toString(p.keys()));
        say("  " + PREF_MODE + " = " + p.get(PREF_MODE, "<unset>"));
    }
}
