/*
 * Runs randomized sequences of queue events against the real rotation, playlist and enqueue
 * engines and a reference model at the same time, and records every mismatch. Each event draws its
 * singer or entry from the harness's own singer list or from the real playlist, then applies the
 * same change to both sides. A map from real entry hashes to model ids lets later removals and
 * bribes be mirrored. After each event, afterEvent compares the two queues by signature string,
 * per-singer counters and rounds. A single seeded Random makes every choice, and the first
 * recorded failure stops further events without throwing.
 */
package DrabeRel.Simulation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Playlist.BribeTableEntry;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Drives the real {@link RotationEngine} + {@link PlaylistEngine} +
 * {@link EnqueueEngine} with randomized event sequences in lockstep with the
 * {@link ReferenceRotation} oracle, asserting after every event that:
 * <ul>
 *   <li>the structural invariants of the real queue hold
 *       ({@link RotationInvariants#check});</li>
 *   <li>the real queue signature equals the oracle's signature;</li>
 *   <li>per-singer counters (sung / in-queue / entered) match the oracle;</li>
 *   <li>the current and max rotation rounds match the oracle;</li>
 *   <li>the current rotation round never goes backwards.</li>
 * </ul>
 *
 * <p>Fairness of the entry about to play is checked before every play. The
 * harness calls {@link PlaylistEngine#dequeueTopSong()} directly.
 */
public class RotationHarness {

    /** Exact seed for replaying a failed run. */
    public final long seed;
    /**
     * Every choice the harness makes is drawn from this one generator, so replaying a seed repeats
     * the event sequence only if the draws happen in the same order.
     */
    private final Random rng;

    /**
     * These are not final because reloadEnginesFromDisk replaces all three with engines that load
     * their state from disk.
     */
    public RotationEngine re;
    public PlaylistEngine pe;
    public EnqueueEngine ee;
    public final ReferenceRotation oracle = new ReferenceRotation();

    /** Human-readable event trace — printed on failure for replay. */
    public final List<String> eventLog = new ArrayList<>();
    /**
     * Once this list is non-empty, runRandomNight stops before the next event and returns false.
     */
    public final List<String> failures = new ArrayList<>();
    /** Exempt plays and accepted bribes observed during the run. */
    public final List<String> exemptions = new ArrayList<>();

    /** entryHash (real engine) -> oracle entry id. */
    private final Map<String, String> realToOracle = new HashMap<>();

    /**
     * Enqueue, standby and filler events share this counter, so model ids, song hashes and file
     * names built from it never collide between those kinds.
     */
    private int idCounter = 0;
    /**
     * This counter only grows, so a removed singer's name and hash are never handed to a later new
     * singer.
     */
    private int singerCounter = 0;
    /** singerHashes of singers currently in rotation (active, not removed). */
    private final List<String> activeSingers = new ArrayList<>();
    /** singerHash -> name for active singers. */
    private final Map<String, String> hashToName = new HashMap<>();
    /**
     * The rotation round seen at the end of the previous afterEvent, used to detect a round that
     * moves backwards.
     */
    private int lastObservedRound = 1;

    public RotationHarness(long seed) {
        this.seed = seed;
        this.rng = new Random(seed);
        re = new RotationEngine(false, null);
        pe = new PlaylistEngine();
        // The two engines are registered with each other before the enqueue engine is built on top
        // of them, and reloadEnginesFromDisk repeats the same order.
        pe.registerRotationEngine(re);
        re.registerPlaylistEngine(pe);
        ee = new EnqueueEngine(re, pe, null);
    }

    /**
     * Pin the config knobs that affect placement/fairness determinism.
     * Wait-time limits and timed locks are disabled.
     */
    public static void configureDeterministic(int newSingerFactor, int maxRepeat) {
        // These are static settings, so they apply to every engine and harness in the process
        // until something changes them again.
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = newSingerFactor;
        KaraokeConfigPane.MAX_SINGER_REPEAT = maxRepeat;
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true;
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 0;
        KaraokeConfigPane.DYN_LOCK_MIN_QUEUED = 0;
        KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 0;
        KaraokeConfigPane.RELATIVE_LOCK = 0;
        KaraokeConfigPane.NEVER_CLOSES = true;
        KaraokeConfigPane.START_PLAYLIST_FIRST_ENQUEUE = false;
    }

    /** Run {@code events} random events, asserting after each. Returns true if all invariants held. */
    public boolean runRandomNight(int events) {
        for (int i = 0; i < events; i++) {
            // The check runs at the top of the loop, so the event that caused the first failure is
            // the last one run and the last one in the printed log tail.
            if (!failures.isEmpty()) {
                break;
            }
            // The 0..99 draw splits into these shares: enqueue 34 (a tenth of those by the KJ)
            // plus 4 more at 96..99, play 28, remove entry 8, KJ move 6, bribe 6, standby 4,
            // filler 4, remove singer 3, name change 3.
            int r = rng.nextInt(100);
            if (r < 34) eventEnqueue(rng.nextInt(10) == 0); // singer enqueue, occasionally by the KJ
            else if (r < 62) eventPlay();             // dequeueTopSong
            else if (r < 70) eventRemoveEntry();      // remove one queued entry
            else if (r < 76) eventKjMove();           // KJ override move
            else if (r < 82) eventBribe();            // bribe move
            else if (r < 86) eventStandby();          // standby entry
            else if (r < 90) eventFiller();           // filler song
            else if (r < 93) eventRemoveSinger();     // remove singer from rotation
            else if (r < 96) eventNameChange();       // name change
            else eventEnqueue(false);                 // singer enqueue
            // This runs even when the event returned early without changing anything, so unchanged
            // state is re-verified too.
            afterEvent();
        }
        return failures.isEmpty();
    }

    // ------------------------------------------------------------------
    // Assertions (run after every event)
    // ------------------------------------------------------------------

    public void afterEvent() {
        // structural invariants (real side)
        for (String v : RotationInvariants.check(pe, re)) {
            // Each violation is recorded on its own, and the later comparisons still run, so one
            // event can add several failures.
            fail(v);
        }

        // real queue == oracle queue, structurally
        String realSig = realSignature();
        // The oracle's signature must use the same format as realSignature for this string
        // comparison to be meaningful.
        String oracleSig = oracle.signature();
        if (!realSig.equals(oracleSig)) {
            fail("DIFF: real queue diverged from reference oracle\n"
                    + "  real:   " + realSig + "\n"
                    + "  oracle: " + oracleSig);
        }

        // per-singer counters + rounds
        for (ReferenceRotation.Singer os : oracle.singers) {
            // The oracle's singers are looked up in the real engine by hash; a null result means
            // the real rotation has lost a singer the oracle still holds.
            RotationEntry rs = re.getRotationEntry(os.hash);
            if (rs == null) {
                fail("DIFF: singer " + os.name + " missing from real rotation");
                continue;
            }
            if (rs.numberOfSongsSung() != os.sung
                    || rs.numberOfSongsInQueue() != os.inQueue
                    || rs.numberOfSongsEntered() != os.entered) {
                fail("DIFF: counters for " + os.name + " real(sung=" + rs.numberOfSongsSung()
                        + ",inQ=" + rs.numberOfSongsInQueue() + ",ent=" + rs.numberOfSongsEntered()
                        + ") oracle(sung=" + os.sung + ",inQ=" + os.inQueue + ",ent=" + os.entered + ")");
            }
        }
        if (re.getCurrentRotationRound() != oracle.currentRound) {
            fail("DIFF: currentRound real=" + re.getCurrentRotationRound() + " oracle=" + oracle.currentRound);
        }
        if (re.getMaxRotationRound() != oracle.maxRound) {
            fail("DIFF: maxRound real=" + re.getMaxRotationRound() + " oracle=" + oracle.maxRound);
        }
        // This compares against the round saved by the previous call, so a decrease fails even
        // when the real and oracle rounds agree.
        if (re.getCurrentRotationRound() < lastObservedRound) {
            fail("ROUND REGRESSION: currentRotationRound went " + lastObservedRound
                    + " -> " + re.getCurrentRotationRound());
        }
        lastObservedRound = re.getCurrentRotationRound();
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    // ---------------- enqueue ----------------

    public void eventEnqueue(boolean kjEnqueue) {
        String name;
        String hash;
        // Because of short-circuiting, nextInt is only drawn when singers exist; a new singer is
        // chosen when none are active, otherwise with a 30% chance.
        if (activeSingers.isEmpty() || rng.nextInt(100) < 30) {
            // new singer
            singerCounter++;
            name = "Singer" + singerCounter;
            hash = "hash-" + singerCounter;
            activeSingers.add(hash);
            hashToName.put(hash, name);
        } else {
            hash = activeSingers.get(rng.nextInt(activeSingers.size()));
            name = hashToName.get(hash);
        }

        // Pre-increment makes the first id "e1", and the same number labels the song's title, file
        // and hash.
        String oid = "e" + (++idCounter);
        log("ENQUEUE " + name + (kjEnqueue ? " (KJ)" : "") + " -> " + oid);

        // snapshot pre-enqueue hash order for reorder check
        List<String> before = entryHashes();

        // oracle
        ReferenceRotation.Placement p = oracle.enqueue(name, hash, oid, kjEnqueue);

        // real
        SingerDatabaseEntry sdbe = new SingerDatabaseEntry(name);
        // The hash is set explicitly so that the real engine and the oracle identify the singer by
        // the same key.
        sdbe.singerHash = hash;
        Song song = new Song();
        song.setSongTitle("Song " + idCounter);
        song.setArtistName("Artist");
        song.setSongFilename("t" + idCounter + ".mp3");
        song.setSongPath("/t");
        song.setSongHash("sh-" + idCounter);
        song.setSongLength(240);
        Msg msg = ee.enqueueSingerSong(sdbe, song, null, 0, 0,
                kjEnqueue ? "KJ" : "WEB");

        boolean realAccepted = msg.status;
        // Equality signals disagreement: for example, real accepted (true) while the oracle
        // rejected (p.rejected true).
        if (realAccepted == p.rejected) {
            fail("DIFF: enqueue accept/reject mismatch for " + name
                    + " real=" + (realAccepted ? "accepted" : "rejected")
                    + " oracle=" + (p.rejected ? "rejected" : "accepted")
                    + " msg=" + msg.message);
            // The harness returns without recording a mapping for the entry on either side.
            return;
        }
        if (!realAccepted) {
            return; // both rejected — no state change
        }

        // A success message carries the new entry's hash after the [PLEHASH]= tag.
        String pleHash = parsePleHash(msg.message);
        if (pleHash == null) {
            fail("ENQUEUE: no PLEHASH in success message: " + msg.message);
            return;
        }
        // Later remove and bribe events use this mapping to find the matching oracle entry.
        realToOracle.put(pleHash, oid);

        // reorder check: existing entries keep their relative order
        String reorder = RotationInvariants.checkSubsequence(before, entryHashes());
        // The before and after snapshots are compared so that inserting the new entry must not
        // lose or shuffle any existing one.
        if (reorder != null) {
            fail(reorder);
        }
        // placement check: real entry landed at the oracle-predicted index/target
        int realIdx = indexOfEntry(pleHash);
        PlaylistEntry realPle = pe.getPlaylistEntryFromHash(pleHash);
        // realIdx counts played entries too, because indexOfEntry scans the whole playlist; it is
        // -1 if the entry is absent.
        if (realIdx != p.index || realPle.targetRotation != p.target) {
            fail("DIFF: placement of " + name + " real(idx=" + realIdx + ",R" + realPle.targetRotation
                    + ") oracle(idx=" + p.index + ",R" + p.target + ")");
        }
    }

    // ---------------- play ----------------

    public void eventPlay() {
        // With an empty playlist nothing can play, so both sides are left untouched.
        if (pe.getPlaylistSize() == 0) {
            return;
        }
        // fairness check before the play mutates state
        String fair = RotationInvariants.checkFairPlay(pe);
        if (fair != null) {
            // checkFairPlay returns an EXEMPT string when the next entry is override, locked,
            // standby or filler; such plays are logged as exemptions, not failures.
            if (fair.startsWith("EXEMPT")) {
                exemptions.add(fair);
            } else {
                fail(fair);
            }
        }
        // The next entry is read before dequeueing only so the log line can name who plays.
        PlaylistEntry next = firstUnplayed();
        log("PLAY " + (next != null ? next.karaokeSingerName + " R" + next.targetRotation : "?"));
        // Neither call names an entry, so both sides must agree on which entry is on top; the
        // signature check in afterEvent reports it if they do not.
        pe.dequeueTopSong();
        oracle.play();
    }

    // ---------------- remove entry ----------------

    public void eventRemoveEntry() {
        List<PlaylistEntry> unplayed = unplayedEntries();
        if (unplayed.isEmpty()) {
            return;
        }
        PlaylistEntry pick = unplayed.get(rng.nextInt(unplayed.size()));
        log("REMOVE " + pick.karaokeSingerName + " (" + pick.entryHash.substring(0, 6) + ")");
        pe.removeQueuedSong(pick.entryHash);
        // An entry with no recorded model id is removed from the real engine only.
        String oid = realToOracle.get(pick.entryHash);
        if (oid != null) {
            oracle.remove(oid);
        }
    }

    // ---------------- KJ move ----------------

    public void eventKjMove() {
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        List<Integer> unplayedIdx = new ArrayList<>();
        // Positions are indices into the full playlist, played entries included, and both sides
        // receive those same indices.
        for (int i = 0; i < pl.size(); i++) {
            if (!pl.get(i).played) {
                unplayedIdx.add(i);
            }
        }
        if (unplayedIdx.size() < 2) {
            return;
        }
        int from = unplayedIdx.get(rng.nextInt(unplayedIdx.size()));
        int to = unplayedIdx.get(rng.nextInt(unplayedIdx.size()));
        // The two positions are drawn independently, so with n unplayed entries they coincide with
        // probability 1/n, and those draws are skipped.
        if (from == to) {
            return;
        }
        log("KJMOVE " + from + " -> " + to);
        pe.overridePlaylistEntryQueueLocation(from, to);
        oracle.kjMove(from, to);
    }

    // ---------------- bribe ----------------

    public void eventBribe() {
        List<PlaylistEntry> unplayed = unplayedEntries();
        if (unplayed.size() < 2) {
            return;
        }
        // ei falls in 1..n-1 and si in 0..ei-1, so the skipped entry always sits above the briber.
        // For example, with n=4 and ei=2, si is 0 or 1.
        int ei = 1 + rng.nextInt(unplayed.size() - 1);
        int si = rng.nextInt(ei);
        PlaylistEntry entry = unplayed.get(ei);
        PlaylistEntry skip = unplayed.get(si);
        log("BRIBE " + entry.karaokeSingerName + " over " + skip.karaokeSingerName);

        // A 500-cent quote is used when there is no cost table or no row for the skipped entry.
        int quoted = 500;
        ArrayList<BribeTableEntry> table = pe.getBribeCostTable(entry.entryHash);
        boolean tableSaysAvailable = false;
        if (table != null) {
            Iterator<BribeTableEntry> iterator = table.iterator();
            while (iterator.hasNext()) {
                BribeTableEntry b = iterator.next();
                if (b.entryHash.equals(skip.entryHash)) {
                    quoted = b.costToSkipCents;
                    tableSaysAvailable = b.available;
                    break;
                }
            }
        }

        Msg m = pe.applyBribeMove(entry.entryHash, skip.entryHash, quoted);
        // An entry without a mapping passes null to the oracle.
        boolean oracleOk = oracle.bribeMove(realToOracle.get(entry.entryHash),
                realToOracle.get(skip.entryHash), quoted);

        // cost-table/enforcement consistency check
        if (table != null && tableSaysAvailable != m.status) {
            fail("TABLE/ENFORCEMENT DISAGREE: cost table said available=" + tableSaysAvailable
                    + " but applyBribeMove returned " + m.status + " (" + m.message + ")");
        }
        if (m.status != oracleOk) {
            fail("DIFF: bribe accept mismatch real=" + m.status + " oracle=" + oracleOk + " (" + m.message + ")");
        }
        if (m.status) {
            // An accepted bribe is recorded as an exemption because it lets an entry jump ahead of
            // others.
            exemptions.add("BRIBE: " + entry.karaokeSingerName + " jumped to above " + skip.karaokeSingerName);
        }
    }

    // ---------------- standby ----------------

    public void eventStandby() {
        String name;
        String hash;
        // Unlike enqueue, an existing singer is picked with a 50% chance; a new singer is created
        // otherwise, or whenever none are active.
        if (!activeSingers.isEmpty() && rng.nextInt(100) >= 50) {
            hash = activeSingers.get(rng.nextInt(activeSingers.size()));
            name = hashToName.get(hash);
        } else {
            singerCounter++;
            name = "Singer" + singerCounter;
            hash = "hash-" + singerCounter;
            activeSingers.add(hash);
            hashToName.put(hash, name);
        }
        String oid = "e" + (++idCounter);
        log("STANDBY " + name + " -> " + oid);

        // real: register the standby singer, then build a standby entry from its
        // rotation state and insert it at the computed insert point
        RotationEntry rotEntry = re.addStandbySingerToRotation(name, hash);
        Song song = new Song();
        song.setSongTitle("Standby " + idCounter);
        song.setArtistName("Artist");
        song.setSongFilename("s" + idCounter + ".mp3");
        song.setSongPath("/t");
        song.setSongHash("ssh-" + idCounter);
        song.setSongLength(240);
        PlaylistEntry ple = new PlaylistEntry(name, hash, null, song);
        ple.isStandbyEntry = true;
        ple.type = "STANDBY";
        // The target round, repeat value and rotation index are copied from the singer's rotation
        // entry, so they must be set before the insert point is computed from this entry.
        ple.targetRotation = rotEntry.rotationCurrentEntered;
        ple.originalRotation = ple.targetRotation;
        ple.singerRepeatValue = rotEntry.numberOfSongsEntered;
        ple.targetRotationIndex = rotEntry.rotationCurrentIndex;
        // The insert point is computed from the entry's fields, and the engine then inserts it at
        // that index directly, bypassing the enqueue engine.
        int idx = pe.getPlaylistInsertPoint(ple);
        pe.addEntryToPlaylist(idx, ple);

        realToOracle.put(ple.entryHash, oid);
        oracle.enqueueStandby(name, hash, oid);
    }

    // ---------------- filler ----------------

    public void eventFiller() {
        log("FILLER");
        // The pre-increment keeps this filler's number in step with the "f" id built below.
        FillerEntry fe = new FillerEntry("C:/nonexistent/filler-" + (++idCounter) + ".mp3", FillerEntry.Type.FILE);
        pe.enqueueFillerSong(fe);
        // last entry is the filler
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        // The filler's hash is read back from the playlist tail rather than returned by the
        // enqueue call.
        String realHash = pl.get(pl.size() - 1).entryHash;
        // The "f" prefix is what lets reloadEnginesFromDisk pick out filler ids.
        String oid = "f" + idCounter;
        realToOracle.put(realHash, oid);
        oracle.enqueueFiller(oid);
    }

    // ---------------- remove singer ----------------

    public void eventRemoveSinger() {
        if (activeSingers.isEmpty()) {
            return;
        }
        String hash = activeSingers.get(rng.nextInt(activeSingers.size()));
        log("REMOVESINGER " + hashToName.get(hash));
        // The singer's entries are cleared from the playlist before the singer leaves the
        // rotation, and the oracle then mirrors both steps in one call.
        pe.removeAllEntryForSinger(hash);
        re.removeSingerFromRotation(hash);
        oracle.removeSinger(hash);
        activeSingers.remove(hash);
    }

    // ---------------- name change ----------------

    public void eventNameChange() {
        if (activeSingers.isEmpty()) {
            return;
        }
        String hash = activeSingers.get(rng.nextInt(activeSingers.size()));
        // Each change appends one "x", so repeated changes give Singer3, then Singer3x, then
        // Singer3xx, with the hash unchanged.
        String newName = hashToName.get(hash) + "x";
        log("NAMECHANGE " + hashToName.get(hash) + " -> " + newName);
        // The harness map, both engines and the oracle are all updated so that logs and later
        // checks see the new name.
        hashToName.put(hash, newName);
        re.changeSingerName(hash, newName);
        pe.changeSingerName(hash, newName);
        oracle.changeName(hash, newName);
    }

    // ------------------------------------------------------------------
    // Persistence round-trip: the oracle drops its fillers and new engines
    // are loaded from disk.
    // ------------------------------------------------------------------

    public void reloadEnginesFromDisk() {
        log("RELOAD (persistence round-trip)");
        // 1. drop fillers from the oracle and the id mapping
        oracle.queue.removeIf(e -> e.filler);
        // Removing through the values() view deletes whole entries, each keyed by a real hash, for
        // every filler id.
        realToOracle.values().removeIf(id -> id.startsWith("f"));
        // 2. new engines load from disk
        re = new RotationEngine(true, null);
        pe = new PlaylistEngine(true);
        pe.registerRotationEngine(re);
        re.registerPlaylistEngine(pe);
        ee = new EnqueueEngine(re, pe, null);
        // The reloaded engine's round becomes the new baseline, so the regression check only
        // compares within one engine instance.
        lastObservedRound = re.getCurrentRotationRound();
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private void fail(String msg) {
        // The failure is stored first, then the last 12 log lines are printed; for example, with
        // 30 entries, indices 18..29 are shown.
        failures.add(msg);
        System.out.println("   [seed " + seed + "] FAIL: " + msg);
        System.out.println("   Event log tail:");
        int from = Math.max(0, eventLog.size() - 12);
        for (int i = from; i < eventLog.size(); i++) {
            System.out.println("     " + i + ": " + eventLog.get(i));
        }
    }

    private void log(String s) {
        // Entries are only stored here; they are printed by fail.
        eventLog.add(s);
    }

    public String realSignature() {
        // Each entry is written as an optional "P:" for played, then the singer hash or <filler>,
        // then ":R" and the round, "*" for override, "~" for standby, and a closing "|". For
        // example: "P:hash-1:R1|hash-2:R2*|".
        StringBuilder sb = new StringBuilder();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            sb.append(e.played ? "P:" : "");
            // Fillers are recognized by a null or empty singer hash, not by the isFiller flag.
            sb.append(e.singerHash == null || e.singerHash.isEmpty() ? "<filler>" : e.singerHash)
              .append(":R").append(e.targetRotation)
              .append(e.override ? "*" : "")
              .append(e.isStandbyEntry ? "~" : "")
              .append("|");
        }
        return sb.toString();
    }

    private List<String> entryHashes() {
        List<String> out = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            out.add(e.entryHash);
        }
        return out;
    }

    private int indexOfEntry(String entryHash) {
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        for (int i = 0; i < pl.size(); i++) {
            if (pl.get(i).entryHash.equals(entryHash)) {
                return i;
            }
        }
        // Returns -1 when the hash is not in the playlist.
        return -1;
    }

    private PlaylistEntry firstUnplayed() {
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played) {
                return e;
            }
        }
        // Returns null when every entry has been played or the playlist is empty.
        return null;
    }

    private List<PlaylistEntry> unplayedEntries() {
        List<PlaylistEntry> out = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played) {
                out.add(e);
            }
        }
        return out;
    }

    /** Extracts the playlist entry hash following the [PLEHASH]= tag. */
    private static String parsePleHash(String msg) {
        // A null message yields null, which enqueue then reports as a missing hash.
        if (msg == null) {
            return null;
        }
        int i = msg.indexOf("[PLEHASH]=");
        if (i < 0) {
            return null;
        }
        // Everything after the tag is taken and trimmed, so the hash must end the message. For
        // example, "ok [PLEHASH]= ab12 " gives "ab12".
        return msg.substring(i + "[PLEHASH]=".length()).trim();
    }
}
