package FensaLix.CDG.Analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Whole-file CD+G parity: collects the CD+G packs, finds a systematic erasure
 * position by vote, decides whether the file's parity can be trusted, then
 * corrects every pack that does not check clean.
 *
 * Fails safe: unrepaired packets pass through unchanged.
 */
public final class CdgParityScan {

    public static final class Stats {
        public int length, lenMod24, packs, cdgPacks, noParityPacks, junkPacks;
        public int firstJunkPack = -1, erasure = -1, clean, erasureOnly, t1, t2, fail, firstFailPack = -1;
        public boolean trusted, t2Attempted;
        public final List<Integer> failPacksSample = new ArrayList<Integer>();
        public final List<Integer> changedPacks = new ArrayList<Integer>();
        public int fixed() { return erasureOnly + t1 + t2; }
        @Override public String toString() {
            return "clean=" + clean + " erasureOnly=" + erasureOnly + " t1=" + t1 + " t2=" + t2
                    + " fail=" + fail + " erasure=" + erasure + " trusted=" + trusted
                    + " junk=" + junkPacks + " cdgPacks=" + cdgPacks
                    + " len%24=" + lenMod24;
        }
    }

    private CdgParityScan() {}

    /** Counts what a repair would do without changing the input. */
    public static Stats scan(byte[] cdg, boolean allowT2) {
        // Works on a clone, so the counts come from a full repair that the caller never sees.
        return run(cdg.clone(), allowT2);
    }

    /** Repairs a copy and returns it; the input is never changed. The
     *  statistics go to {@code out[0]} when {@code out} is given. */
    public static byte[] repair(byte[] cdg, boolean allowT2, Stats[] out) {
        byte[] work = cdg.clone();
        Stats s = run(work, allowT2);
        // out is optional. It is ignored when null or empty.
        if (out != null && out.length > 0) out[0] = s;
        return work;
    }

    private static Stats run(byte[] buf, boolean allowT2) {
        Stats r = new Stats();
        r.length = buf.length;
        // Trailing bytes that don't fill a 24-byte pack are counted here and then skipped.
        r.lenMod24 = buf.length % 24;
        r.packs = buf.length / 24;

        List<Integer> idx = new ArrayList<Integer>();
        for (int k = 0; k < r.packs; k++) {
            int off = k * 24;
            if (CdgParity.isCdgPack(buf, off)) {
                idx.add(k);
                if (!CdgParity.hasParity(buf, off)) r.noParityPacks++;
            } else if (!CdgParity.isEmpty(buf, off)) {
                r.junkPacks++;
                if (r.firstJunkPack < 0) r.firstJunkPack = k;
            }
        }
        r.cdgPacks = idx.size();

        // Vote: where a single-error fix would land, tried on a copy of each pack.
        int clean = 0, t1able = 0;
        int[] pos = new int[24];
        byte[] one = new byte[24];
        for (Integer k : idx) {
            int off = k * 24;
            int[] s = CdgParity.syndromesP(buf, off);
            if (zero(s) && CdgParity.qOk(buf, off)) { clean++; continue; }
            // Fixes are tried on a scratch copy so the vote never changes buf.
            System.arraycopy(buf, off, one, 0, 24);
            int j = CdgParity.fix1(one, 0, s);
            if (j >= 0) { pos[j]++; t1able++; }
        }
        // A position hit by more than half of the packs is taken as the erasure.
        int best = -1, bestN = 0;
        for (int j = 0; j < 24; j++) {
            if (pos[j] > bestN) { bestN = pos[j]; best = j; }
        }
        // The threshold counts all CD+G packs, clean ones included. So 100 packs need at least 51
        // fixes landing on the same byte.
        if (best >= 0 && bestN > 0.5 * idx.size()) r.erasure = best;

        // Trusted: at most half the packs lack parity and at least half are clean or single-error fixable.
        r.trusted = !idx.isEmpty()
                && r.noParityPacks <= 0.5 * idx.size()
                && clean + t1able >= 0.5 * idx.size();
        // Two-error search is used only without an erasure and only when the parity is trusted.
        // Otherwise, trying every pair could accept a false fix.
        boolean withT2 = allowT2 && r.trusted && r.erasure < 0;
        r.t2Attempted = withT2;

        for (Integer k : idx) {
            int off = k * 24;
            int[] s = CdgParity.syndromesP(buf, off);
            if (!zero(s) || !CdgParity.qOk(buf, off)) {
                if (r.erasure >= 0) {
                    int how = CdgParity.fixErasure(buf, off, s, r.erasure);
                    if (how == 1) { r.erasureOnly++; r.changedPacks.add(k); }
                    else if (how == 2) { r.t1++; r.changedPacks.add(k); }
                    else fail(r, k);
                } else {
                    // Correcting in place is sound because each pack's syndromes depend only on
                    // its own 24 bytes.
                    if (CdgParity.fix1(buf, off, s) >= 0) { r.t1++; r.changedPacks.add(k); }
                    else if (withT2 && CdgParity.fix2(buf, off, s)) { r.t2++; r.changedPacks.add(k); }
                    else fail(r, k);
                }
            } else { r.clean++; }
        }
        return r;
    }

    private static void fail(Stats r, int k) {
        r.fail++;
        if (r.firstFailPack < 0) r.firstFailPack = k;
        // At most 20 failing pack numbers are kept, to bound memory.
        if (r.failPacksSample.size() < 20) r.failPacksSample.add(k);
    }

    private static boolean zero(int[] s) { for (int v : s) if (v != 0) return false; return true; }

}
