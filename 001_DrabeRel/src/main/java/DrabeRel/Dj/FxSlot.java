package DrabeRel.Dj;

import FensaLix.PcmInsert;

import java.io.File;

/**
 * One effect slot: a {@link DeckFx} host plus a type and a position.
 */
public final class FxSlot implements PcmInsert {

    /** What is loaded into this slot. */
    public enum Type {
        /**
         * NONE has no script, so setType treats it as a successful load that leaves the slot
         * bypassed.
         */
        NONE("--", null, false),
        FILTER("Filter", "dj_filter.jsfx", true),
        ECHO("Echo", "dj_echo.jsfx", false),
        REVERB("Reverb", "dj_reverb.jsfx", false),
        ROLL("Roll", "dj_roll.jsfx", false),
        GATER("Gater", "dj_gater.jsfx", false),
        FLANGER("Flanger", "dj_flanger.jsfx", true),
        PHASER("Phaser", "dj_phaser.jsfx", true);

        public final String label;
        public final String script;
        /** True if the position is bipolar. */
        public final boolean bipolar;

        Type(String label, String script, boolean bipolar) {
            this.label = label;
            this.script = script;
            this.bipolar = bipolar;
        }

        /** Looks a type up by its label; an unknown label gives NONE. */
        public static Type fromLabel(String s) {
            for (Type t : values()) if (t.label.equals(s)) return t;
            return NONE;
        }
    }

    private final DeckFx host;
    private volatile Type type = Type.NONE;
    private volatile float position = 0f; // -1..1
    private volatile boolean loadFailed = false;

    public FxSlot(Deck.Id deckId, float sampleRate) {
        // A sample rate of zero or below falls back to 44100 Hz so the host never runs at a
        // nonpositive rate.
        this.host = new DeckFx(deckId, sampleRate > 0 ? sampleRate : 44100f);
    }

    /**
     * Load an effect. {@link Type#NONE} loads nothing and leaves the slot
     * bypassed.
     *
     * @return {@code false} if the script file is missing or did not load
     */
    public boolean setType(Type t) {
        // A null type is stored as NONE, so type() never returns null.
        this.type = t == null ? Type.NONE : t;
        if (type == Type.NONE || type.script == null) {
            loadFailed = false;
            return true;
        }
        File f = jsfxFile(type.script);
        // The file check runs first; a missing script never reaches the host and counts as a
        // failed load.
        boolean ok = f.isFile() && host.load(f);
        loadFailed = !ok;
        if (!ok) {
            // A slot that failed to load stays silent; say so rather than
            // let it pass for a quiet effect.
            System.err.println("[FxSlot] could not load " + f + " -- slot stays silent");
        } else {
            // Positions and tempo set before this load were only stored, so they are pushed to the
            // newly loaded script here.
            host.setSlider(1, position); // carry the current position across the swap
            host.setSlider(2, bpm); // and the tempo
            // A length of 0 asks for none, so the script keeps its own default roll length.
            if (rollBeats > 0) host.setSlider(3, rollBeats); // and the roll length
        }
        return ok;
    }

    public Type type() {
        return type;
    }

    /**
     * True if the current type was asked for and did not load -- the build
     * failed or the asset is missing. Reported separately from "no effect",
     * because those are not the same thing to the person watching.
     */
    public boolean loadFailed() {
        return loadFailed;
    }

    /**
     * Clamped to -1..1; 0 disengages the slot.
     */
    public void setPosition(float pos) {
        // For example, 1.7 becomes 1 and -3 becomes -1.
        float p = Math.max(-1f, Math.min(1f, pos));
        this.position = p;
        host.setSlider(1, p);
    }

    public float position() {
        return position;
    }

    /**
     * Forwards the live tempo to slider 2. Values that are not positive are
     * ignored; the value is rounded to 0.01 BPM and only sent when it changes.
     */
    public void setBpm(double liveBpm) {
        // Written as a negated test so that NaN is rejected along with zero and negative values.
        if (!(liveBpm > 0.0)) return;
        // Rounds to two decimals, for example 127.996 becomes 128.0, so small tempo jitter does
        // not resend the slider.
        double rounded = Math.round(liveBpm * 100.0) / 100.0;
        if (Math.abs(rounded - bpm) < 0.005) return;
        this.bpm = rounded;
        host.setSlider(2, bpm);
    }

    /**
     * Roll length in beats, sent to slider 3. Values that are not positive
     * become 0; an unchanged value is not resent.
     */
    public void setRollBeats(double beats) {
        double b = beats > 0 ? beats : 0.0;
        // An unchanged length is not resent, which also keeps repeated 0 values from reaching the
        // host.
        if (Math.abs(b - rollBeats) < 1e-9) return;
        this.rollBeats = b;
        host.setSlider(3, b);
    }

    public double rollBeats() {
        return rollBeats;
    }

    private volatile double rollBeats = 0.0;

    public double bpm() {
        return bpm;
    }

    private volatile double bpm = 120.0;

    /** True when this slot should be audible at all. */
    public boolean isEngaged() {
        // A slot whose load failed reads as disengaged even with a nonzero position, so it is
        // never processed.
        return position != 0f && type != Type.NONE && !loadFailed;
    }

    /**
     * Bypassed when the slot is not engaged or the host itself is bypassed.
     */
    @Override
    public boolean isBypassed() {
        return !isEngaged() || host.isBypassed();
    }

    @Override
    public byte[] process(byte[] pcm, int offset, int length) {
        // Returns the same input array untouched when bypassed; callers get the dry buffer itself.
        if (isBypassed()) return pcm;
        return host.process(pcm, offset, length);
    }

    public void close() {
        host.close();
    }

    /** Resolves a script under the directory named by qup.jsfxDir (default "jsfx"). */
    static File jsfxFile(String name) {
        // The property is read on every call, so changing it affects the next load.
        return new File(new File(System.getProperty("qup.jsfxDir", "jsfx")), name);
    }
}
