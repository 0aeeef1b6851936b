package DrabeRel.Audio;

import DrabeRel.Database.TrackAnalysisDatabase;

/**
 * One place to read and write a track's beat grid, with one writer per fact: a karaoke library
 * track (a mediadb row) keeps its BPM and grid in mediadb ({@link BpmStore}); any other file
 * keeps them in the TRACK_ANALYSIS sidecar ({@link TrackAnalysisDatabase}). URLs have no file
 * identity and are never stored. Trim points and level profiles always live in the sidecar.
 */
public final class TrackAnalysis {

    public enum Source { NONE, SIDECAR, MEDIADB }

    /** A track's grid: bpm 0 and gridOffset -1 when unknown. */
    public static final class Result {
        public final double bpm;
        public final double gridOffset;
        public final Source source;
        public final boolean manual;

        Result(double bpm, double gridOffset, Source source, boolean manual) {
            this.bpm = bpm;
            this.gridOffset = gridOffset;
            this.source = source;
            this.manual = manual;
        }

        /** A tempo and a beat phase are both known. */
        public boolean hasGrid() { return bpm > 0 && gridOffset >= 0; }
    }

    /**
     * hasGrid() is false for this, with source NONE.
     */
    private static final Result NONE = new Result(0, TrackAnalysisDatabase.NO_GRID, Source.NONE, false);

    private TrackAnalysis() {}

    public static Result forPath(String path) {
        // A path with no key is never looked up.
        if (TrackAnalysisDatabase.key(path) == null) return NONE;
        // A mediadb row wins: its tracks never read a grid from the sidecar, even when mediadb has
        // none.
        if (BpmStore.hashByPath(path) != null) {
            double[] a = BpmStore.analysisByPath(path);
            // a[0] bpm, a[1] offset, a[2] non-zero when manual; a row with only one of bpm and
            // offset known is kept, with hasGrid() false.
            if (a != null && (a[0] > 0 || a[1] >= 0)) return new Result(a[0], a[1], Source.MEDIADB, a[2] != 0);
            return NONE;
        }
        double[] a = TrackAnalysisDatabase.get().analysis(path);
        if (a == null) return NONE;
        return new Result(a[0], a[1], Source.SIDECAR, a[2] != 0);
    }

    /** Stores an analysed grid; a hand-set BPM is kept, the offset is always updated. */
    public static boolean storeAuto(String path, double bpm, double offset) {
        if (TrackAnalysisDatabase.key(path) == null) return false;
        String hash = BpmStore.hashByPath(path);
        // Writes go to the same store forPath() reads from.
        if (hash != null) return BpmStore.setGridAuto(hash, bpm, offset);
        return TrackAnalysisDatabase.get().setGridAuto(path, bpm, offset);
    }

    /** Stores a hand-set BPM that later analysis leaves alone. */
    public static boolean storeManual(String path, double bpm) {
        if (TrackAnalysisDatabase.key(path) == null || bpm <= 0) return false;
        String hash = BpmStore.hashByPath(path);
        if (hash != null) {
            BpmStore.setBpmManual(hash, bpm);
            // Returns whether mediadb now marks the BPM manual.
            return BpmStore.isManual(hash);
        }
        return TrackAnalysisDatabase.get().setBpmManual(path, bpm);
    }

    /** The track's BPM, 0 when unknown. */
    public static double bpmFor(String path) {
        return forPath(path).bpm;
    }

    public static SilenceTrim.Trim trimFor(String path) {
        // Trim comes from the sidecar row (indices 3 and 4) for every track, mediadb ones
        // included.
        double[] a = TrackAnalysisDatabase.get().analysis(path);
        if (a == null) return SilenceTrim.NONE;
        return SilenceTrim.of(a[3], a[4]);
    }

    public static SilenceTrim.Profile profileFor(String path) {
        return SilenceTrim.profileOf(TrackAnalysisDatabase.get().levelProfile(path));
    }
}
