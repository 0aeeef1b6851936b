package FensaLix.CDG.Analysis;

import FensaLix.CDG.CommandProcessors.ColorTable;
import FensaLix.CDG.CommandProcessors.ScrollCopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replays a CDG stream into a colour-index plane and infers the colour roles
 * (background, fill, highlight, outline) from the memory preset, sampled
 * occupancy, draw transitions and the declared transparent colour.
 *
 * <p>Colour convention: 18-bit CDG CLUT entries expanded to 24-bit RGB
 * ({@code r<<16 | g<<8 | b}).
 */
public final class CdgAnalysis {

    /** Screen size and tile size in pixels. */
    public static final int W = 300, H = 216, TW = 6, TH = 12;
    /** Packet cap for ORACLE replay: 20000 packets ≈ 66 s. */
    public static final int ORACLE_CAP = 20000;

    /** Packed screen-change event: packet·2^25 + addr·2^8 + old·2^4 + new (addr = y·300+x). */
    public static long packEvent(int packet, int addr, int oldIdx, int newIdx) {
        // Bit layout: new in bits 0-3, old in 4-7, addr in 8-24 (17 bits holds up to 64799), and
        // packet from bit 25. Example: packet 1, addr 301, old 0, new 5 gives 33554432 + 77056 + 5
        // = 33631493.
        return ((long) packet << 25) | ((long) (addr & 0x1FFFF) << 8) | ((oldIdx & 0xF) << 4) | (newIdx & 0xF);
    }
    /**
     * Unsigned shift, so packets up to 2^31-1 decode without sign extension.
     */
    public static int eventPacket(long e) { return (int) (e >>> 25); }
    public static int eventAddr(long e) { return (int) ((e >>> 8) & 0x1FFFF); }
    /**
     * X and Y come back from addr = y·300+x; addr 301 gives x=1, y=1.
     */
    public static int eventX(long e) { return eventAddr(e) % W; }
    public static int eventY(long e) { return eventAddr(e) / W; }
    public static int eventOld(long e) { return (int) ((e >>> 4) & 0xF); }
    public static int eventNew(long e) { return (int) (e & 0xF); }
    /** Packet → time: one packet is 1/300 s. */
    public static double packetMs(int packet) { return packet * (1000.0 / 300.0); }

    /**
     * ORACLE stops at the cap, records no events and never filters channels; VOTE replays the
     * whole stream.
     */
    public enum Mode {
        /** Replay up to {@link #ORACLE_CAP} packets; background is the declared preset colour. */
        ORACLE,
        /** Replay everything; background is chosen by a weighted vote. */
        VOTE
    }

    /** Inferred colour roles. Indices are CLUT slots; -1 = unknown. */
    public static final class Roles {
        public final int background, fill, highlight, outline;
        /** 0..100 — how many votes separated the winning background from the runner-up. */
        public final int confidence;
        public final int presetVote, occupancyVote, drawVote, i28Vote;

        Roles(int bg, int fill, int high, int outline, int confidence,
              int presetVote, int occupancyVote, int drawVote, int i28Vote) {
            this.background = bg; this.fill = fill; this.highlight = high; this.outline = outline;
            this.confidence = confidence;
            this.presetVote = presetVote; this.occupancyVote = occupancyVote;
            this.drawVote = drawVote; this.i28Vote = i28Vote;
        }

        @Override public String toString() {
            return "bg=" + background + " fill=" + fill + " high=" + highlight + " outline=" + outline
                    + " conf=" + confidence
                    + " [preset=" + presetVote + " occ=" + occupancyVote
                    + " draw=" + drawVote + " i28=" + i28Vote + "]";
        }
    }

    /**
     * Stream diagnostics: packet counts, instruction and channel histograms,
     * tile hygiene and whether the channel filter is safe.
     */
    public static final class Stats {
        public int packets, tailBytes, cdgPackets;
        // tile hygiene: rows > 17 / cols > 49 fall outside the 300x216 frame
        public int badRowTiles, badColTiles;
        // rare instructions
        public int scrollPackets, i28Packets;
        public final int[] instructionHist = new int[64];
        public final int[] channelHist = new int[16];
        public boolean hasNonZeroChannel;
        public boolean channelFilterSafe;
        /** True if the file ever uses SCROLL_PRESET/COPY. */
        public boolean scrolling;
    }

    public static final class Result {
        public final Roles roles;
        public final Stats stats;
        public final int[] clut;
        /** Packed screen-change events (see {@link #packEvent}); empty unless recorded. */
        public final long[] events;
        /** Time-varying CLUT record. */
        public final CdgPalette palette;
        /** Background intro snapshots. */
        public final CdgIntro intro;

        Result(Roles roles, Stats stats, int[] clut, long[] events, CdgPalette palette, CdgIntro intro) {
            this.roles = roles; this.stats = stats; this.clut = clut; this.events = events;
            this.palette = palette; this.intro = intro;
        }
    }

    // ── working state ────────────────────────────────────────────────────────
    private final byte[] idx = new byte[W * H]; // colour INDEX per pixel (renderer maps to RGB)
    // Intro snapshots: the plane is sampled every INTRO_PACKET_STRIDE packets
    // up to INTRO_LAST_PACKET
    private java.util.List<CdgIntro.Frame> introFrames = new java.util.ArrayList<>();
    /**
     * Packet of the next intro snapshot; it moves 75 packets past each checked one, whether or not
     * that snapshot was kept.
     */
    private int nextIntroPacket = 0;
    private static final int INTRO_PACKET_STRIDE = 75;    // 0.25 s
    private static final int INTRO_LAST_PACKET = 13_500;  // 45 s
    private final int[] clut = new int[16];
    // occupancy histogram per colour index
    private final long[] occupancy = new long[16];
    private final long[][] transitions = new long[16][16];
    private final Stats stats = new Stats();
    private final CdgPalette palette = new CdgPalette();
    /**
     * -1 until the stream declares a full-screen preset or a transparent colour; each later
     * declaration overwrites the last.
     */
    private int presetBg = -1, i28Declared = -1;
    private final int[] tileRow = new int[TH]; // tile rows decoded once per tile
    private long[] events = null;  // screen-change record (VOTE only)
    private int eventCount = 0;
    private int packet = 0;
    private boolean channelFilter = false;

    /**
     * -1 marks CLUT slots no colour-table packet has loaded yet.
     */
    private CdgAnalysis() { java.util.Arrays.fill(clut, -1); }

    public static Result analyse(byte[] raw, Mode mode) { return analyse(raw, mode, false); }

    public static Result analyse(byte[] raw, Mode mode, boolean withEvents) {
        // The channel decision (VOTE only) is made once over the whole file
        // by a header-only scan.
        boolean filter = mode != Mode.ORACLE && scan(raw).channelFilterSafe;
        CdgAnalysis a = new CdgAnalysis();
        a.channelFilter = filter;
        if (withEvents && mode != Mode.ORACLE)
            a.events = new long[Math.max(4096, (raw == null ? 0 : raw.length / 24) * 4)];
        a.replay(raw, mode == Mode.ORACLE ? ORACLE_CAP : Integer.MAX_VALUE, mode);
        long[] ev = a.events == null ? new long[0] : Arrays.copyOf(a.events, a.eventCount);
        return new Result(a.inferRoles(mode), a.stats, a.clut.clone(), ev, a.palette,
                CdgIntro.of(a.introFrames));
    }

    /** Header pass only: channel bits + tile hygiene, no pixel work. */
    public static Stats scan(byte[] raw) {
        CdgAnalysis a = new CdgAnalysis();
        // With a null mode, replay only counts headers and loads the CLUT, without touching
        // pixels.
        a.replay(raw, Integer.MAX_VALUE, null); // null mode: headers only
        a.decideChannelFilter();
        return a.stats;
    }

    // ── replay core ──────────────────────────────────────────────────────────

    private void record(int addr, int oldIdx, int newIdx) {
        if (events == null) return;
        // Doubling keeps the total cost of appends linear; a full-screen preset alone can add
        // 64800 events.
        if (eventCount == events.length) events = Arrays.copyOf(events, events.length * 2);
        events[eventCount++] = packEvent(packet, addr, oldIdx, newIdx);
    }

    /** mode == null → scan only (no occupancy, no pixel writes, no draws). */
    private void replay(byte[] raw, int cap, Mode mode) {
        if (raw == null) return;
        // A packet is 24 bytes; trailing bytes that don't fill one are counted in tailBytes and
        // otherwise ignored.
        int n = raw.length / 24;
        stats.packets = n;
        stats.tailBytes = raw.length % 24;
        int limit = Math.min(n, cap);
        for (int p = 0; p < limit; p++) {
            this.packet = p;
            // Intro capture: every 75th packet up to the cutoff, snapshot the
            // plane as it stood entering that packet, keeping it only if it
            // differs from the last kept snapshot in at least 8 pixels.
            if (mode != null && introFrames != null && p >= nextIntroPacket && p <= INTRO_LAST_PACKET) {
                nextIntroPacket = p + INTRO_PACKET_STRIDE;
                boolean keep = introFrames.isEmpty();
                if (!keep) {
                    byte[] last = introFrames.get(introFrames.size() - 1).plane;
                    int diff = 0;
                    // The count stops at 8, the only threshold that matters, to cut the full-plane
                    // compare short.
                    for (int i = 0; i < idx.length && diff < 8; i++) if (idx[i] != last[i]) diff++;
                    keep = diff >= 8;
                }
                if (keep) introFrames.add(new CdgIntro.Frame(packetMs(p), idx.clone()));
            }
            int base = p * 24;
            // Only subcode mode 9 is CD+G; other packets still advance time and the intro clock.
            if ((raw[base] & 0x3F) != 9) continue; // CD+G subcode mode
            stats.cdgPackets++;
            int ins = raw[base + 1] & 0x3F;
            stats.instructionHist[ins]++;
            int d = base + 4;
            switch (ins) {
                case 1: { // MEMORY_PRESET
                    int colour = raw[d] & 0x0F, repeat = raw[d + 1] & 0x0F;
                    // Only repeat 0 counts; repeated presets of the same clear are ignored, so one
                    // wipe is not replayed twice.
                    if (repeat == 0) { // full-screen declaration: the BACKGROUND, no vote needed
                        presetBg = colour;
                        if (mode != null) { // content scan skips pixel work
                            // record every pixel the wipe changes
                            if (events != null)
                                for (int a = 0; a < idx.length; a++) {
                                    int old = idx[a] & 0x0F;
                                    if (old != colour) record(a, old, colour);
                                }
                            Arrays.fill(idx, (byte) colour);
                        }
                    }
                    break;
                }
                case 6:   // TILE_BLOCK_NORMAL
                case 38: { // TILE_BLOCK_XOR
                    int row = raw[d + 2] & 0x1F, col = raw[d + 3] & 0x3F;
                    // Channel is 4 bits: the 0x30 bits of the first colour byte become bits 2-3
                    // and those of the second byte become bits 0-1.
                    int chan = ((raw[d] & 0x30) >> 2) | ((raw[d + 1] & 0x30) >> 4);
                    stats.channelHist[chan & 0x0F]++;
                    if (chan != 0) stats.hasNonZeroChannel = true;
                    // The channel counters above are updated before this check, so the histograms
                    // cover every channel even when filtering.
                    if (channelFilter && chan != 0) break; // only channel 0 is drawn when filtering
                    boolean bad = false;
                    // Row and column are still counted as out of frame in scan mode; tiles outside
                    // the frame are never drawn, which keeps drawTile inside idx.
                    if (row > 17) { stats.badRowTiles++; bad = true; }
                    if (col > 49) { stats.badColTiles++; bad = true; }
                    if (!bad && mode != null) drawTile(raw, d, row, col, ins == 38);
                    break;
                }
                case 20: // SCROLL_PRESET
                case 24: // SCROLL_COPY
                    stats.scrollPackets++;
                    stats.scrolling = true;
                    if (mode != null) scroll(raw, d, ins == 20);
                    break;
                case 0x1C: // DEFINE_TRANSPARENT_COLOUR: stream-declared colour key
                    stats.i28Packets++;
                    i28Declared = raw[d] & 0x0F;
                    break;
                case 30:   // LOAD_COLOUR_TABLE_LOW
                case 31: { // LOAD_COLOUR_TABLE_HIGH
                    int b = ins == 30 ? 0 : 8;
                    for (int k = 0; k < 8; k++) clut[b + k] = ColorTable.rgb(raw[d + k * 2], raw[d + k * 2 + 1]);
                    // A colour-table load is recorded even in scan mode, and records the CLUT
                    // state as of packet p.
                    palette.record(p, clut);
                    break;
                }
            }
            if (mode == null) continue;
            // occupancy sampling: every 2048th packet (ORACLE) or every 256th (VOTE)
            int stride = mode == Mode.ORACLE ? 2047 : 255;
            // Stride values are masks, so the sample lands on packet 0, then every 2048th (ORACLE)
            // or every 256th (VOTE).
            if ((p & stride) == 0) sampleOccupancy();
        }
    }

    private void drawTile(byte[] raw, int d, int row, int col, boolean xor) {
        int c0 = raw[d] & 0x0F, c1 = raw[d + 1] & 0x0F;
        int x0 = col * TW, y0 = row * TH;
        for (int i = 0; i < TH; i++) tileRow[i] = raw[d + 4 + i] & 0x3F; // decode once, not twice
        for (int i = 0; i < TH; i++) {
            int bits = tileRow[i];
            int addr = (y0 + i) * W + x0;
            // The tile rows are read from the lowest bit upward, so bit 0 is the rightmost of the
            // 6 pixels.
            for (int j = TW - 1; j >= 0; j--) {
                int newIdx = (bits & 0x01) == 0 ? c0 : c1; bits >>= 1;
                int a = addr + j, old = idx[a] & 0x0F;
                // With XOR the colour index is combined with the pixel's current index, so drawing
                // c1 twice undoes it.
                int v = xor ? old ^ newIdx : newIdx;
                // Unchanged pixels add neither a transition nor an event, so the self-diagonal of
                // transitions stays zero.
                if (v != old) {
                    transitions[old][v & 0x0F]++;
                    idx[a] = (byte) v;
                    record(a, old, v & 0x0F);
                }
            }
        }
    }

    /**
     * SCROLL_PRESET/COPY: the screen is rolled by one tile (toroidally).
     * PRESET then fills the uncovered strip with the scroll colour; COPY
     * leaves the wrapped content from the opposite edge.
     */
    private void scroll(byte[] raw, int d, boolean preset) {
        // Same maths as the player's scroll commands; the copy is packet bytes 4-19.
        ScrollCopy.scroll(Arrays.copyOfRange(raw, d, d + 16), idx, preset);
    }

    // sample the central region only, skipping a one-tile border
    private void sampleOccupancy() {
        // Scans rows 12..203 and columns 6..293, so border colours that are rarely visible don't
        // sway the vote.
        for (int y = TH; y < H - TH; y++) {
            int rowBase = y * W;
            for (int x = TW; x < W - TW; x++) occupancy[idx[rowBase + x] & 0x0F]++;
        }
    }

    private int dominantOccupancy() {
        long best = -1; int bestIdx = -1;
        for (int i = 0; i < 16; i++) if (occupancy[i] > best) { best = occupancy[i]; bestIdx = i; }
        // Ties go to the lowest index; when nothing has been sampled the result is -1.
        return best <= 0 ? -1 : bestIdx;
    }

    /** The colour drawn over the most: size of its transition row (excluding self). */
    private int drawSource() {
        long best = -1; int bestIdx = -1;
        for (int i = 0; i < 16; i++) {
            long out = 0;
            for (int j = 0; j < 16; j++) if (j != i) out += transitions[i][j];
            if (out > best) { best = out; bestIdx = i; }
        }
        // Returns -1 when no drawing changed any pixel.
        return best <= 0 ? -1 : bestIdx;
    }

    // ── channel filter safety ────────────────────────────────────────────────

    /**
     * The tile channel comes from the high bits of the two colour bytes.
     * Filtering to channel 0 is safe only when some non-zero channel occurs
     * and no non-zero channel is both substantial (≥ 20% of channel 0) and
     * differs from channel 0 by more than 1%.
     */
    private void decideChannelFilter() {
        int zero = stats.channelHist[0];
        // With no channel-0 traffic the ratios below mean nothing, so filtering is refused.
        if (!stats.hasNonZeroChannel || zero <= 0) { stats.channelFilterSafe = false; return; }
        for (int c = 1; c < 16; c++) {
            int n = stats.channelHist[c];
            if (n <= 0) continue;
            boolean substantial = n * 5 >= zero;                      // ≥ 20% of zero-channel traffic
            // Example: zero=1000 and n=995 give 500 <= 1000, so the channels count as parallel;
            // n=980 gives 2000 > 1000 and fails.
            boolean parallel = Math.abs(n - zero) * 100 <= Math.max(n, zero); // within 1% of channel 0
            if (substantial && !parallel) { stats.channelFilterSafe = false; return; }
        }
        stats.channelFilterSafe = true;
    }

    // ── role inference ───────────────────────────────────────────────────────

    private Roles inferRoles(Mode mode) {
        // A VOTE run leaves the flag from its own non-filtering replay; channel counts are the
        // same, so the result matches scan.
        decideChannelFilter(); // idempotent; keeps stats consistent
        int occ = dominantOccupancy();
        int draw = drawSource();
        int bg, confidence;
        if (mode == Mode.ORACLE) {
            // declared preset colour; occupancy only when there is none
            bg = presetBg >= 0 ? presetBg : occ;
            confidence = 100;
        } else {
            // weighted vote: occupancy 4, preset 2, declared transparent colour 1
            int[] score = new int[16];
            if (occ >= 0) score[occ] += 4;
            if (presetBg >= 0) score[presetBg] += 2;
            if (i28Declared >= 0) score[i28Declared] += 1;
            int best = -1, bestScore = 0, runnerUp = 0;
            for (int i = 0; i < 16; i++) {
                // Strict '>' keeps the lowest index on a tie in score; runner-up tracks the second
                // score so the margin is correct.
                if (score[i] > bestScore) { runnerUp = bestScore; bestScore = score[i]; best = i; }
                else if (score[i] > runnerUp) runnerUp = score[i];
            }
            // ties favour the occupancy vote
            if (best >= 0 && occ >= 0 && score[occ] == bestScore) best = occ;
            bg = best >= 0 ? best : (presetBg >= 0 ? presetBg : occ);
            // The largest margin is 7 (all three votes on one colour), which maps to 100; a 4-to-3
            // split gives 14.
            confidence = best < 0 ? 0 : Math.min(100, (bestScore - runnerUp) * 100 / 7);
        }
        int rankLimit = mode == Mode.ORACLE ? 60 : 256;
        int[][] ranked = rankTransitions(rankLimit); // descending pixel count
        // fill/highlight: the most frequent transition not touching the background
        int fill = -1, high = -1;
        for (int[] t : ranked) {
            // Transitions are strictly ordered by count, so this takes the single heaviest change
            // between two non-background colours.
            if (t[0] != bg && t[1] != bg) { fill = t[0]; high = t[1]; break; }
        }
        // outline: the most frequent colour drawn over the background, other than the fill
        int outline = -1;
        for (int[] t : ranked) {
            if (t[0] == bg && t[1] != fill) { outline = t[1]; break; }
        }
        if (mode == Mode.VOTE && outline >= 0 && bg >= 0 && fill >= 0
                && transitions[bg][outline] < transitions[bg][fill] * 2L / 5L) {
            // too sparse beside the fill's bg transitions to count as an outline
            outline = -1;
        }
        return new Roles(bg, fill, high, outline, confidence, presetBg, occ, draw, i28Declared);
    }

    /** Non-zero draw transitions, top `limit`, as [from,to] pairs (descending by count). */
    private int[][] rankTransitions(int limit) {
        List<int[]> all = new ArrayList<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) if (transitions[i][j] > 0) all.add(new int[]{i, j});
        all.sort((a, b) -> Long.compare(transitions[b[0]][b[1]], transitions[a[0]][a[1]]));
        // ORACLE considers only the 60 strongest transitions, so a rare pair there can leave fill
        // or outline at -1.
        if (all.size() > limit) all = all.subList(0, limit);
        return all.toArray(new int[0][]);
    }
}
