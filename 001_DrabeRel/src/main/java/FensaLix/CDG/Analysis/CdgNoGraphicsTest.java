/*
 * Writes a placeholder mp3 with a .cdg beside it and another placeholder mp3 without one into
 * build/cdg-f1, then loads both in turn into the same CDGPlaybackWindow. After each load it reads
 * the window's private packet array by reflection. The first load must succeed with packets, and
 * the second must return false and leave that array null. Each check prints PASS or FAIL and
 * counts failures, and the process exits with 1 if any failed, otherwise 0.
 */
package FensaLix.CDG.Analysis;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Checks that loading a track without a .cdg reports failure and leaves no packets of the
 * previously loaded track behind.
 */
public final class CdgNoGraphicsTest {

    private static int failures = 0;

    public static void main(String[] args) throws Exception {
        final File dir = new File("build/cdg-f1");
        dir.mkdirs();
        final File withCdg = new File(dir, "track-with-graphics.mp3");
        final File cdg = new File(dir, "track-with-graphics.cdg");
        Files.write(withCdg.toPath(), new byte[16]);
        Files.write(cdg.toPath(), realOrSyntheticCdg());
        final File noCdg = new File(dir, "track-without-graphics.mp3");
        Files.write(noCdg.toPath(), new byte[16]);
        // Removes any .cdg left by an earlier run, which would otherwise give the second track
        // graphics.
        new File(dir, "track-without-graphics.cdg").delete();

        final CDGPlaybackWindow w = new CDGPlaybackWindow(false);

        // The order matters: this load fills the packet array, so the second load can show whether
        // those packets are cleared.
        final boolean loaded1 = w.loadCdgFile(withCdg.getPath());
        final int n1 = packetCount(w);
        check("a track WITH a .cdg loads its packets (" + n1 + ")", loaded1 && n1 > 0);

        // A track with no graphics must leave the player with no packets, including those
        // the previous track left behind.
        final boolean loaded2 = w.loadCdgFile(noCdg.getPath());
        final int n2 = packetCount(w);
        check("a track WITHOUT a .cdg reports failure", !loaded2);
        check("...and leaves NO packets behind for the sync thread to replay"
                + (n2 < 0 ? "" : " -- found " + n2 + " stale packets from the previous track"),
                n2 < 0);

        System.out.println(failures == 0 ? "\nF1 OK" : "\nF1 FAILURES: " + failures);
        System.exit(failures == 0 ? 0 : 1);
    }

    private static int packetCount(CDGPlaybackWindow w) throws Exception {
        final Field f = CDGPlaybackWindow.class.getDeclaredField("cdgDataChunksArray");
        f.setAccessible(true);
        final Object v = f.get(w);
        // -1 stands for a null array, so an empty but non-null array (length 0) still fails the
        // second check.
        return v == null ? -1 : Array.getLength(v);
    }

    // ---------------------------------------------------------------------------------------

    private static byte[] realOrSyntheticCdg() throws Exception {
        // A real .cdg can be supplied through this system property; when none is given, or its
        // bytes come back null, synthetic data is built instead.
        final String p = System.getProperty("qup.cdg.in");
        if (p != null) {
            final byte[] raw = CdgDiscBytes.cdgBytes(new File(p));
            if (raw != null) return raw;
        }
        // 400 packets of 24 bytes each.
        final byte[] raw = new byte[400 * 24];
        // a memory preset followed by a few hundred tile blocks -- enough to load
        raw[0] = 0x09;
        raw[1] = 0x01;
        raw[4] = 1;
        raw[5] = 0;
        for (int p2 = 1; p2 < 400; p2++) {
            final int b = p2 * 24;
            raw[b] = 0x09;
            raw[b + 1] = 0x06;
            raw[b + 4] = 0;
            raw[b + 5] = 1;
            raw[b + 6] = (byte) (p2 % 18);
            raw[b + 7] = (byte) (p2 % 50);
            for (int i = 0; i < 12; i++) raw[b + 8 + i] = 0x2a;
        }
        return raw;
    }

    private static void check(String label, boolean ok) {
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + label);
        if (!ok) failures++;
    }
}
