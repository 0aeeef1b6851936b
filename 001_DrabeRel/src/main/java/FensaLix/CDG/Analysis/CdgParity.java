package FensaLix.CDG.Analysis;

/**
 * CD+G pack parity over GF(2^6) with x^6+x+1: four P syndromes over all 24
 * symbols and a two-syndrome Q check over symbols 0..3. Corrects one or two
 * symbol errors, optionally with a known erasure position. Pure, no I/O.
 */
public final class CdgParity {

    public static final int CDG_COMMAND = 0x09;

    /** Outcome of a parity check/repair. */
    public enum Result { CLEAN, CORRECTED, UNCORRECTABLE }

    // GF(2^6) exp/log with x^6+x+1: a=2 is a root.
    private static final int[] EXP = new int[126];
    private static final int[] LOG = new int[64];
    // per symbol position the error locator a^(23-j).
    private static final int[] X = new int[24];
    static {
        int x = 1;
        // Each doubling past bit 6 is reduced by x^6+x+1 (0x43). After 63 steps every non-zero
        // element has a log.
        for (int i = 0; i < 63; i++) { EXP[i] = x; LOG[x] = i; x <<= 1; if ((x & 0x40) != 0) x ^= 0x43; }
        // The second copy lets mul index EXP[LOG[a]+LOG[b]] up to 124 without taking a modulus.
        for (int i = 63; i < 126; i++) EXP[i] = EXP[i - 63];
        for (int j = 0; j < 24; j++) X[j] = pow(23 - j);
    }

    private CdgParity() {}

    private static int mul(int a, int b) { return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]]; }
    /**
     * The inner % can be negative in Java, so 63 is added before the second %. b must be non-zero,
     * since LOG[0] is meaningless.
     */
    private static int div(int a, int b) { return a == 0 ? 0 : EXP[(((LOG[a] - LOG[b]) % 63) + 63) % 63]; }
    private static int pow(int k) { return EXP[((k % 63) + 63) % 63]; }

    /** True if the 24-byte pack at {@code off} is a CD+G pack. */
    public static boolean isCdgPack(byte[] buf, int off) { return (buf[off] & 63) == CDG_COMMAND; }

    /** True if any parity byte (2, 3, 20..23) has a low 6-bit value set. */
    public static boolean hasParity(byte[] buf, int off) {
        return (((buf[off + 2] | buf[off + 3] | buf[off + 20] | buf[off + 21]
                  | buf[off + 22] | buf[off + 23])) & 63) != 0;
    }

    /** True if all 24 bytes are 0 in their low 6 bits. */
    public static boolean isEmpty(byte[] buf, int off) {
        for (int j = 0; j < 24; j++) if ((buf[off + j] & 63) != 0) return false; return true;
    }

    /** P0..P3 over all 24 bytes (each masked to 6 bits). */
    public static int[] syndromesP(byte[] buf, int off) {
        int[] s = new int[4];
        for (int k = 0; k < 4; k++) {
            int e = 0;
            // pow(k*(23-j)) is X[j]^k, so P_k = sum of s_j * X_j^k. P0 is the plain XOR of all
            // symbols.
            for (int j = 0; j < 24; j++) e ^= mul(buf[off + j] & 63, pow(k * (23 - j)));
            s[k] = e;
        }
        return s;
    }

    /** True if both Q syndromes over bytes 0..3 are zero. */
    public static boolean qOk(byte[] buf, int off) {
        for (int k = 0; k < 2; k++) {
            int e = 0;
            for (int j = 0; j < 4; j++) e ^= mul(buf[off + j] & 63, pow(k * (3 - j)));
            if (e != 0) return false;
        }
        return true;
    }

    /** True if BOTH P (4 syndromes) and Q (2 syndromes) are zero. */
    public static boolean checks(byte[] buf, int off) {
        return zero(syndromesP(buf, off)) && qOk(buf, off);
    }

    private static boolean zero(int[] s) { for (int v : s) if (v != 0) return false; return true; }
    private static void flip(byte[] buf, int off, int j, int e) { buf[off + j] ^= (byte) (e & 63); }

    /** Checks a pack and corrects a single symbol error in place. An
     *  uncorrectable pack is left unchanged. */
    public static Result check(byte[] buf, int off) {
        int[] s = syndromesP(buf, off);
        // Zero P syndromes with a failing Q give no error position, so the pack is reported as
        // uncorrectable.
        if (zero(s)) return qOk(buf, off) ? Result.CLEAN : Result.UNCORRECTABLE;
        return fix1(buf, off, s) >= 0 ? Result.CORRECTED : Result.UNCORRECTABLE;
    }

    /** One-error correction: position from the S1/S0 ratio, value S0, kept
     *  only when the whole pack then checks clean. Returns the corrected byte
     *  position, or -1 with the pack unchanged. */
    static int fix1(byte[] buf, int off, int[] s) {
        if (s[0] == 0 || s[1] == 0) return -1;
        // For one error e at j, S0 = e and S1 = e*X[j], so log(S1/S0) = 23-j. A log of 24..62
        // matches no position.
        int l = (((LOG[s[1]] - LOG[s[0]]) % 63) + 63) % 63;
        if (l > 23) return -1;
        int j = 23 - l;
        flip(buf, off, j, s[0]);
        // Accepted only if the full P and Q check passes; otherwise the flip is undone, so the
        // pack comes back unchanged.
        if (checks(buf, off)) return j;
        flip(buf, off, j, s[0]);
        return -1;
    }

    /** Like {@link #check} but with a known erasure position. */
    public static Result checkWithErasure(byte[] buf, int off, int erasure) {
        int[] s = syndromesP(buf, off);
        if (zero(s) && qOk(buf, off)) return Result.CLEAN;
        return fixErasure(buf, off, s, erasure) > 0 ? Result.CORRECTED : Result.UNCORRECTABLE;
    }

    /** Returns 1 when the erasure alone fixed the pack, 2 when a single error
     *  or the erasure plus one unique other error did, 0 otherwise (pack
     *  unchanged). */
    static int fixErasure(byte[] buf, int off, int[] s, int erasure) {
        // For an error only at the erasure, its value equals S0.
        flip(buf, off, erasure, s[0]);
        if (checks(buf, off)) return 1;
        flip(buf, off, erasure, s[0]);
        if (fix1(buf, off, s) >= 0) return 2;
        int pB = -1, eA = 0, eB = 0, hits = 0;
        for (int b = 0; b < 24; b++) {
            if (b == erasure) continue;
            int[] e = pair(s, erasure, b);
            if (e[0] == 0 || e[1] == 0) continue;
            flip(buf, off, erasure, e[0]); flip(buf, off, b, e[1]);
            boolean ok = checks(buf, off);
            flip(buf, off, erasure, e[0]); flip(buf, off, b, e[1]);
            if (ok) { hits++; pB = b; eA = e[0]; eB = e[1];
                      // Two pairs that both check clean can't be told apart, so nothing is
                      // written.
                      if (hits > 1) break; }   // second pair: ambiguous, decline
        }
        if (hits != 1) return 0;
        // Applied only after the loop; every trial flip inside it was undone.
        flip(buf, off, erasure, eA); flip(buf, off, pB, eB);
        return 2;
    }

    /** Like {@link #check}, falling back to two-error correction. */
    public static Result check2(byte[] buf, int off) {
        Result r = check(buf, off);
        if (r != Result.UNCORRECTABLE) return r;
        return fix2(buf, off, syndromesP(buf, off)) ? Result.CORRECTED : Result.UNCORRECTABLE;
    }

    /** Two-error correction: tries every position pair and applies the pair
     *  only when exactly one makes the whole pack check clean. */
    static boolean fix2(byte[] buf, int off, int[] s) {
        int pA = -1, pB = -1, eA = 0, eB = 0, hits = 0;
        outer:
        for (int a = 0; a < 24; a++) {
            for (int b = a + 1; b < 24; b++) {
                int[] e = pair(s, a, b);
                // A zero value means the pair is really a single error, which fix1 already covers.
                if (e[0] == 0 || e[1] == 0) continue;
                flip(buf, off, a, e[0]); flip(buf, off, b, e[1]);
                boolean ok = checks(buf, off);
                flip(buf, off, a, e[0]); flip(buf, off, b, e[1]);
                if (ok) { hits++; pA = a; pB = b; eA = e[0]; eB = e[1];
                          if (hits > 1) break outer; }   // second pair: ambiguous, decline
            }
        }
        if (hits != 1) return false;
        // The loop reverted every trial, so the unique pair is written here.
        flip(buf, off, pA, eA); flip(buf, off, pB, eB);   // re-apply the accepted pair
        return true;
    }

    /** Writes the Q symbols (2, 3) and P symbols (20..23) so the pack checks
     *  clean; the top two bits of each written byte are kept. */
    public static void sign(byte[] buf, int off) {
        int[] s = new int[24];
        for (int j = 0; j < 24; j++) s[j] = buf[off + j] & 63;
        int[][] qa = {{1, 1}, {pow(1), 1}};
        // The right-hand sides move the known symbols 0 and 1 across, so Q0 and Q1 over symbols
        // 0..3 come out zero.
        int[] qb = {s[0] ^ s[1], mul(s[0], pow(3)) ^ mul(s[1], pow(2))};
        int[] q = solve(qa, qb);
        s[2] = q[0];
        s[3] = q[1];
        int[][] pa = new int[4][4];
        int[] pb = new int[4];
        for (int k = 0; k < 4; k++) {
            for (int c = 0; c < 4; c++) pa[k][c] = pow(k * (3 - c));
            int e = 0;
            // Only symbols 0..19 are summed. Symbols 2 and 3 already hold the new Q values, so P
            // is computed over the final Q bytes.
            for (int j = 0; j < 20; j++) e ^= mul(s[j], pow(k * (23 - j)));
            pb[k] = e;
        }
        int[] p = solve(pa, pb);
        for (int c = 0; c < 4; c++) s[20 + c] = p[c];
        for (int j : new int[]{2, 3, 20, 21, 22, 23}) buf[off + j] = (byte) ((buf[off + j] & 0xC0) | s[j]);
    }

    /** Gauss-Jordan solve of a x = b over GF(2^6); a must be non-singular. */
    private static int[] solve(int[][] a, int[] b) {
        int n = b.length;
        int[][] m = new int[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, m[i], 0, n);
            m[i][n] = b[i];
        }
        for (int c = 0; c < n; c++) {
            int p;
            // There is no bound check; this relies on a being non-singular, as the contract
            // states.
            for (p = c; m[p][c] == 0; p++) {}
            int[] t = m[p]; m[p] = m[c]; m[c] = t;
            int inv = div(1, m[c][c]);
            for (int j = c; j <= n; j++) m[c][j] = mul(m[c][j], inv);
            for (int r = 0; r < n; r++) {
                if (r == c || m[r][c] == 0) continue;
                int f = m[r][c];
                for (int j = c; j <= n; j++) m[r][j] ^= mul(f, m[c][j]);
            }
        }
        int[] x = new int[n];
        for (int i = 0; i < n; i++) x[i] = m[i][n];
        return x;
    }

    /** Error values (ea,eb) at positions a,b solved from S0 and S1. */
    private static int[] pair(int[] s, int a, int b) {
        int xa = X[a], xb = X[b];
        // This solves ea+eb = S0 and ea*xa + eb*xb = S1. xa differs from xb for distinct
        // positions, so the divisor is never zero.
        int eb = div(s[1] ^ mul(s[0], xa), xa ^ xb);
        int ea = s[0] ^ eb;
        return new int[]{ea, eb};
    }
}
