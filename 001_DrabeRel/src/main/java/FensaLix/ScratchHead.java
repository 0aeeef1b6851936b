package FensaLix;

import javax.sound.sampled.AudioFormat;

/**
 * A scratch playhead over a decoded {@link PcmRamSource}, with two motions: a
 * <b>hold</b> that follows the hand, and a <b>throw</b> that decays to a target
 * speed or to a stop. Samples are read at a fractional position through linear
 * interpolation; another thread steers the head via {@link #setHand},
 * {@link #release} and {@link #rampTo} while the audio thread calls {@link #read}.
 *
 * <p>The head owns no transport. Once it reports {@link #hasLanded}, the caller
 * takes over at {@link #landingFrame}, stopping when {@link #decaysToStop}.</p>
 *
 * <p>Block size and the grip, throw, stop and servo times are read once from the
 * system properties {@code qup.deck.scratchBlockFrames}, {@code qup.deck.scratchGripMs},
 * {@code qup.deck.scratchThrowMs}, {@code qup.deck.scratchStopMs} and
 * {@code qup.deck.scratchServoMs}.</p>
 */
public final class ScratchHead {

    /**
     * OFF renders only until the caller stops; HELD follows the hand; THROW decays toward
     * decayTarget.
     */
    public enum Mode { OFF, HELD, THROW }

    /**
     * The throw's decay curve. {@link #LAG} eases the speed exponentially,
     * {@code speed += (target − speed) · coeff} per frame. {@link #SIGMOID}
     * steps an alpha-beta speed model once per millisecond, shaped by
     * {@code rampFactor}.
     */
    public enum Curve { LAG, SIGMOID }

    /** Most frames rendered per {@link #read} call. */
    private static final int BLOCK_FRAMES = intProp("qup.deck.scratchBlockFrames", 256, 32, 4096);

    /** Speed cap (× source rate). */
    private static final double MAX_SPEED = 8.0;
    /** Speed magnitude above which the output gate opens. */
    private static final double SILENT_BELOW = 0.002;
    /** Speed tolerance within which a throw counts as landed. */
    private static final double LANDED_WITHIN = 0.001;

    /** Speed below which a throw to stop counts as fully stopped. */
    private static final double STOPPED_BELOW = 0.02;

    public static int blockFrames() {
        return BLOCK_FRAMES;
    }

    // Time constants (ms) of the LAG speed smoothing: hold, throw and stop.
    private static final double GRIP_MS = dblProp("qup.deck.scratchGripMs", 20.0);
    private static final double PLAY_MS = dblProp("qup.deck.scratchThrowMs", 180.0);
    private static final double STOP_MS = dblProp("qup.deck.scratchStopMs", 300.0);
    // Time (ms) over which a held head's position error against the hand is corrected.
    private static final double SERVO_MS = dblProp("qup.deck.scratchServoMs", 80.0);
    // Time (ms) for the output gate to open or close fully.
    private static final double GATE_MS = 2.0;

    /*
     * Constants of the SIGMOID curve's per-millisecond alpha-beta step.
     */
    private static final double AB_DT = 1.0 / 1000.0;       // 1 ms step
    /**
     * Tiny base gain, scaled by the compressed rampFactor in abStep.
     */
    private static final double AB_BETA0 = 1.9073486328125e-06; // base velocity gain
    /**
     * A sigmoid throw heads toward this small residual speed rather than 0, so landing happens
     * through the STOPPED_BELOW check.
     */
    private static final double AB_FLOOR = 0.01;              // target speed for a sigmoid throw to stop
    private static final double AB_ALPHA = 1.0 / 512.0;         // position gain

    private final PcmRamSource src;
    private final float sampleRate;
    private final int channels;
    private final int frameSize;
    private final boolean bigEndian;

    // Per-frame coefficients, computed once from the sample rate.
    private final double gripCoeff, playCoeff, stopCoeff, gateStep, servoPerFrame;
    // motion state (audio thread)
    private double posF;     // fractional source frame
    /**
     * Positive moves forward, negative backward; 1.0 plays at the source rate.
     */
    private double speedReal;  // signed source frames per output frame
    private double gate;   // 0..1 output gate
    // control state shared between the steering thread and the audio thread (volatile)
    private volatile Mode mode = Mode.OFF;
    private volatile double handVelocity;   // HELD: drag velocity, ratio
    /**
     * Negative disables the servo correction in read.
     */
    private volatile double handPos = -1;   // HELD: hand track position; <0 = velocity-only
    private volatile double decayTarget;    // THROW: settle speed once released
    private volatile boolean decayToStop;   // THROW: brake to a stop
    private volatile boolean landed;    // reached its target speed on decay
    private volatile boolean hitEdge;   // the head hit a track end
    // published for readers on other threads
    private volatile double publishedPos;
    private volatile double publishedSpeed;
    // output frames per millisecond, paces the sigmoid step
    private final double framesPerMs;

    // Time of the last hand update; once older than HAND_STALE_MS the hand velocity is treated as 0.
    private volatile long handAtNanos;
    private static final long HAND_STALE_MS = 120L;

    ScratchHead(PcmRamSource src) {
       this.src = src;
       AudioFormat f = src.format();
       // A missing or zero rate falls back to 44100 so the time constants below stay finite.
       this.sampleRate = f.getSampleRate() > 0 ? f.getSampleRate() : 44100f;
       this.channels = Math.max(1, f.getChannels());
       // At least 2 bytes, matching the 16-bit samples written per channel in read.
       this.frameSize= Math.max(2, f.getFrameSize());
       this.bigEndian= f.isBigEndian();
       this.gripCoeff = oneMinusExp(GRIP_MS);
       this.playCoeff = oneMinusExp(PLAY_MS);
       this.stopCoeff = oneMinusExp(STOP_MS);
       // the gate opens or closes fully in 2 ms
       this.gateStep = 1.0 / Math.max(1.0, 2.0 * this.sampleRate / 1000.0);
       // fraction of the hand position error corrected per frame
       this.servoPerFrame  = 1.0 / Math.max(1.0, (SERVO_MS / 1000.0) * this.sampleRate);
       this.framesPerMs = Math.max(1.0, this.sampleRate / 1000.0);
    }

    /** Per-output-frame blend factor for an exponential with the given time
     *  constant at this sample rate: 1 − e^(−1/τ), τ = ms/1000·rate frames. */
    private double oneMinusExp(double ms) {
        // Floor of 1e-4 s keeps tau positive so a zero or negative property cannot divide by zero.
        double tau = Math.max(1e-4, ms / 1000.0) * sampleRate;
        return 1.0 - Math.exp(-1.0 / tau);
    }

    /**
     * Begin a motion.
     *
     * @param startFrame the start position in source frames (clamped to the buffer)
     * @param startSpeed the speed to start with
     * @param held       {@code true} → follow the hand; {@code false} → throw
     */
    void begin(double startFrame, double startSpeed, boolean held) {
        this.posF = clampPos(startFrame);
        this.speedReal = startSpeed;
        // The gate starts already open or closed so a new motion begins without a 2 ms fade.
        this.gate = Math.abs(startSpeed) > SILENT_BELOW ? 1.0 : 0.0;
        this.landed = false;
        this.hitEdge = false;
        this.handVelocity = 0;
        this.handPos = -1;
        this.publishedPos = this.posF;
        this.publishedSpeed = speedReal;
        this.curve      = Curve.LAG;
        this.abPending  = false;
        // Mode is written last, after the state read alongside it is reset.
        this.mode = held ? Mode.HELD : Mode.THROW;
        this.started = true;
    }

    /**
     * Steer the hand. {@code velocityRatio} is the instantaneous drag speed;
     * {@code positionFrames} is the hand's track position, whose error against
     * the head's position corrects the speed each frame while held. Negative
     * position = velocity-only (no correction).
     */
    public void setHand(double positionFrames, double velocityRatio) {
        handPos  = positionFrames;
        handVelocity    = clampSpeed(velocityRatio);
        handAtNanos   = System.nanoTime();
    }

    /**
     * Release into a throw along the LAG curve. {@code releaseRatio} is the
     * speed to continue from; the speed then decays to {@code target}, or to
     * a stop when {@code decayToStop} is set.
     */
    public void release(double releaseRatio, double target, boolean decayToStop) {
        this.curve    = Curve.LAG;
        this.abPending  = false;
        this.decayTarget = decayToStop ? 0 : target;
        this.decayToStop = decayToStop;
        this.handPos = -1;
        this.handVelocity = 0;
        // Handed over through a volatile field and applied by the audio thread, so speedReal is
        // only ever written on that thread.
        this.pendingReleaseSpeed = clampSpeed(releaseRatio);
        this.mode = Mode.THROW;
    }
    /** Throw start speed handed to the audio thread (applied on its next read). */
    private volatile double pendingReleaseSpeed = Double.NaN;

    /**
     * Throw along the {@link Curve#SIGMOID} curve from {@code startSpeed}
     * ({@code NaN} keeps the current speed) toward {@code target}, or to a stop
     * when {@code decayToStop} is set. {@code rampFactor}, clamped to 0.5..100,
     * shapes the curve.
     */
    public void rampTo(double startSpeed, double target, double rampFactor, boolean decayToStop) {
        this.decayTarget = decayToStop ? 0 : target;
        this.decayToStop = decayToStop;
        this.handPos = -1;
        this.handVelocity = 0;
        this.rampFactor  = Math.max(0.5, Math.min(100.0, rampFactor));
        // NaN keeps the speed the head already has as the sigmoid's starting velocity.
        if (!Double.isNaN(startSpeed)) this.pendingReleaseSpeed = clampSpeed(startSpeed);
        this.landed = false;
        this.curve = Curve.SIGMOID;
        // The audio thread reseeds abX, abV and abTarget on its next read.
        abPending     = true;
        this.mode    = Mode.THROW;
    }

   /** Which decay curve the throw uses. */
    private volatile Curve curve = Curve.LAG;
    /** Shape factor of the sigmoid curve. */
    private volatile double rampFactor = 1.0;
    /** Set when the sigmoid state must be seeded on the next read. */
    private volatile boolean abPending = false;
    // sigmoid step state
    private double abX, abV, abTarget, abAccumFrames;
    /** Set by begin, cleared by cancel. */
    private volatile boolean started;
    /*
     * Advances the sigmoid (alpha-beta) speed state by 1 ms; the caller carries
     * the sub-millisecond remainder in abAccumFrames.
     */
    private void abStep() {
        // factors above 1 are compressed to a tenth of their excess
        double f = rampFactor;
        // Example: a factor of 21 becomes 3; factors at or below 1 pass unchanged.
        if (f > 1.0) f = 1.0 + (f - 1.0) / 10.0;
        final double beta = AB_BETA0 * f;
        final double dx  = abTarget * AB_DT;
        final double v1  = abX + abV * AB_DT;
        final double v2  = abV;
        final double e  = dx - v1;
        abX  = v1 + e * AB_ALPHA;
        abV  = v2 + e * beta / AB_DT;
        // abX holds the tracking error relative to the target travel, so each step subtracts the
        // expected distance.
        abX -= dx;
    }

    /** Stops the head immediately. */
    public void cancel() {
       this.mode = Mode.OFF;
       this.started = false;
       // Marked landed so a caller polling hasLanded lets go of the head.
       this.landed = true;
    }

    /** Stop the head's speed and mark it landed at a stop. */
    void landNow() {
      this.speedReal = 0;
      this.decayToStop = true;
      this.landed = true;
    }

    public Mode mode() { return mode; }
    public boolean isActive() { return started && mode != Mode.OFF; }
    public boolean isHeld() { return mode == Mode.HELD; }
    public boolean hasLanded() { return landed; }
    /** Whether the landed head must then park the transport. */
    public boolean decaysToStop() { return decayToStop; }
    public boolean hitEdge() { return hitEdge; }
    public double positionFrames()  { return publishedPos; }
    public double positionSeconds(){ return publishedPos / sampleRate; }
    public double speed() { return publishedSpeed; }

    /**
     * Render up to {@link #BLOCK_FRAMES} frames of 16-bit PCM into {@code out}
     * and return the number of bytes written.
     *
     * <p>Per frame the speed moves toward the target (the hand velocity plus a
     * position correction when held, the decay target when thrown), the output
     * gate follows whether the speed is audible, and the position advances by
     * the speed. The position is clamped to the buffered frames; reaching an
     * end stops the head and flags {@link #hitEdge}.</p>
     */
    int read(byte[] out, int bytesRequested) {
       // Example: 4096 bytes of stereo 16-bit is 1024 frames, capped to BLOCK_FRAMES.
       final int frames = Math.min(BLOCK_FRAMES, bytesRequested / frameSize);
       if (frames <= 0) return 0;
       final double pend = pendingReleaseSpeed;
       if (!Double.isNaN(pend)) { speedReal = pend; pendingReleaseSpeed = Double.NaN; }
       final boolean sigmoid = curve == Curve.SIGMOID;
       if (abPending) {                   // seed the sigmoid state from the carried speed
         abV = speedReal; abX = 0; abAccumFrames = 0;
         // When stopping, the target keeps the sign of the current speed, so the head decays
         // without reversing.
         abTarget = decayToStop ? Math.copySign(AB_FLOOR, speedReal != 0 ? speedReal : 1) : decayTarget;
         abPending = false;
       }
       boolean held = (mode == Mode.HELD);
       // LAG coefficient for the current mode
       double coeffBase  = held ? gripCoeff : (decayToStop ? stopCoeff : playCoeff);
       double target = decayTarget;
       // ignore the hand velocity once the hand feed is stale
       boolean handStale = (System.nanoTime() - handAtNanos) / 1_000_000 > HAND_STALE_MS;
       final double hv  = handStale ? 0 : handVelocity;
       final double hp = handPos;
       // Two frames short of the end so sampleAt(i0 + 1) stays within the filled data; it can go
       // negative on a nearly empty buffer.
       final long limit = src.filledFrames() - 2;
       int o = 0;
       for (int i = 0; i < frames; i++) {
         // 1. The intended movement: the hand, else the decay target.
         double vTarget  = held ? hv : target;
         // While held, the servo pulls the head toward the hand's position in proportion to the
         // distance.
         if (held && hp >= 0) vTarget += (hp - posF) * servoPerFrame;
         vTarget  = clampSpeed(vTarget);
         if (sigmoid) {
              // step the per-millisecond model, carrying the sub-ms remainder
              abAccumFrames += 1.0;
              // At 44100 Hz, 44.1 frames per step, so the model advances 1 ms per 44.1 output
              // frames regardless of block size.
              while (abAccumFrames >= framesPerMs) {
                abAccumFrames -= framesPerMs;
                abStep();
              }
              speedReal = clampSpeed(abV);
         } else {
           // 2. Ease the speed toward the target.
           speedReal += (vTarget - speedReal) * (coeffBase);
         }

        // 3. Gate the output on whether the current speed is audible, by gateStep per frame.
        double wantGate  = Math.abs(speedReal) > SILENT_BELOW ? 1.0 : 0.0;
        double d = wantGate - gate;
        // The change is limited to gateStep per frame, a linear 2 ms fade that avoids clicks when
        // the speed crosses the audible threshold.
        gate  += (d > gateStep) ? gateStep : (d < -gateStep) ? -gateStep : d;

        // 4. Sample at the fractional playhead.
        long i0 = (long) Math.floor(posF);
        double frac = posF - i0;

       for (int c = 0; c < channels; c++) {
        double s0 = src.sampleAt(i0,     c), s1 = src.sampleAt(i0+1, c);
        // Linear interpolation between neighbouring frames: frac 0.25 takes three quarters of s0
        // plus one quarter of s1.
        int v = (int) Math.round((s0 + (s1 - s0) * frac) * gate);
        if (v > 32767) v = 32767;
        if (v < -32768) v = -32768;
        int p = o + c * 2;
        if (bigEndian) { out[p] = (byte) ((v >> 8) & 0xff); out[p+1] = (byte) (v & 0xff); }
        else     { out[p] = (byte) (v & 0xff); out[p+1] = (byte) ((v >> 8) & 0xff); }
       }
        o += frameSize;

        // 5. Advance the playhead by the speed; clamp at the ends.
        posF += speedReal;
        if (posF < 0) { posF = 0; speedReal = 0; hitEdge = true; }
        else if (posF > limit) { posF = Math.max(0, limit); speedReal = 0; hitEdge = true;
                // Running off the end during a forward throw counts as landed, so the caller takes
                // over at the last frame.
                if (mode == Mode.THROW && decayTarget > 0) landed = true; }
       }

       publishedPos   = posF;
       publishedSpeed = speedReal;
       // Landing is checked once per block, so it can trail the exact crossing by up to
       // BLOCK_FRAMES frames.
       if (mode == Mode.THROW) {
        double want = decayToStop ? 0 : decayTarget;
        if (decayToStop && Math.abs(speedReal) < STOPPED_BELOW) { speedReal = 0; landed = true; }
        else if (Math.abs(speedReal - want) < landedWithin(sigmoid, want)) { speedReal = want; landed = true; }
       }
       return o;
    }

    /** Speed tolerance within which a throw counts as landed; on the sigmoid
     *  curve it also scales with the target speed. */
    private static double landedWithin(boolean sigmoid, double want) {
        if (!sigmoid) return LANDED_WITHIN;
        // Example: a target of 3.0 gives a tolerance of 0.003; below a target of 1.0 it stays
        // 0.001.
        return Math.max(LANDED_WITHIN, Math.abs(want) * 0.001);
    }
    /** Where a landed head ends — the frame the caller takes over the playhead at. */
    long landingFrame() { return Math.round(publishedPos); }

    private double clampPos(double f) {
       // The same end limit as read, floored at 0 for buffers under two frames.
       long limit = Math.max(0, src.filledFrames() - 2);
       return Math.max(0, Math.min(limit, f));
    }

    /** Clamp a speed to ±{@link #MAX_SPEED}; NaN becomes 0. */
    private static double clampSpeed(double s) {
       if (Double.isNaN(s)) return 0;
       return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, s));
    }

    // ---- system properties (read once when the class loads) ----
    private static double dblProp(String key, double dflt) {
         try {
           String p = System.getProperty(key);
           if (p == null || p.trim().isEmpty()) return dflt;
           return Double.parseDouble(p.trim());
         } catch (NumberFormatException e) { return dflt; }
       }
       private static int intProp(String key, int dflt, int lo, int hi) {
         try {
           String p = System.getProperty(key);
           if (p == null || p.trim().isEmpty()) return dflt;
           // Out-of-range values are clamped to lo..hi; unparsable values fall back to the
           // default.
           return Math.max(lo, Math.min(hi, Integer.parseInt(p.trim())));
         } catch (NumberFormatException e) { return dflt; }
       }
}
