/*
 * Runs a battery of scenario checks against the real rotation and playlist engines from main,
 * printing PASS or FAIL per check and exiting with status 1 if any failed. Most tests build fresh
 * engines and add songs with queueSong. That helper registers the singer in rotation and copies
 * the entry's round, repeat count and index onto the playlist entry before asking for an insert
 * point. Tests then play songs, flip entry flags and assert positions, rounds, counters and bribe
 * results; randomized and persistence runs go through RotationHarness. Tests share static settings
 * in the two config panes, the seeded generator and the counters, so call order in main matters.
 */
package DrabeRel.Simulation;

import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Playlist.BribeTableEntry;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Randomized simulation harness for QUP's rotation and playlist systems.
 *
 * Simulates a karaoke night with a number of singers and songs,
 * verifying that rotation locks, wait time locks, and queue structures behave
 * correctly under dynamic conditions.
 *
 * No mocks — uses the real RotationEngine and PlaylistEngine classes.
 * Run this as a standalone main() to verify queue logic after changes.
 */
public class SimulationTest {

    // Singer names pool
    private static final String[] NAMES = {
        "Alice", "Bob", "Charlie", "Diana", "Eddie", "Fiona", "George", "Hannah",
        "Ivan", "Julia", "Kevin", "Laura", "Mike", "Nina", "Oscar", "Patty",
        "Quentin", "Rachel", "Steve", "Tina"
    };

    // Song titles pool
    private static final String[] SONGS = {
        "Don't Stop Believin'", "Bohemian Rhapsody", "Sweet Caroline", "Living on a Prayer",
        "I Will Survive", "Total Eclipse", "Mr. Brightside", "Wonderwall",
        "Piano Man", "Dancing Queen", "Hey Jude", "Africa",
        "Creep", "Jolene", "Dream On", "Proud Mary",
        "Shallow", "Zombie", "Torn", "Landslide"
    };

    /**
     * One generator seeded with 42 serves every test. queueSong draws from it for each song hash,
     * and the full-night test draws its random choices from it. Adding, removing or reordering
     * calls that consume it changes the sequence every later test sees.
     */
    private static final Random rng = new Random(42); // Seeded for reproducibility

    /**
     * Running totals raised only by assertCondition and by the catch block in main; main turns the
     * failure count into the exit status.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        System.out.println("=== QUP Rotation Simulation Test ===\n");

        // Tests run strictly in this order and change shared static configuration, so a setting
        // one test leaves behind changes the conditions for every test after it. An exception
        // escaping any test jumps to the catch below, and the remaining tests in this block do not
        // run.
        try {
            testBasicRotation();
            testNewSingerPreference();
            testMaxWaitTimeLock();
            testMultiSongQueueing();
            testGraduatedNewSingerFactor();
            testFullNightSimulation();
            // Rotation-correctness battery.
            testB1CurrentVirginProtection();
            testB2ReturningVirgin();
            testB3BribeInvariants();
            testB4StandbyBeforeOverride();
            testB5NullRotationEntrySkip();
            testB6StandbyRounds();
            testB7BackToBackCap();
            testB8RoundAdvancementBothPaths();
            testB9MaxRepeatsEveryPath();
            testB10MarathonRounds();
            testPersistenceRoundTrip();
            testBribeToggles();
            testBribeMultiplierPricing();
            testSnipeChain();
            testNewSingersBeatBribes();
            testBribeHardLimits();
            testBribeTableMatchesEnforcement();
            testRandomizedNights();
            testDebugNightEyeball();
        } catch (Exception e) {
            // A thrown exception counts as a single failure however many tests it skipped, which
            // still forces a non-zero exit status.
            System.out.println("FATAL: " + e.getMessage());
            e.printStackTrace(System.err);
            failed++;
        }

        System.out.println("\n=== Results: " + passed + " passed, " + failed + " failed ===");
        // Exit status is 1 when any check or the fatal path counted a failure, otherwise 0.
        System.exit(failed > 0 ? 1 : 0);
    }

    // ─── Tests ──────────────────────────────────────────────────────────

    static void testBasicRotation() {
        System.out.println("-- Test: Basic Rotation --");
        // Fresh engines per test keep rounds and playlist contents from carrying over; only the
        // static configuration and the shared generator persist between tests.
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Queue 5 singers, 1 song each
        for (int i = 0; i < 5; i++) {
            String hash = "singer-" + i;
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }

        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        // Five distinct singer hashes with one song each must give five entries and five distinct
        // hashes; the resulting order is only printed, never asserted.
        assertCondition("5 entries in playlist", pl.size() == 5);

        // Each singer should appear exactly once
        Set<String> singers = new HashSet<>();
        for (PlaylistEntry e : pl) {
            singers.add(e.singerHash);
        }
        assertCondition("5 unique singers", singers.size() == 5);

        System.out.println("   Playlist order: " + playlistSummary(pl));
    }

    static void testNewSingerPreference() {
        System.out.println("-- Test: New Singer Preference --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Set factor to max so new singers always go to top
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 100;

        // Queue 3 veteran singers
        for (int i = 0; i < 3; i++) {
            // The three veterans each queue one song before anything is played, so all three start
            // out in the same first round.
            String hash = "veteran-" + i;
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }

        // Mark the veterans' first songs as sung
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            // Setting played on the entry and calling updateRotationEntrySongsSung marks both the
            // playlist and rotation sides as sung without removing entries, so the scans below
            // must skip played entries themselves.
            e.played = true;
            re.updateRotationEntrySongsSung(e.singerHash);
        }
        // Queue one more song for each veteran
        for (int i = 0; i < 3; i++) {
            // SONGS[i + 3] picks titles the veterans have not used yet; these second entries are
            // the ones the newcomer is expected to be placed above.
            queueSong(re, pe, NAMES[i], "veteran-" + i, SONGS[i + 3]);
        }

        // Now queue a new singer after the veterans' entries
        String newHash = "newbie-0";
        queueSong(re, pe, "Newbie", newHash, "New Song");

        // The new singer's entry should be placed above the veterans' entries
        List<PlaylistEntry> unplayed = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played) unplayed.add(e);
        }

        // newbiePos stays -1 when the new singer has no unplayed entry, and -1 fails the range
        // check below.
        int newbiePos = -1;
        for (int i = 0; i < unplayed.size(); i++) {
            if (unplayed.get(i).singerHash.equals(newHash)) {
                newbiePos = i;
                break;
            }
        }

        // Positions count unplayed entries only, and the check accepts index 0 or 1 of that list
        // rather than strictly the top.
        System.out.println("   Newbie position: " + newbiePos + " of " + unplayed.size());
        // With factor=100, the newbie should be at or very near position 0 (top)
        assertCondition("New singer placed at or near top (factor=100)", newbiePos >= 0 && newbiePos <= 1);

        // Reset factor
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
    }

    static void testMaxWaitTimeLock() {
        System.out.println("-- Test: Max Wait Time Lock (first entry only) --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Enable max singer wait time
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = false;
        // The cap is 1 minute and the entries are aged 10 minutes below, so every entry of this
        // singer is well past the cap.
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 1; // 1 minute
        // Factor 0 keeps new-singer boosting out of this test; it stays 0 afterwards because only
        // the two wait settings are reset at the end.
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;

        // Queue a singer with 3 songs
        String hashA = "singer-A";
        for (int i = 0; i < 3; i++) {
            queueSong(re, pe, "Alice", hashA, SONGS[i]);
        }

        // Artificially age Alice's entries
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MINUTE, -10); // 10 minutes ago

        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (e.singerHash.equals(hashA)) {
                // All three entries receive the same Calendar instance, so all three exceed the
                // cap equally; the test expects only the first unplayed one to be counted as
                // time-locked.
                e.timeEntered = old;
            }
        }

        // Check: only the FIRST unplayed entry should be time-locked (lock type 1)
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        int lockedCount = 0;
        for (int i = 0; i < pl.size(); i++) {
            // isSongEntryQueueLocked takes the entry and its index and returns a lock-type code;
            // only type 1 is counted, so any other type returned for these entries does not affect
            // the total.
            int lockType = pe.isSongEntryQueueLocked(pl.get(i), i);
            if (lockType == 1) {
                lockedCount++;
            }
        }

        System.out.println("   Alice has 3 entries, locked count: " + lockedCount);
        assertCondition("Only 1 entry time-locked (first unplayed)", lockedCount == 1);

        // Reset
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true;
        // Restores the no-cap state; later tests that need a cap set both fields again themselves.
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 0;
    }

    static void testMultiSongQueueing() {
        System.out.println("-- Test: Multi-Song Queuing --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // 3 singers, singer 0 adds 3 songs total
        for (int i = 0; i < 3; i++) {
            String hash = "singer-" + i;
            // Each of the three singers queues one song first, so the first pass through the
            // singers is complete before singer 0 adds extras.
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }
        // Singer 0 adds 2 more songs
        queueSong(re, pe, NAMES[0], "singer-0", SONGS[3]);
        // Singer 0 now holds three of the five entries.
        queueSong(re, pe, NAMES[0], "singer-0", SONGS[4]);

        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        assertCondition("5 total entries", pl.size() == 5);

        // Singer-0's extra songs should be pushed later in the queue
        int firstPos = -1, lastPos = -1;
        for (int i = 0; i < pl.size(); i++) {
            if (pl.get(i).singerHash.equals("singer-0")) {
                if (firstPos == -1) firstPos = i;
                lastPos = i;
            }
        }
        System.out.println("   Singer-0 songs at positions: first=" + firstPos + " last=" + lastPos);
        // The span between singer 0's first and last index must exceed 1; for example, first at 0
        // and last at 4 give 4, which passes.
        assertCondition("Singer's songs spread across playlist", lastPos - firstPos > 1);
    }

    static void testGraduatedNewSingerFactor() {
        System.out.println("-- Test: Graduated New Singer Factor --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // Create scenario: 10 veteran singers all at round 2
        for (int i = 0; i < 10; i++) {
            String hash = "vet-" + i;
            // Ten veterans each queue one song.
            queueSong(re, pe, NAMES[i], hash, SONGS[i]);
        }
        // Make them all at round 2
        for (int i = 0; i < 10; i++) {
            // Ten dequeues play through the ten first songs before anyone queues again.
            pe.dequeueTopSong();
        }
        for (int i = 0; i < 10; i++) {
            // For i from 0 to 9, (i + 10) % SONGS.length yields indexes 10 to 19, the second half
            // of the title pool.
            queueSong(re, pe, NAMES[i], "vet-" + i, SONGS[(i + 10) % SONGS.length]);
        }
        // Now dequeue 1 to shift
        pe.dequeueTopSong();

        // New singer joins
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 50;
        // The factor is set to 50 only after every veteran song is queued, so it applies to the
        // newcomer's placement alone.
        String newHash = "newbie-grad";
        queueSong(re, pe, "GradNewbie", newHash, "Grad Song");

        List<PlaylistEntry> unplayed = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played) unplayed.add(e);
        }

        int newbiePos = -1;
        for (int i = 0; i < unplayed.size(); i++) {
            if (unplayed.get(i).singerHash.equals(newHash)) {
                newbiePos = i;
                break;
            }
        }

        // The check passes when the newcomer is not first among unplayed entries, or whenever two
        // or fewer unplayed entries remain.
        System.out.println("   Factor=50, newbie at position " + newbiePos + " of " + unplayed.size());
        // With a partial factor the newbie gets a boost but should not land at the very top
        assertCondition("Newbie not at top with factor=50", newbiePos > 0 || unplayed.size() <= 2);

        // Reset
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
    }

    static void testFullNightSimulation() {
        System.out.println("-- Test: Full Night Simulation (20 singers, 70 songs) --");
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);

        // This night runs with factor 75 and a 30-minute wait cap, so boosting and wait locks can
        // both come into play over the run.
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 75;
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = false;
        KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 30; // 30 minutes

        // 20 caps how many distinct singers may join; 70 is the number of dequeue ticks, not a
        // limit on songs queued.
        int totalSingers = 20;
        int totalSongs = 70;
        int singersAdded = 0;
        int songsPlayed = 0;
        int songsQueued = 0;

        // Track which singers have joined
        List<String> activeSingers = new ArrayList<>();

        // Queue initial singers
        for (int i = 0; i < 5; i++) {
            // Five singers open the night before any song plays, each with the next name in order
            // and a randomly drawn title.
            String hash = "sim-" + i;
            activeSingers.add(hash);
            singersAdded++;
            queueSong(re, pe, NAMES[i], hash, SONGS[rng.nextInt(SONGS.length)]);
            songsQueued++;
        }

        // Simulate the night: alternate between playing songs and adding new singers
        for (int tick = 0; tick < totalSongs; tick++) {
            // Play a song
            pe.dequeueTopSong();
            // songsPlayed rises once per tick regardless of what dequeueTopSong did, so the
            // equality check below holds whenever all 70 ticks finish without an exception.
            songsPlayed++;

            // Randomly add a new singer (up to 20 total, only during the first 70% of the night)
            if (singersAdded < totalSingers && tick < totalSongs * 70 / 100 && rng.nextInt(3) == 0) {
                // New singers can join only while fewer than 20 have joined and tick is below 70 *
                // 70 / 100 = 49, that is during ticks 0 to 48, and then only on a one-in-three
                // draw where nextInt(3) == 0.
                String hash = "sim-" + singersAdded;
                // Hashes use the running count singersAdded, so each singer's number matches its
                // index in activeSingers.
                String name = NAMES[singersAdded % NAMES.length];
                activeSingers.add(hash);
                queueSong(re, pe, name, hash, SONGS[rng.nextInt(SONGS.length)]);
                singersAdded++;
                songsQueued++;
            }

            // Randomly queue a song for an existing singer with nothing queued
            for (String hash : activeSingers) {
                // A singer is topped up only when they have nothing queued, and then on a
                // two-in-three draw where nextInt(3) < 2 accepts 0 and 1. The && short-circuit
                // skips the draw for singers who still have songs waiting, which shapes the
                // generator sequence.
                if (pe.getSongsInQueueForSinger(hash) == 0 && rng.nextInt(3) < 2) {
                    // The name comes from the singer's index in activeSingers, which matches the
                    // name it joined with because singers were appended in number order.
                    String name = NAMES[activeSingers.indexOf(hash) % NAMES.length];
                    queueSong(re, pe, name, hash, SONGS[rng.nextInt(SONGS.length)]);
                    songsQueued++;
                }
            }
        }

        System.out.println("   Singers: " + singersAdded + ", Songs queued: " + songsQueued + ", Songs played: " + songsPlayed);
        System.out.println("   Remaining in queue: " + pe.getPlaylistSize());

        assertCondition("Played target songs", songsPlayed == totalSongs);
        // This check passes whenever execution reaches it; an exception earlier in the run would
        // have gone to main instead.
        assertCondition("No crashes during simulation", true);

        // Reset
        KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR = 0;
        // Only the factor and the no-cap flag are reset, so MAX_SINGER_WAIT_TIME keeps 30 until
        // another test assigns it.
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true;
    }

    // ─── Rotation-correctness battery ───

    /** B1: a singer entering their CURRENT round still lands behind virgins (factor>50). */
    static void testB1CurrentVirginProtection() {
        System.out.println("-- Test: B1 current-virgin protection (factor>50) --");
        // The randomized-night test passes its factor and repeat-cap candidates to
        // configureDeterministic in this same argument order; here they are 100 and 0.
        RotationHarness.configureDeterministic(100, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        queueSong(re, pe, "Established", "b1-e", SONGS[0]);
        queueSong(re, pe, "Wingman", "b1-w", SONGS[1]);
        // Both singers' first songs are played, so each has sung once.
        pe.dequeueTopSong(); pe.dequeueTopSong();
        queueSong(re, pe, "Wingman", "b1-w", SONGS[2]);
        // The second singer's next song is played too, so the established singer has sung one song
        // fewer when the two arrivals below queue.
        pe.dequeueTopSong();
        // Virgin joins, then Established joins again.
        queueSong(re, pe, "Virgin", "b1-v", SONGS[3]);
        // The virgin queues first and the established singer second; with equal target rounds, the
        // test expects the established entry to land behind the virgin's.
        queueSong(re, pe, "Established", "b1-e", SONGS[4]);

        int vPos = -1, ePos = -1;
        // Both scans keep the last unplayed match, and each of these two singers has a single
        // unplayed entry at this point.
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        for (int i = 0; i < pl.size(); i++) {
            if (pl.get(i).played) continue;
            if (pl.get(i).singerHash.equals("b1-v")) vPos = i;
            if (pl.get(i).singerHash.equals("b1-e")) ePos = i;
        }
        PlaylistEntry vEntry = null, eEntry = null;
        for (PlaylistEntry e : pl) {
            if (e.played) continue;
            if (e.singerHash.equals("b1-v")) vEntry = e;
            if (e.singerHash.equals("b1-e")) eEntry = e;
        }
        assertCondition("B1: equal targets (both R2)", vEntry != null && eEntry != null
                && vEntry.targetRotation == 2 && eEntry.targetRotation == 2);
        assertCondition("B1: established singer placed AFTER the virgin's first song",
                vPos >= 0 && ePos > vPos);
        // Resets both values to 0 so the next test starts without the preference boost.
        RotationHarness.configureDeterministic(0, 0);
    }

    /** B2: returning singer who removed their only un-sung entry is virgin again. */
    static void testB2ReturningVirgin() {
        System.out.println("-- Test: B2 returning never-sang singer --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        queueSong(re, pe, "Alice", "b2-a", SONGS[0]);
        queueSong(re, pe, "Bob", "b2-b", SONGS[1]);
        // Both first songs are played, then the second singer's next song is queued and played, so
        // the test treats round 2 as current when the returner arrives.
        pe.dequeueTopSong(); pe.dequeueTopSong(); // Alice+Bob sing round 1
        queueSong(re, pe, "Bob", "b2-b", SONGS[2]);
        pe.dequeueTopSong();
        queueSong(re, pe, "Returner", "b2-r", SONGS[3]);

        String hash = null;
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            // The entry hash is taken rather than the singer hash, because removeQueuedSong
            // addresses one playlist entry.
            if (e.singerHash.equals("b2-r")) hash = e.entryHash;
        }
        // The test expects removing the only unsung entry to reset the rotation counters to zero
        // sung and zero queued, so the singer again counts as never having sung.
        pe.removeQueuedSong(hash); // their ONLY un-sung entry is removed
        RotationEntry rr = re.getRotationEntry("b2-r");
        assertCondition("B2: removal restored virgin counters (sung=0, inQueue=0)",
                rr != null && rr.numberOfSongsSung() == 0 && rr.numberOfSongsInQueue() == 0);
        // Rejoining after that reset must target round 2, the current round, not round 3.
        queueSong(re, pe, "Returner", "b2-r", SONGS[4]);
        PlaylistEntry rEntry = null;
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (!e.played && e.singerHash.equals("b2-r")) rEntry = e;
        }
        assertCondition("B2: returning virgin re-enters CURRENT round (R2, not R3)",
                rEntry != null && rEntry.targetRotation == 2);
    }

    /** B3: bribe movement can cross ONLY unprotected entries (override/played/locked). */
    static void testB3BribeInvariants() {
        System.out.println("-- Test: B3 bribe protection invariants --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        queueSong(re, pe, "A", "b3-a", SONGS[0]);
        queueSong(re, pe, "B", "b3-b", SONGS[1]);
        queueSong(re, pe, "C", "b3-c", SONGS[2]);
        queueSong(re, pe, "D", "b3-d", SONGS[3]);
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        // a to d are fixed object references taken in the original order 0 to 3; moves change
        // their indexes, so positions are read again with indexOf later on.
        PlaylistEntry a = pl.get(0), b = pl.get(1), c = pl.get(2), d = pl.get(3);

        // (1) an overridden entry between the briber and the target blocks the bribe.
        b.override = true;
        // With B pinned by override between D and A, D's jump to the top must be refused. The
        // third argument is the amount paid, in the same cents units that the cost table quotes.
        assertCondition("B3: bribe over an overridden entry is refused",
                !pe.applyBribeMove(d.entryHash, a.entryHash, 100).status);
        // targeting unprotected C instead — bribe lands above C, below B.
        assertCondition("B3: bribe that only jumps unprotected entries succeeds",
                pe.applyBribeMove(d.entryHash, c.entryHash, 100).status);
        // Targeting C crosses only C, so D must end up exactly one index above C.
        assertCondition("B3: bribed entry landed directly above the skip target",
                pe.getCurrentPlaylist().indexOf(d) == pe.getCurrentPlaylist().indexOf(c) - 1);

        // (2) a played entry between blocks it.
        a.played = true;
        // Marking A played lets the test check that a played entry between briber and target also
        // blocks the jump.
        assertCondition("B3: bribe over a played entry is refused",
                !pe.applyBribeMove(c.entryHash, a.entryHash, 100).status);
        // Clearing played again keeps that flag out of the dynamic-lock probe that follows.
        a.played = false;

        // (3) a dynamically locked head entry blocks it.
        KaraokeConfigPane.DYN_LOCK_MIN_QUEUED = 0;
        // With a minimum queued count of 0 and one locked song, the test expects the head entry to
        // be dynamically locked. DYN_LOCK_MIN_QUEUED is left at 0 when this test ends.
        KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 1;
        assertCondition("B3: bribe into the dynamic-locked head is refused",
                !pe.applyBribeMove(c.entryHash, a.entryHash, 100).status);
        // Turning the lock count back to 0 disables the dynamic lock for later tests.
        KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 0;
    }

    /** B4: a new insert lands BEFORE overridden standby entries. */
    static void testB4StandbyBeforeOverride() {
        System.out.println("-- Test: B4 standby before override --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        queueSong(re, pe, "A", "b4-a", SONGS[0]);
        queueSong(re, pe, "B", "b4-b", SONGS[1]);
        // B is the second entry; setting override and isStandbyEntry directly turns it into a
        // pinned standby entry without going through the engines.
        PlaylistEntry b = pe.getCurrentPlaylist().get(1);
        b.override = true;
        b.isStandbyEntry = true;
        queueSong(re, pe, "C", "b4-c", SONGS[2]);

        // C must take index 1, after A and ahead of B, which pushes B to index 2.
        int cPos = -1;
        List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        for (int i = 0; i < pl.size(); i++) {
            if (pl.get(i).singerHash.equals("b4-c")) cPos = i;
        }
        // C must land ABOVE the overridden/standby entry B (position 1).
        assertCondition("B4: new entry inserted BEFORE the overridden standby entry", cPos == 1);
    }

    /** B5: null rotation entries (filler and removed singer) cannot NPE on enqueue. */
    static void testB5NullRotationEntrySkip() {
        System.out.println("-- Test: B5 null rotation entry / filler NPE guard --");
        RotationHarness.configureDeterministic(100, 0); // factor>0 forces the walk
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        // The try block turns any exception from these enqueues into a recorded failure, so the
        // rest of the battery still runs.
        try {
            // filler entries have no rotation entry
            pe.enqueueFillerSong(new FillerEntry("C:/nonexistent/f.mp3",
                    FillerEntry.Type.FILE));
            queueSong(re, pe, "Ghost", "b5-g", SONGS[0]);
            // Removing the singer from rotation while the playlist entry stays behind leaves a
            // queued entry with no rotation record.
            re.removeSingerFromRotation("b5-g"); // ghost: in queue, no rotation entry
            queueSong(re, pe, "Virgin", "b5-v", SONGS[1]);
            // Reaching this line means none of the three enqueues threw.
            assertCondition("B5: virgin enqueue with filler + ghost entries does not NPE", true);
            assertCondition("B5: queue holds all three entries",
                    pe.getCurrentPlaylist().size() == 3);
        } catch (Exception ex) {
            // The exception text is appended to the check name, so the log shows what was thrown.
            assertCondition("B5: virgin enqueue with filler + ghost entries does not NPE ("
                    + ex + ")", false);
        }
        RotationHarness.configureDeterministic(0, 0);
    }

    /** B6: standby targets open new rounds; standby plays never bump the round. */
    static void testB6StandbyRounds() {
        System.out.println("-- Test: B6 standby target rounds --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        queueSong(re, pe, "A", "b6-a", SONGS[0]);

        // addStandbySingerToRotation returns the new rotation entry, and rotationCurrentEntered is
        // the round it was placed in. With one regular singer in round 1, the test expects the
        // first standby in round 2 and the second in round 3.
        RotationEntry s1 = re.addStandbySingerToRotation("S", "b6-s");
        int t1 = s1.rotationCurrentEntered;
        RotationEntry s2 = re.addStandbySingerToRotation("T", "b6-t");
        int t2 = s2.rotationCurrentEntered;
        // First standby opens maxRound+1; the second starts ANOTHER.
        assertCondition("B6: first standby opens round maxRound+1 (=2)", t1 == 2);
        assertCondition("B6: second standby opens the next round (=3)", t2 == 3);
        // After two standby rounds are opened above round 1, the highest round must read 3.
        assertCondition("B6: maxRotationRound advanced with standby rounds",
                re.getMaxRotationRound() == 3);

        // Play A, then a standby song; the standby play must NOT bump currentRotation.
        // manually place standby entry at round t1
        Song song = new Song();
        // A song and standby entry are built by hand with target round t1 and inserted through the
        // normal insert-point lookup. queueSong is not used because it would call
        // addSingerToRotation for this singer.
        song.setSongTitle("sb"); song.setArtistName("x"); song.setSongFilename("sb.mp3");
        song.setSongPath("/t"); song.setSongHash("sb-h"); song.setSongLength(180);
        PlaylistEntry sple = new PlaylistEntry("S", "b6-s", null, song);
        sple.isStandbyEntry = true;
        sple.targetRotation = t1;
        pe.addEntryToPlaylist(pe.getPlaylistInsertPoint(sple), sple);
        pe.dequeueTopSong();
        // After these two dequeues the current round must still read 1.
        pe.dequeueTopSong();
        assertCondition("B6/B8: standby play does not advance the round",
                re.getCurrentRotationRound() == 1);
    }

    /** B7: back-to-back prevention keeps a singer's entries in distinct rounds. */
    static void testB7BackToBackCap() {
        System.out.println("-- Test: B7 back-to-back prevention cap --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        // Singer A holds two entries before any play, and B holds one.
        queueSong(re, pe, "A", "b7-a", SONGS[0]);
        queueSong(re, pe, "B", "b7-b", SONGS[1]);
        queueSong(re, pe, "A", "b7-a", SONGS[2]);
        // After A's first song plays, A queues again; the test then checks that A's remaining
        // unplayed entries all target different rounds.
        pe.dequeueTopSong(); // A plays; singer-last = A
        queueSong(re, pe, "A", "b7-a", SONGS[3]);
        List<Integer> aTargets = new ArrayList<>();
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (e.played || !e.singerHash.equals("b7-a")) continue;
            aTargets.add(e.targetRotation);
        }
        // The remaining A entries must land in DIFFERENT rounds.
        boolean distinct = new HashSet<>(aTargets).size() == aTargets.size();
        // Copying the targets into a HashSet drops duplicates, so equal sizes mean no two unplayed
        // A entries share a round; for example [2, 3] passes and [2, 2] fails.
        assertCondition("B7: singer's unplayed entries occupy distinct rounds " + aTargets,
                distinct);
        // RotationInvariants.check returns the violations it finds, and an empty result means
        // none.
        assertCondition("B7: no same-round back-to-back invariant violations",
                RotationInvariants.check(pe, re).isEmpty());
        // B must still get to sing.
        pe.dequeueTopSong(); pe.dequeueTopSong();
        // After two more dequeues, B must have exactly one song sung, showing the cap on A did not
        // keep B from singing.
        RotationEntry b = re.getRotationEntry("b7-b");
        assertCondition("B7: B was not starved by the cap",
                b.numberOfSongsSung() == 1);
    }

    /** B8: both play paths advance the round identically. */
    static void testB8RoundAdvancementBothPaths() throws Exception {
        System.out.println("-- Test: B8 round advancement parity --");
        RotationHarness.configureDeterministic(0, 0);
        // The path is relative to the working directory; mkdirs creates it when missing, and an
        // existing folder is reused.
        File dir = new File("build/simtest-tracks");
        dir.mkdirs();
        File mp3 = new File(dir, "t.mp3");
        File cdg = new File(dir, "t.cdg");
        // Empty mp3 and cdg files are created only if absent, so the getNextSong path has real
        // files side by side; this test never writes content into them.
        if (!mp3.exists()) new FileOutputStream(mp3).close();
        if (!cdg.exists()) new FileOutputStream(cdg).close();

        // rounds[0] holds the round after play path 0 and rounds[1] the round after path 1.
        int[] rounds = new int[2];
        for (int path = 0; path < 2; path++) {
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            // The suffix "b80-" or "b81-" keeps singer hashes distinct between the two passes.
            String suffix = "b8" + path + "-";
            queueRealFileSong(re, pe, "A", suffix + "a", dir, "t.mp3");
            queueRealFileSong(re, pe, "B", suffix + "b", dir, "t.mp3");
            // path 0 plays via dequeueTopSong, path 1 via getNextSong.
            playVia(pe, path);
            playVia(pe, path);
            // Both first songs are played before A queues again, so A's new entry enters round 2
            // and playing it should leave both paths on round 2.
            queueRealFileSong(re, pe, "A", suffix + "a", dir, "t.mp3"); // enters R2
            playVia(pe, path);
            rounds[path] = re.getCurrentRotationRound();
        }
        // The two rounds must agree with each other and both equal 2.
        assertCondition("B8: both play paths land on the same round ("
                + rounds[0] + " vs " + rounds[1] + ")",
                rounds[0] == rounds[1] && rounds[0] == 2);
    }

    private static void playVia(PlaylistEngine pe, int path) {
        // getNextSong is called with -1, and its return value is ignored here.
        if (path == 0) pe.dequeueTopSong(); else pe.getNextSong(-1);
    }

    /** Queue a song backed by a REAL file (CDG side file present) for the player path. */
    private static void queueRealFileSong(RotationEngine re, PlaylistEngine pe,
                                           String name, String hash, File dir,
                                           String filename) {
        // Follows the same steps as queueSong, except the song points at the given directory and
        // file. Its hash joins "rf-", the singer hash and System.nanoTime, so repeated calls get
        // distinct song hashes.
        Song song = new Song();
        song.setSongTitle(filename);
        song.setArtistName("x");
        song.setSongFilename(filename);
        song.setSongPath(dir.getAbsolutePath());
        song.setSongHash("rf-" + hash + "-" + System.nanoTime());
        song.setSongLength(180);
        RotationEntry rotEntry = re.addSingerToRotation(name, hash);
        PlaylistEntry ple = new PlaylistEntry(name, hash, "", song);
        // When addSingerToRotation returns null, the entry keeps its default rotation fields and
        // is inserted anyway.
        if (rotEntry != null) {
            ple.targetRotation = rotEntry.rotationCurrentEntered;
            ple.originalRotation = ple.targetRotation;
            ple.singerRepeatValue = rotEntry.numberOfSongsEntered;
            ple.targetRotationIndex = rotEntry.rotationCurrentIndex;
        }
        pe.addEntryToPlaylist(pe.getPlaylistInsertPoint(ple), ple);
    }

    /** B9: max-repeats enforcement on every path (real enqueueSingerSong). */
    static void testB9MaxRepeatsEveryPath() {
        System.out.println("-- Test: B9 max-repeats enforcement --");
        // The repeat cap here is 2, so the third web request is the first one over the cap.
        RotationHarness.configureDeterministic(0, 2);
        // The harness is built with 9, and its ee member is used directly for real
        // enqueueSingerSong calls.
        RotationHarness h = new RotationHarness(9);
        SingerDatabaseEntry sdbe =
                new SingerDatabaseEntry("Repeat");
        // The hash is assigned after construction, and all four calls share this one database
        // entry, so they count as the same singer.
        sdbe.singerHash = "b9-r";
        boolean ok1 = enqueueViaEE(h, sdbe, "WEB").status;
        boolean ok2 = enqueueViaEE(h, sdbe, "WEB").status;
        // The whole third result is kept so both its status and its message can be checked.
        Msg m3 = enqueueViaEE(h, sdbe, "WEB");
        // KJ enqueues bypass the cap by design.
        boolean ok4 = enqueueViaEE(h, sdbe, "KJ").status;
        assertCondition("B9: first two web enqueues accepted", ok1 && ok2);
        assertCondition("B9: third web enqueue rejected (TOOMANYSONGSINQUEUE)",
                !m3.status && m3.message.contains("TOOMANYSONGSINQUEUE"));
        // The "KJ" source type skips the cap, so the fourth call must succeed even with the singer
        // already at the limit.
        assertCondition("B9: KJ enqueue bypasses the cap by design", ok4);
        RotationHarness.configureDeterministic(0, 0);
    }

    private static Msg enqueueViaEE(RotationHarness h,
                                     SingerDatabaseEntry sdbe, String type) {
        Song song = new Song();
        // Title and hash embed System.nanoTime so each call offers a different song; the null, 0,
        // 0 arguments are passed through unchanged.
        song.setSongTitle("t" + System.nanoTime()); song.setArtistName("x");
        song.setSongFilename("t.mp3"); song.setSongPath("/t");
        song.setSongHash("b9-" + System.nanoTime()); song.setSongLength(180);
        return h.ee.enqueueSingerSong(sdbe, song, null, 0, 0, type);
    }

    /** B10: rotations past 100 do not throw. */
    static void testB10MarathonRounds() {
        System.out.println("-- Test: B10 100+ rounds --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        try {
            // One singer queues and plays a song 115 times, and the test then expects the current
            // round to be above 100.
            for (int i = 0; i < 115; i++) {
                queueSong(re, pe, "Marathon", "b10-m", SONGS[i % SONGS.length]);
                pe.dequeueTopSong();
            }
            assertCondition("B10: round exceeded 100 (" + re.getCurrentRotationRound() + ")",
                    re.getCurrentRotationRound() > 100);
            // new singer + returning singer mid-marathon
            queueSong(re, pe, "LateJoiner", "b10-n", SONGS[0]);
            // returning virgin: remove its fresh entry, rejoin
            String hash = null;
            // Picks the late joiner's unplayed entry so it can be removed, making the singer a
            // returning never-sang singer before rejoining.
            for (PlaylistEntry e : pe.getCurrentPlaylist()) {
                if (!e.played && e.singerHash.equals("b10-n")) hash = e.entryHash;
            }
            pe.removeQueuedSong(hash);
            queueSong(re, pe, "LateJoiner", "b10-n", SONGS[1]);
            assertCondition("B10: new/returning singers past round 100 do not throw", true);
        } catch (RuntimeException ex) {
            // A runtime exception is recorded as a failure with its text, so the battery
            // continues.
            assertCondition("B10: marathon session does not throw (" + ex + ")", false);
        }
    }

    /** Kill/restart mid-night resumes to the identical state. */
    static void testPersistenceRoundTrip() {
        System.out.println("-- Test: persistence round-trip --");
        // Both harnesses get the same configuration and seed 4242, so the two runs differ only by
        // the reload in the middle; 60 + 60 events equal the uninterrupted 120.
        RotationHarness.configureDeterministic(75, 3);
        RotationHarness h1 = new RotationHarness(4242);
        boolean ok1 = h1.runRandomNight(120);
        // realSignature is the end-state string that the resumed run must match exactly.
        String sigUninterrupted = h1.realSignature();

        RotationHarness.configureDeterministic(75, 3);
        RotationHarness h2 = new RotationHarness(4242);
        boolean ok2a = h2.runRandomNight(60);
        // reloadEnginesFromDisk rebuilds the engines from saved state mid-night, and afterEvent
        // then runs the per-event checks on the reloaded queue.
        h2.reloadEnginesFromDisk();           // kill + restart
        h2.afterEvent();                      // the reloaded queue must satisfy invariants
        // The && short-circuits, so if the reload already produced failures the second 60 events
        // are skipped and ok2b is false.
        boolean ok2b = h2.failures.isEmpty() && h2.runRandomNight(60);
        String sigResumed = h2.realSignature();

        assertCondition("Persistence: uninterrupted night clean", ok1);
        assertCondition("Persistence: resumed night clean", ok2a && ok2b);
        assertCondition("Persistence: resumed night ends in the identical state",
                sigUninterrupted.equals(sigResumed));
        RotationHarness.configureDeterministic(0, 0);
    }

    /** Seeded randomized nights with invariants + oracle diff + toggle sweep. */
    static void testRandomizedNights() {
        System.out.println("-- Test: Part C hunt — seeded randomized nights --");
        // Each seed picks a factor and repeat cap by remainder; for example, seed 5 gives
        // factors[5 % 4] = 60 and repeats[5 % 2] = 3.
        int[] factors = {0, 60, 75, 100};
        int[] repeats = {0, 3};
        int totalExemptions = 0;
        for (long seed = 1; seed <= 10; seed++) {
            RotationHarness.configureDeterministic(factors[(int) (seed % factors.length)],
                    repeats[(int) (seed % repeats.length)]);
            // toggle sweep: every seed exercises a different bribe-protection combo.
            bribeDefaults();
            // Bits 1, 2, 4 and 8 of the seed switch the four pass-through permissions, and seed %
            // 3 switches new-singer precedence. Seed 5 (binary 0101) allows passing KJ pins and
            // wait-time entries, refuses snipes and position locks, and has precedence on because
            // 5 % 3 = 2. Only seeds 8 to 10 set bit 8.
            BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN   = (seed & 1) != 0;
            BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE    = (seed & 2) != 0;
            BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME = (seed & 4) != 0;
            BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK  = (seed & 8) != 0;
            BribeConfigPane.NEW_SINGERS_BEAT_BRIBES   = (seed % 3) != 0;
            // generous pricing so bribes and counter-bribes flow.
            BribeConfigPane.BRIBE_MULT_SNIPE     = 200;
            // These multipliers are assigned after bribeDefaults, so they replace its 100 values
            // for this night.
            BribeConfigPane.BRIBE_MULT_KJ_PIN    = 150;
            BribeConfigPane.BRIBE_MULT_WAIT_TIME = 200;
            BribeConfigPane.BRIBE_MULT_POS_LOCK  = 150;
            // Each night gets a fresh harness seeded with the loop seed and runs 250 events; the
            // boolean it returns is the pass condition.
            RotationHarness h = new RotationHarness(seed);
            boolean ok = h.runRandomNight(250);
            // Exemptions are the sanctioned cases the harness logged instead of failing; here they
            // are only summed for the summary line.
            totalExemptions += h.exemptions.size();
            assertCondition("Night seed " + seed
                    + " (factor=" + KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR
                    + ", maxRepeat=" + KaraokeConfigPane.MAX_SINGER_REPEAT
                    + ", bribeToggles=" + (BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN ? "K" : "-")
                            + (BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE ? "S" : "-")
                            + (BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME ? "W" : "-")
                            + (BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK ? "P" : "-")
                            + (BribeConfigPane.NEW_SINGERS_BEAT_BRIBES ? "N" : "-")
                    + "): all invariants + oracle diff clean", ok);
        }
        // The printed total covers all ten nights together.
        System.out.println("   (logged " + totalExemptions
                + " sanctioned exemptions across 10 nights: override/bribe/standby/filler)");
        RotationHarness.configureDeterministic(0, 0);
    }

    // ─── Bribe quote/cost test battery ───

    /** Canonical bribe config defaults for the battery (per-test overrides). */
    private static void bribeDefaults() {
        // Puts every bribe setting this battery varies back to a known baseline.
        // MIN_SINGERS_TO_BRIBE and all KaraokeConfigPane fields are left alone, so tests that
        // change those reset them by hand. With COST_PER_SKIP 100 and every multiplier at 100, the
        // pricing test expects 100 cents per plain skipped entry.
        BribeConfigPane.ENABLE_BRIBE_SYSTEM    = true;
        BribeConfigPane.COST_PER_SKIP          = 100;
        BribeConfigPane.ROUND_MULTIPLIER       = 100;
        BribeConfigPane.MIN_BRIBE_COST         = 0;
        BribeConfigPane.HIGHEST_BRIBE_SLOT     = 0;
        BribeConfigPane.MIN_TIME_TO_BUMP_HIGHEST = 0;
        BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN   = false;
        BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE    = true;
        BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME = true;
        BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK  = true;
        BribeConfigPane.BRIBE_MULT_KJ_PIN   = 100;
        BribeConfigPane.BRIBE_MULT_SNIPE    = 100;
        BribeConfigPane.BRIBE_MULT_WAIT_TIME = 100;
        BribeConfigPane.BRIBE_MULT_POS_LOCK = 100;
        // Precedence for new singers is on by default, so tests that need it off set it after this
        // call.
        BribeConfigPane.NEW_SINGERS_BEAT_BRIBES = true;
    }

    /** Seed a queue of {@code n} singers with one song each. */
    private static List<PlaylistEntry> seedQueue(
            RotationEngine re, PlaylistEngine pe, String prefix, int n) {
        // Singers are named S0, S1 and so on, with hashes made of the prefix plus the index and
        // titles cycling through the pool; callers index the returned list as if the singers sit
        // in that order.
        for (int i = 0; i < n; i++) {
            queueSong(re, pe, "S" + i, prefix + i, SONGS[i % SONGS.length]);
        }
        return pe.getCurrentPlaylist();
    }

    /** Each bribe-protection toggle gates its protection class independently. */
    static void testBribeToggles() {
        System.out.println("-- Test: bribe protection toggles --");
        RotationHarness.configureDeterministic(0, 0);

        // toggle 1: ALLOW_BRIBE_PAST_KJ_PIN — victim is an overridden entry.
        for (boolean allow : new boolean[]{false, true}) {
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            bribeDefaults();
            BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN = allow;
            // The prefix includes the flag, so the false and true passes use different singer
            // hashes.
            java.util.List<PlaylistEntry> pl = seedQueue(re, pe, "tg-kj" + allow + "-", 4);
            // The victim at index 1 lies between the briber at index 3 and the target at index 0,
            // so the jump must cross it.
            PlaylistEntry victim = pl.get(1);
            victim.override = true;
            // The expected result equals the toggle: refused when false, accepted when true.
            boolean ok = pe.applyBribeMove(pl.get(3).entryHash, pl.get(0).entryHash, 100).status;
            assertCondition("Toggle KJ-pin=" + allow + " -> jump "
                    + (allow ? "allowed" : "refused"), ok == allow);
        }

        // toggle 2: ALLOW_BRIBE_PAST_SNIPE — victim carries a bribe pin.
        for (boolean allow : new boolean[]{false, true}) {
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            bribeDefaults();
            BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE = allow;
            java.util.List<PlaylistEntry> pl = seedQueue(re, pe, "tg-sn" + allow + "-", 4);
            // Override plus a non-zero bribeValue makes this victim a previously bribed entry.
            // With KJ-pin passing off by default, the true pass only succeeds if that entry is
            // judged by the snipe toggle.
            pl.get(1).override = true;
            pl.get(1).bribeValue = 250; // previously bribed
            boolean ok = pe.applyBribeMove(pl.get(3).entryHash, pl.get(0).entryHash, 100).status;
            assertCondition("Toggle snipe=" + allow + " -> jump "
                    + (allow ? "allowed" : "refused"), ok == allow);
        }

        // toggle 3: ALLOW_BRIBE_PAST_WAIT_TIME — victim's cap wait has elapsed.
        for (boolean allow : new boolean[]{false, true}) {
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            bribeDefaults();
            BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME = allow;
            // A 1-minute cap with the victim's entry time set 30 minutes back puts the victim over
            // the cap, while the freshly queued entries stay under it.
            KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = false;
            KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 1; // 1 minute cap
            java.util.List<PlaylistEntry> pl = seedQueue(re, pe, "tg-wt" + allow + "-", 4);
            java.util.Calendar old = java.util.Calendar.getInstance();
            old.add(java.util.Calendar.MINUTE, -30); // 30 min wait > 1 min cap
            pl.get(1).timeEntered = old;
            boolean ok = pe.applyBribeMove(pl.get(3).entryHash, pl.get(0).entryHash, 100).status;
            assertCondition("Toggle wait-time=" + allow + " -> jump "
                    + (allow ? "allowed" : "refused"), ok == allow);
            // Restores the no-cap state before the next pass builds new engines.
            KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true;
            KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 0;
        }

        // toggle 4: ALLOW_BRIBE_PAST_POS_LOCK — victim sits in the dynamic-lock zone.
        for (boolean allow : new boolean[]{false, true}) {
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            bribeDefaults();
            BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK = allow;
            KaraokeConfigPane.DYN_LOCK_MIN_QUEUED = 0;
            // With a lock count of 2 and a minimum queued of 0, the inline note puts index 1 in
            // the lock zone, so a jump to index 0 must cross a locked entry.
            KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 2; // victim at index 1 is locked
            java.util.List<PlaylistEntry> pl = seedQueue(re, pe, "tg-pl" + allow + "-", 4);
            boolean ok = pe.applyBribeMove(pl.get(3).entryHash, pl.get(0).entryHash, 100).status;
            assertCondition("Toggle pos-lock=" + allow + " -> jump "
                    + (allow ? "allowed" : "refused"), ok == allow);
            KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 0;
        }
        // Leaves bribe settings at baseline for the next test.
        bribeDefaults();
    }

    /** Snipe multiplier + MAX-wins multiplier pricing + cross-round premium. */
    static void testBribeMultiplierPricing() {
        System.out.println("-- Test: bribe multiplier pricing --");
        RotationHarness.configureDeterministic(0, 0);

        // bribing entry is index 3.
        // a) plain: jump above 3 plain entries = 3 skips.
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        bribeDefaults();
        // Case (a): three plain entries lie between index 3 and the top, so the cost is 3 skips ×
        // 100 = 300.
        java.util.List<PlaylistEntry> pl = seedQueue(re, pe, "mp-a-", 4);
        int cost = costToSkip(pe, pl.get(3).entryHash, pl.get(0).entryHash);
        assertCondition("Pricing: 3 plain skips = 300c (got " + cost + ")", cost == 300);

        // b) snipe multiplier 200 on ONE of the 3 skipped entries -> 2.0x that skip.
        re = createRotationEngine(); pe = createPlaylistEngine(re);
        bribeDefaults(); BribeConfigPane.BRIBE_MULT_SNIPE = 200;
        // Case (b): the snipe victim at index 1 is priced at 200%, so skipping indexes 2, 1 and 0
        // costs 100 + 200 + 100 = 400.
        pl = seedQueue(re, pe, "mp-b-", 4);
        pl.get(1).override = true; pl.get(1).bribeValue = 250; // snipe-bribed victim
        // jump to position 0 passes indices 0,1,2 = 1.0 + 2.0 + 1.0 = 4.0 skips
        cost = costToSkip(pe, pl.get(3).entryHash, pl.get(0).entryHash);
        assertCondition("Pricing: one 2.0x snipe among 3 skips = 400c (got " + cost + ")",
                cost == 400);

        // c) MAX(snipe 2.0, WT 3.0) takes 3.0x, never multiplies (6.0x would be wrong).
        re = createRotationEngine(); pe = createPlaylistEngine(re);
        bribeDefaults();
        // Case (c): the victim is both a snipe at 200% and over the wait cap at 300%, and the
        // larger multiplier applies, giving 100 + 300 + 100 = 500; multiplying 2.0 by 3.0 would
        // give 100 + 600 + 100 = 800.
        BribeConfigPane.BRIBE_MULT_SNIPE = 200; BribeConfigPane.BRIBE_MULT_WAIT_TIME = 300;
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = false; KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 1;
        pl = seedQueue(re, pe, "mp-c-", 4);
        java.util.Calendar old = java.util.Calendar.getInstance();
        old.add(java.util.Calendar.MINUTE, -30);
        pl.get(1).override = true; pl.get(1).bribeValue = 250; pl.get(1).timeEntered = old;
        cost = costToSkip(pe, pl.get(3).entryHash, pl.get(0).entryHash);
        assertCondition("Pricing: mixed class takes max 3.0x (not 6.0x) = 500c (got "
                + cost + ")", cost == 500);
        // Restores the no-cap state before case (d).
        KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME = true; KaraokeConfigPane.MAX_SINGER_WAIT_TIME = 0;

        // d) cross-round premium applies when jumping into an earlier round.
        re = createRotationEngine(); pe = createPlaylistEngine(re);
        // Case (d): ROUND_MULTIPLIER 200 prices A's next entry jumping above B's first entry, and
        // the test expects 400 cents.
        bribeDefaults(); BribeConfigPane.ROUND_MULTIPLIER = 200;
        queueSong(re, pe, "A", "mp-d-a", SONGS[0]);
        queueSong(re, pe, "B", "mp-d-b", SONGS[1]);
        // Only A's first song is played; B's first entry stays unplayed while A queues the entry
        // labelled round 2.
        pe.dequeueTopSong(); // A round1
        queueSong(re, pe, "A", "mp-d-a", SONGS[2]); // A round2
        PlaylistEntry a2 = null, b1 = null;
        for (PlaylistEntry e : pe.getCurrentPlaylist()) {
            if (e.played) continue;
            if (e.singerHash.equals("mp-d-a")) a2 = e;
            if (e.singerHash.equals("mp-d-b")) b1 = e;
        }
        // a2 and b1 come from the scan of unplayed entries; if either is null, this line throws
        // and main ends the battery.
        cost = costToSkip(pe, a2.entryHash, b1.entryHash);
        assertCondition("Pricing: cross-round premium applies = 400c (got " + cost + ")",
                cost == 400);
        bribeDefaults();
    }

    /** A snipes top-pick; B counter-snipes A (costs more); A snipes back. */
    static void testSnipeChain() {
        System.out.println("-- Test: snipe chain --");
        RotationHarness.configureDeterministic(0, 0);
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        // Snipe multiplier 200 makes crossing an already bribed entry cost double a plain skip.
        bribeDefaults(); BribeConfigPane.BRIBE_MULT_SNIPE = 200;
        // Indexes 3 and 4 are the two bidders, and entries 0 to 2 start as plain entries.
        seedQueue(re, pe, "sc-", 5); // sc-3 = A, sc-4 = B
        java.util.List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        PlaylistEntry top = pl.get(0);
        PlaylistEntry a = pl.get(3);
        PlaylistEntry b = pl.get(4);
        // A pays to jump the top-pick
        int costA = costToSkip(pe, a.entryHash, top.entryHash);
        // Each bid pays exactly the price just quoted, so any refusal means quoting and
        // enforcement disagree.
        boolean okA = pe.applyBribeMove(a.entryHash, top.entryHash, costA).status;
        // B bribes to jump A's paid pin -> counter-snipe
        int costB = costToSkip(pe, b.entryHash, a.entryHash);
        // The test expects this quote to exceed A's opener because the path now crosses A's paid
        // pin.
        boolean okB = pe.applyBribeMove(b.entryHash, a.entryHash, costB).status;
        // A bribes again past B's bribe
        int costA2 = costToSkip(pe, a.entryHash, b.entryHash);
        // A's second bid crosses B's pin; afterwards, A's bribeValue must equal this newest price.
        boolean okA2 = pe.applyBribeMove(a.entryHash, b.entryHash, costA2).status;
        assertCondition("Snipe chain: all three jumps succeeded", okA && okB && okA2);
        assertCondition("Snipe chain: B's counter-bribe cost more than A's opener ("
                + costB + " > " + costA + ")", costB > costA);
        assertCondition("Snipe chain: both singers keep a paid pin",
                a.override && a.bribeValue > 0 && b.override && b.bribeValue > 0);
        assertCondition("Snipe chain: A's re-snipe re-priced its pin to the new cost",
                a.bribeValue == costA2);
        // A fresh list is read, and the two objects' indexes are compared.
        java.util.List<PlaylistEntry> now = pe.getCurrentPlaylist();
        assertCondition("Snipe chain: A ended up ahead of B",
                now.indexOf(a) < now.indexOf(b));
        bribeDefaults();
    }

    /** NEW_SINGERS_BEAT_BRIBES toggle: new singers jump bribed songs when on. */
    static void testNewSingersBeatBribes() {
        System.out.println("-- Test: new singers vs bribed songs --");
        // The true pass runs first, then false; each pass rebuilds the engines and resets
        // configuration, so the passes stay independent.
        for (boolean flag : new boolean[]{true, false}) {
            RotationHarness.configureDeterministic(100, 0);
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            bribeDefaults();
            BribeConfigPane.NEW_SINGERS_BEAT_BRIBES = flag;
            // two veterans in R2
            queueSong(re, pe, "Vet1", "nb" + flag + "-1", SONGS[0]);
            queueSong(re, pe, "Vet2", "nb" + flag + "-2", SONGS[1]);
            // Both veterans sing their first songs and queue again, leaving two later-round
            // entries before the bribe.
            pe.dequeueTopSong(); pe.dequeueTopSong(); // R1 sung
            queueSong(re, pe, "Vet1", "nb" + flag + "-1", SONGS[2]);
            queueSong(re, pe, "Vet2", "nb" + flag + "-2", SONGS[3]);
            java.util.List<PlaylistEntry> pl = pe.getCurrentPlaylist();
            PlaylistEntry v1 = null, v2 = null;
            for (PlaylistEntry e : pl) {
                if (e.played) continue;
                // The suffix match relies on hashes ending in -1, -2 and -v, and only unplayed
                // entries are kept.
                if (e.singerHash.endsWith("-1")) v1 = e;
                if (e.singerHash.endsWith("-2")) v2 = e;
            }
            // bribe Vet2's R2 entry over Vet1
            boolean bribed = pe.applyBribeMove(v2.entryHash, v1.entryHash, 100).status;
            // The setup bribe pays 100 to move the second veteran's entry above the first's.
            assertCondition("NSBB=" + flag + ": setup bribe applied", bribed);
            // The round is recorded right after the bribe, so the ON branch can show that the
            // virgin's arrival did not change it.
            int bribedRound = v2.targetRotation;

            // a virgin joins now
            queueSong(re, pe, "Virgin", "nb" + flag + "-v", SONGS[4]);
            // Factor 100 pushes the virgin toward the front, and the flag decides whether the
            // bribed entry still holds it back.
            java.util.List<PlaylistEntry> after = pe.getCurrentPlaylist();
            int vPos = -1, bPos = -1;
            for (int i = 0; i < after.size(); i++) {
                if (after.get(i).played) continue;
                if (after.get(i).singerHash.endsWith("-v")) vPos = i;
                if (after.get(i) == v2) bPos = i;
            }
            // ON expects the virgin ahead of the bribed entry, with that entry's pin, lock, value
            // and round unchanged; OFF expects the virgin behind it.
            if (flag) {
                assertCondition("NSBB=ON: virgin placed AHEAD of the bribed song",
                        vPos >= 0 && bPos > vPos);
                // the bribed song keeps pin, bribeValue and round
                assertCondition("NSBB=ON: bribed song kept its pin, flags and round",
                        v2.override && v2.locked && v2.bribeValue > 0
                        && v2.targetRotation == bribedRound);
            } else {
                assertCondition("NSBB=OFF: virgin stays behind the bribed song (old behavior)",
                        vPos > bPos);
            }
        }
        RotationHarness.configureDeterministic(0, 0);
        bribeDefaults();
    }

    /** The three hard limits of the bribe system cannot be toggled off. */
    static void testBribeHardLimits() {
        System.out.println("-- Test: bribe hard limits --");

        // (1) already-played entries are never overridable, ALLOW_BRIBE_PAST_KJ_PIN on.
        RotationHarness.configureDeterministic(0, 0);
        // Case (1): even with passing KJ pins allowed, a played entry must still block the jump.
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        bribeDefaults(); BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN = true;
        java.util.List<PlaylistEntry> pl = seedQueue(re, pe, "hl-a-", 4);
        // The top entry is played here, so a jump from index 3 to index 0 must end against it.
        pe.dequeueTopSong(); // the top entry is now played
        assertCondition("Hard limit: cannot bribe over a played entry even with all toggles ON",
                !pe.applyBribeMove(pl.get(3).entryHash, pl.get(0).entryHash, 100).status);

        // (2) MIN_SINGERS_TO_BRIBE — refused below, offered at threshold.
        re = createRotationEngine(); pe = createPlaylistEngine(re);
        // Case (2): with the minimum at 4, a three-singer queue must refuse the bribe, and its
        // table must list the row but mark it unavailable.
        bribeDefaults(); BribeConfigPane.MIN_SINGERS_TO_BRIBE = 4;
        pl = seedQueue(re, pe, "hl-c-", 3);
        assertCondition("Hard limit: bribing refused below MIN_SINGERS_TO_BRIBE",
                !pe.applyBribeMove(pl.get(2).entryHash, pl.get(0).entryHash, 100).status);
        assertCondition("Hard limit: cost table marks rows unavailable below the minimum",
                tableRowUnavailable(pe, pl.get(2).entryHash, pl.get(0).entryHash));
        // Adding a fourth singer meets the minimum, so the same jump between the original entries
        // must then be accepted.
        queueSong(re, pe, "S3", "hl-c-3", SONGS[3]);
        assertCondition("Hard limit: bribing opens once the minimum is met",
                pe.applyBribeMove(pl.get(2).entryHash, pl.get(0).entryHash, 100).status);
        // Reset by hand because bribeDefaults does not touch MIN_SINGERS_TO_BRIBE.
        BribeConfigPane.MIN_SINGERS_TO_BRIBE = 0;

        // (3) HIGHEST_BRIBE_SLOT cap.
        re = createRotationEngine(); pe = createPlaylistEngine(re);
        // Case (3): with HIGHEST_BRIBE_SLOT at 3, landing above index 2 puts the entry at
        // one-based slot 3, which is allowed, while landing above index 0 would be slot 1 and is
        // refused. costToSkip returning -1 shows that the capped row is not offered at all.
        bribeDefaults(); BribeConfigPane.HIGHEST_BRIBE_SLOT = 3;
        pl = seedQueue(re, pe, "hl-b-", 5);
        assertCondition("Hard limit: HIGHEST_BRIBE_SLOT blocks a jump above the cap",
                !pe.applyBribeMove(pl.get(4).entryHash, pl.get(0).entryHash, 100).status);
        assertCondition("Hard limit: a jump to exactly the cap slot is allowed",
                pe.applyBribeMove(pl.get(4).entryHash, pl.get(2).entryHash, 100).status);
        // the table must not offer rows above the cap
        assertCondition("Hard limit: capped rows are absent from the offered cost table",
                costToSkip(pe, pl.get(3).entryHash, pl.get(0).entryHash) == -1);
        // Restores the baseline, including HIGHEST_BRIBE_SLOT 0, for later tests.
        bribeDefaults();
    }

    /**
     * For every offered cost-table row, actually pay it: applyBribeMove
     * must succeed iff the table marks it available. Covers four toggle configurations.
     */
    static void testBribeTableMatchesEnforcement() {
        System.out.println("-- Test: cost table <-> enforcement agreement --");
        RotationHarness.configureDeterministic(0, 0);
        // checked counts rows that were paid, and mismatches counts rows where the table and
        // enforcement disagreed; the final check also needs checked above zero, so a run that
        // probes nothing cannot pass.
        int checked = 0, mismatches = 0;
        // Each row sets the permissions in the order KJ pin, snipe, wait time, position lock: all
        // off, all on, and two alternating mixes.
        boolean[][] configs = {
                {false, false, false, false}, {true, true, true, true},
                {false, true, false, true},   {true, false, true, false}
        };
        for (boolean[] cfg : configs) {
          // two passes per config: plain queue, and one with dynamic locks active
          for (int variant = 0; variant < 2; variant++) {
            RotationEngine re = createRotationEngine();
            PlaylistEngine pe = createPlaylistEngine(re);
            bribeDefaults();
            BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN    = cfg[0];
            BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE     = cfg[1];
            BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME = cfg[2];
            BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK  = cfg[3];
            BribeConfigPane.BRIBE_MULT_SNIPE = 200; BribeConfigPane.BRIBE_MULT_KJ_PIN = 150;
            // Variant 1 adds two dynamically locked songs. DYN_LOCK_MIN_QUEUED is not set here and
            // keeps the 0 that earlier tests left.
            if (variant == 1) KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 2;
            // The prefix mixes the config string's hashCode with the variant, so each of the 4 × 2
            // boards uses its own singer hashes.
            String p = "ag-" + Arrays.toString(cfg).hashCode() + "-" + variant + "-";
            java.util.List<PlaylistEntry> pl = seedQueue(re, pe, p, 6);
            // victims exercising the toggled classes
            PlaylistEntry kjVictim = pl.get(1); kjVictim.override = true;
            PlaylistEntry snipeVictim = pl.get(2); snipeVictim.override = true; snipeVictim.bribeValue = 300;
            // The briber is the last of six entries, so every other entry, including the KJ-pinned
            // victim at 1 and the snipe victim at 2, lies ahead of it.
            PlaylistEntry briber = pl.get(5);
            ArrayList<BribeTableEntry> table =
                    pe.getBribeCostTable(briber.entryHash);
            // A null table leaves nothing to probe on this board, and the lock count is still
            // reset before skipping.
            if (table == null) { KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 0; continue; }
            for (BribeTableEntry row : table) {
                // Rows without a positive cost are not paid and do not count as checked.
                if (row.costToSkipCents <= 0) continue; // rows without a cost
                // pay the exact table cost and compare with the table's availability
                java.util.List<String> before = new ArrayList<>();
                // The entry-hash order is saved before the move so the briber can be put back
                // afterwards.
                for (PlaylistEntry e : pe.getCurrentPlaylist()) before.add(e.entryHash);
                boolean applied = pe.applyBribeMove(briber.entryHash, row.entryHash,
                        row.costToSkipCents).status;
                checked++;
                // A mismatch is logged with the config, variant and row, and the loop goes on to
                // probe the remaining rows.
                if (applied != row.available) {
                    mismatches++;
                    System.out.println("   MISMATCH cfg=" + Arrays.toString(cfg)
                            + " variant=" + variant + " row=" + row.karaokeSingerName
                            + " table.available=" + row.available + " enforcement=" + applied);
                }
                if (applied) {
                    // reset the board for the next probe
                    java.util.List<PlaylistEntry> now = pe.getCurrentPlaylist();
                    int from = now.indexOf(briber);
                    int to = before.indexOf(briber.entryHash);
                    // Clearing the pin, lock and bribe value and moving the briber back to its
                    // saved index restores the board, so each row is probed from the same starting
                    // order; the table itself is not read again.
                    briber.override = false; briber.locked = false; briber.bribeValue = 0;
                    // moveEntry runs only when both indexes were found and differ.
                    if (from >= 0 && to >= 0 && from != to) pe.moveEntry(from, to);
                }
            }
            KaraokeConfigPane.DYN_LOCK_NUM_SONGS = 0;
          }
        }
        // The check name reports both counts, so a failing run shows how many rows were probed.
        assertCondition("Agreement: " + checked + " offered rows probed, "
                + mismatches + " table/enforcement mismatches",
                mismatches == 0 && checked > 0);
        bribeDefaults();
    }

    /** True iff the table row for {@code skipHash} exists and is unavailable. */
    private static boolean tableRowUnavailable(PlaylistEngine pe, String entryHash,
                                                String skipHash) {
        // The result is true only when a matching row exists and is marked unavailable; a missing
        // table or missing row gives false.
        ArrayList<BribeTableEntry> t = pe.getBribeCostTable(entryHash);
        if (t == null) return false;
        for (BribeTableEntry b : t) {
            if (b.entryHash.equals(skipHash)) return !b.available;
        }
        return false;
    }

    /** Cost from the offered table for a specific skipped entry, or -1 if not offered. */
    private static int costToSkip(PlaylistEngine pe, String entryHash, String skipHash) {
        // -1 means either no table or no row for the skipped entry, and callers compare with -1 to
        // detect withheld rows; any other value is the quoted cost in cents.
        ArrayList<BribeTableEntry> t = pe.getBribeCostTable(entryHash);
        if (t == null) return -1;
        for (BribeTableEntry b : t) {
            if (b.entryHash.equals(skipHash)) return b.costToSkipCents;
        }
        return -1;
    }

    /** Eyeball run of the debug-file path: 4 singers × 2 rounds with KJ pin. */
    static void testDebugNightEyeball() {
        System.out.println("-- Test: 4-singer 2-round debug night (GENERATE_ROTATION_DEBUG) --");
        RotationHarness.configureDeterministic(75, 0);
        // The debug-file flag is on only for this test and is switched off again in finally.
        KaraokeConfigPane.GENERATE_ROTATION_DEBUG = true;
        RotationEngine re = createRotationEngine();
        PlaylistEngine pe = createPlaylistEngine(re);
        // This test also gives the rotation engine the playlist engine, so the two are linked both
        // ways.
        re.registerPlaylistEngine(pe);
        try {
            String[] names = {"Amber", "Blake", "Chloe", "Derek"};
            // R1: everyone sings once
            for (int i = 0; i < 4; i++) queueSong(re, pe, names[i], "dn-" + i, SONGS[i]);
            // Four singers each queue and sing once.
            for (int i = 0; i < 4; i++) pe.dequeueTopSong();
            // R2: everyone again
            for (int i = 0; i < 4; i++) queueSong(re, pe, names[i], "dn-" + i, SONGS[i + 4]);
            // All four queue again, and one of those songs is played before the newcomer joins.
            pe.dequeueTopSong(); // one R2 song sung
            // a 5th singer joins fresh mid-night
            queueSong(re, pe, "Newcomer", "dn-new", SONGS[8]);
            // KJ moves the last entry up one slot → override + locked
            java.util.List<PlaylistEntry> pl = pe.getCurrentPlaylist();
            // last ends as the index of the final unplayed entry in the list.
            int last = -1;
            for (int i = 0; i < pl.size(); i++) if (!pl.get(i).played) last = i;
            PlaylistEntry moved = pl.get(last);
            // Moving from last to last - 1 is a one-slot KJ move; the test expects the moved entry
            // at the new index with both override and locked set.
            pe.overridePlaylistEntryQueueLocation(last, last - 1);
            assertCondition("Debug night: KJ move stuck (override+locked at new slot)",
                    pe.getCurrentPlaylist().indexOf(moved) == last - 1
                    && moved.override && moved.locked);
            while (pe.getPlaylistSize() > 0) pe.dequeueTopSong();
            // fairness: all four vets sang twice, the newcomer once
            boolean fair = true;
            // After draining, each veteran must have sung twice and the newcomer once; &= keeps
            // fair false once any check fails.
            for (int i = 0; i < 4; i++) {
                fair &= re.getRotationEntry("dn-" + i).numberOfSongsSung() == 2;
            }
            fair &= re.getRotationEntry("dn-new").numberOfSongsSung() == 1;
            assertCondition("Debug night: every singer sang once per round", fair);
            assertCondition("Debug night: invariants clean at end",
                    RotationInvariants.check(pe, re).isEmpty());

            // Rotation drag reorder + removal never drop a singer.
            int before = re.getSingerCount();
            // Dragging rotation position 3 to 0 must move the fourth singer to the front while the
            // singer count stays the same.
            re.overrideRotationEntryLocation(3, 0); // last -> first
            assertCondition("Debug night: rotation drag reordered the list",
                    re.getSingerPosition("dn-3") == 0
                    && re.getSingerCount() == before);
            // Removing the second singer must lower the count by one and give that hash position
            // -1.
            re.removeSingerFromRotation("dn-1");
            assertCondition("Debug night: singer removal shifts the rest up",
                    re.getSingerCount() == before - 1
                    && re.getSingerPosition("dn-1") == -1);
        } finally {
            // finally runs even if a check throws, switching debug output off, closing the debug
            // file and restoring zero settings before any exception reaches main.
            KaraokeConfigPane.GENERATE_ROTATION_DEBUG = false;
            pe.closeRotationDebugFile();
            RotationHarness.configureDeterministic(0, 0);
        }
    }

    /** Create a RotationEngine for tests. */
    private static RotationEngine createRotationEngine() {
        // The arguments false and null are passed as they stand, and every test builds its
        // rotation engine through this one call.
        return new RotationEngine(false, null);
    }

    /** Create a PlaylistEngine with the rotation engine registered. */
    private static PlaylistEngine createPlaylistEngine(RotationEngine re) {
        // Only the playlist engine is told about the rotation engine here; the reverse link is
        // made only in the debug-night test.
        PlaylistEngine pe = new PlaylistEngine();
        pe.registerRotationEngine(re);
        return pe;
    }

    /** Queue a song for a singer, properly tracking rotation state. */
    private static void queueSong(RotationEngine re, PlaylistEngine pe, String singerName,
                                   String singerHash, String songTitle) {
        Song song = new Song();
        song.setSongTitle(songTitle);
        song.setArtistName("Test Artist");
        song.setSongFilename("test.zip");
        song.setSongPath("/test");
        // Song hashes join System.nanoTime with a draw from the shared generator, so each queued
        // song gets its own hash and every call advances the generator.
        song.setSongHash("hash-" + System.nanoTime() + "-" + rng.nextInt(10000));
        song.setSongLength(240);

        // Register singer in rotation
        RotationEntry rotEntry = re.addSingerToRotation(singerName, singerHash);

        // Create playlist entry with full rotation metadata
        PlaylistEntry ple = new PlaylistEntry(singerName, singerHash, "", song);
        // The singer is registered in rotation first, and the returned entry supplies the round,
        // repeat count and index copied onto the playlist entry before the insert point is
        // computed. On null, the entry is inserted with its default fields.
        if (rotEntry != null) {
            ple.targetRotation = rotEntry.rotationCurrentEntered;
            ple.originalRotation = ple.targetRotation;
            ple.singerRepeatValue = rotEntry.numberOfSongsEntered;
            ple.targetRotationIndex = rotEntry.rotationCurrentIndex;
        }

        // Insert at computed position
        int insertIndex = pe.getPlaylistInsertPoint(ple);
        // The insert index depends on the fields copied above and on the current queue.
        pe.addEntryToPlaylist(insertIndex, ple);
    }

    private static String playlistSummary(List<PlaylistEntry> pl) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pl.size(); i++) {
            // Names are joined with " -> ", and played entries are tagged "(played)"; for example,
            // two entries whose second was played print as "A -> B(played)".
            if (i > 0) sb.append(" -> ");
            sb.append(pl.get(i).karaokeSingerName);
            if (pl.get(i).played) sb.append("(played)");
        }
        return sb.toString();
    }

    private static void assertCondition(String name, boolean condition) {
        // assertCondition never throws, so a failing check is counted and the calling test carries
        // on to its later checks.
        if (condition) {
            System.out.println("   PASS: " + name);
            passed++;
        } else {
            System.out.println("   FAIL: " + name);
            failed++;
        }
    }
}
