/*
 * Simulates a karaoke rotation queue in memory, placing each singer's entry by a round number and
 * scanning for where it fits. `enqueue` works out a round target from the singer's counters and
 * `currentRound`/`maxRound`, then `scanInsertIndex` walks the queue and stops at the first entry
 * the new one may go ahead of. Played entries, KJ pins, bribes, configured locks and the
 * new-singer preference decide the stopping point. `play` consumes the head and moves the round
 * forward, and the bribe methods check config flags before moving entries upward. Rules come from
 * static fields of `KaraokeConfigPane` and `BribeConfigPane`, and `nowMs` acts as the clock for
 * wait-time checks.
 */
package DrabeRel.Simulation;

import DrabeRel.Config.BribeConfigPane;
import DrabeRel.Config.KaraokeConfigPane;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReferenceRotation
{
    /**
     * Counters per singer: `sung` counts played entries, `entered` counts entries added, `inQueue`
     * counts unplayed entries and `lastEntered` is the round of the latest entry; lookups match
     * `hash` ignoring case.
     */
    public static class Singer
    {
        public String name;
        public final String hash;
        public int sung, entered, inQueue, lastEntered;
        Singer(String n, String h) { name = n; hash = h; }
    }

    /**
     * A queued song; `target` is its round, `repeat` is the singer's nth entry, and `bribeValue`
     * holds the cents given to `bribeMove`. An override with zero `bribeValue` acts as a KJ pin.
     */
    public static class Entry
    {
        public final String id;
        public String singerHash;
        public int target, repeat;
        public boolean played, override, locked, standby, filler;
        public int bribeValue;
        public long enteredAtMs;
        Entry(String i) { id = i; }
    }

    public static class Placement { public int index, target; public boolean rejected; }

    public final List<Singer> singers = new ArrayList<>();
    public final List<Entry> queue = new ArrayList<>();
    /**
     * `currentRound` only moves forward in `play`; `maxRound` is the highest round handed out so
     * far.
     */
    public int currentRound = 1, maxRound = 1;
    /**
     * Simulated clock in milliseconds, set from outside; it stamps `enteredAtMs` and drives
     * wait-time locks.
     */
    public long nowMs = 0;

    public Singer singer(String h)
    {
        for (Singer s : singers) { if (s.hash.equalsIgnoreCase(h)) return s; }
        return null;
    }

    public int singerPosition(String h)
    {
        for (int i = 0; i < singers.size(); i++) { if (singers.get(i).hash.equalsIgnoreCase(h)) return i; }
        return -1;
    }

    public Entry entry(String id)
    {
        for (Entry e : queue) { if (e.id.equals(id)) return e; }
        return null;
    }

    /** Adds a singer's entry: rotation target, per-singer queue cap, new-singer preference. */
    public Placement enqueue(String name, String hash, String entryId, boolean kjBypass)
    {
        Placement p = new Placement();
        Singer s = singer(hash);
        // The cap only applies to known singers, `kjBypass` skips it, and a `MAX_SINGER_REPEAT`
        // below 1 turns it off; a rejection returns before any state changes.
        if (!kjBypass && KaraokeConfigPane.MAX_SINGER_REPEAT >= 1 && s != null
                && s.inQueue >= KaraokeConfigPane.MAX_SINGER_REPEAT)
        {
            p.rejected = true;
            return p;
        }
        if (s == null)
        {
            s = new Singer(name, hash);
            singers.add(s);
        }
        // Worked out before the counters go up at the end, so only a singer with no entries yet
        // counts as new.
        boolean isNewSinger = s.sung == 0 && s.entered == 0;

        int target;
        if (s.sung == 0 && s.inQueue == 0)
        {
            target = currentRound;
        }
        else
        {
            // Example: with `currentRound` 2 and one song queued, rv is 3. If `lastEntered` is 3,
            // rv becomes 4. The cap is max(`maxRound`+1, 3), so with `maxRound` 3 it stays 4.
            int rv = currentRound + s.inQueue;
            if (s.lastEntered >= rv) rv = s.lastEntered + 1;
            int cap = Math.max(maxRound + 1, currentRound + 1);
            if (rv > cap) rv = cap;
            target = rv;
        }
        if (target > maxRound) maxRound = target;

        Entry ne = new Entry(entryId);
        ne.singerHash = hash;
        ne.target = target;
        ne.repeat = s.entered + 1;
        ne.enteredAtMs = nowMs;
        // The index is chosen before `inQueue`, `entered` and `lastEntered` change, so the scan
        // sees the old counters.
        int idx = scanInsertIndex(ne, isNewSinger, target);
        queue.add(idx, ne);

        s.entered++;
        s.inQueue++;
        s.lastEntered = target;
        p.index = idx;
        p.target = target;
        return p;
    }

    /**
     * Counts entries passed in `idx` and stops at the first entry the new one goes ahead of. With
     * no stop it returns the queue size, and a standby stop puts the entry before the first
     * standby song.
     */
    private int scanInsertIndex(Entry ne, boolean isNewSinger, int newTarget)
    {
        int idx = 0;
        int numSingers = singers.size();
        int factor = KaraokeConfigPane.NEW_SINGER_PREFERENCE_FACTOR;
        for (Entry cur : queue)
        {
            Singer curSinger = singer(cur.singerHash);
            if (cur.played)
            {
                idx++;
                continue;
            }
            if (cur.standby) break; // end of real queue
            if (cur.override && cur.bribeValue == 0) { idx++; continue; } // KJ pins keep pos
            if (curSinger == null) { idx++; continue; } // entries without a known singer keep their position
            if (cur.override)
            {
                // a bribed entry is only passed when new singers may beat bribes
                // and the new singer outranks it
                if (BribeConfigPane.NEW_SINGERS_BEAT_BRIBES
                        && newSingerOutranks(isNewSinger, curSinger, cur, numSingers, factor)) break;
                idx++;
                continue;
            }
            if (lockType(cur, idx) != 0) { idx++; continue; } // locked by configured rules

            if (newSingerOutranks(isNewSinger, curSinger, cur, numSingers, factor)) break;

            // An entry for an earlier round always goes ahead of a later-round entry that is not
            // locked.
            if (newTarget < cur.target) break;
            if (newTarget == cur.target)
            {
                // With equal rounds, a strong preference factor keeps returning singers behind
                // first-time entries. Otherwise ties follow the order of the singers list.
                if (factor > 50 && cur.repeat == 1 && !isNewSinger) { idx++; continue; }
                if (singerPosition(ne.singerHash) >= 0
                        && singerPosition(ne.singerHash) < singerPosition(cur.singerHash))
                    break;
            }
            idx++;
        }
        return idx;
    }

    // a new singer outranks the slot of an experienced singer in the bottom part of the list
    private boolean newSingerOutranks(boolean isNewSinger, Singer curSinger, Entry cur,
                                      int numSingers, int factor)
    {
        // Example: 5 singers and factor 40 give a threshold of 4*60/100 = 2 (integer division), so
        // singers at positions 2 to 4 can be outranked.
        return isNewSinger && curSinger != null && curSinger.sung != 0 && factor > 0
                && singerPosition(cur.singerHash) >= (numSingers - 1) * (100 - factor) / 100;
    }

    // lock kind by priority: 1 wait-time, 2 dynamic, 3 relative, 4 override, 0 none
    private int lockType(Entry e, int idx)
    {
        // `scanInsertIndex` only checks for a nonzero result. Overrides are handled before this
        // call there, so kind 4 does not arise on that path.
        if (e.standby) return 0;
        if (waitTimeLocked(e, idx)) return 1;
        if (queue.size() > KaraokeConfigPane.DYN_LOCK_MIN_QUEUED
                && idx < KaraokeConfigPane.DYN_LOCK_NUM_SONGS) return 2;
        if (relativeLocked(idx)) return 3;
        if (e.override) return 4;
        return 0;
    }

    private boolean waitTimeLocked(Entry e, int idx)
    {
        if (e.standby) return false;
        // The limit is in minutes, compared with whole elapsed seconds; with a limit of 10 the
        // entry must have waited more than 600 s. It only applies to the singer's first unplayed
        // entry above `idx`.
        return !KaraokeConfigPane.NO_MAX_SINGER_WAIT_TIME
                && KaraokeConfigPane.MAX_SINGER_WAIT_TIME > 0
                && (nowMs - e.enteredAtMs) / 1000 > KaraokeConfigPane.MAX_SINGER_WAIT_TIME * 60L
                && isFirstUnplayedOfSinger(e, idx);
    }

    private boolean relativeLocked(int idx)
    {
        // Example: with 10 entries and `RELATIVE_LOCK` 30, idx 2 gives 30 and is locked, while idx
        // 3 gives 40 and is not.
        return KaraokeConfigPane.RELATIVE_LOCK <= 100 && queue.size() > 1
                && (idx + 1) * 100 / queue.size() <= KaraokeConfigPane.RELATIVE_LOCK;
    }

    // position lock: dynamic or relative
    private boolean positionLocked(Entry e, int idx)
    {
        if (e.standby) return false;
        boolean dyn = queue.size() > KaraokeConfigPane.DYN_LOCK_MIN_QUEUED
                && idx < KaraokeConfigPane.DYN_LOCK_NUM_SONGS;
        return dyn || relativeLocked(idx);
    }

    private boolean isFirstUnplayedOfSinger(Entry e, int idx)
    {
        for (int i = 0; i < idx && i < queue.size(); i++)
        {
            Entry earlier = queue.get(i);
            if (!earlier.played && earlier.singerHash.equalsIgnoreCase(e.singerHash)) return false;
        }
        return true;
    }

    /** Standby songs are appended at the queue end, each in a new round. */
    public Placement enqueueStandby(String name, String hash, String entryId)
    {
        Singer s = singer(hash);
        if (s == null)
        {
            s = new Singer(name, hash);
            singers.add(s);
        }
        maxRound++;
        Entry ne = new Entry(entryId);
        ne.singerHash = hash;
        ne.target = maxRound;
        ne.standby = true;
        ne.repeat = s.entered + 1;
        ne.enteredAtMs = nowMs;
        queue.add(ne);
        s.entered++;
        s.inQueue++;
        s.lastEntered = ne.target;
        Placement p = new Placement();
        p.index = queue.size() - 1;
        p.target = ne.target;
        return p;
    }

    /**
     * A filler has no singer, target 0 and counts as a pin, so scans never pass it and `play`
     * never advances the round with it.
     */
    public void enqueueFiller(String entryId)
    {
        Entry ne = new Entry(entryId);
        ne.singerHash = "";
        ne.filler = true;
        ne.override = true;
        ne.target = 0;
        ne.enteredAtMs = nowMs;
        queue.add(ne);
    }

    /** Marks the first unplayed entry as played and returns it. */
    public Entry play()
    {
        for (Entry e : queue)
        {
            if (!e.played)
            {
                e.played = true;
                Singer s = singer(e.singerHash);
                if (s != null)
                {
                    s.sung++;
                    // Clamped at zero so counters that were rolled back by removals cannot go
                    // negative.
                    s.inQueue = Math.max(0, s.inQueue - 1);
                }
                // rounds only advance for played non-override real songs
                if (!e.override && !e.standby && !e.filler && e.target >= 1
                        && e.target > currentRound)
                {
                    currentRound = e.target;
                }
                return e;
            }
        }
        return null;
    }

    /**
     * Removing a played entry leaves the counters alone; removing an unplayed one rolls back
     * `inQueue` and `entered`, but not `lastEntered` or `maxRound`.
     */
    public boolean remove(String entryId)
    {
        for (int i = 0; i < queue.size(); i++)
        {
            if (queue.get(i).id.equals(entryId))
            {
                Entry e = queue.remove(i);
                if (!e.played)
                {
                    Singer s = singer(e.singerHash);
                    if (s != null)
                    {
                        s.inQueue = Math.max(0, s.inQueue - 1);
                        s.entered = Math.max(0, s.entered - 1);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void removeSinger(String hash)
    {
        // Walking backwards keeps the indices still to be visited valid after each removal.
        for (int i = queue.size() - 1; i >= 0; --i)
        {
            if (queue.get(i).singerHash.equalsIgnoreCase(hash))
            {
                Entry e = queue.remove(i);
                if (!e.played)
                {
                    // roll the singer's inQueue/entered counters back
                    Singer s = singer(hash);
                    if (s != null)
                    {
                        s.inQueue = Math.max(0, s.inQueue - 1);
                        s.entered = Math.max(0, s.entered - 1);
                    }
                }
            }
        }
        // The singer record goes after its entries so `singer(hash)` above can still find it; only
        // the first match is removed.
        for (int i = 0; i < singers.size(); i++)
        {
            if (singers.get(i).hash.equalsIgnoreCase(hash))
            {
                singers.remove(i);
                break;
            }
        }
    }

    /** Moves an unplayed entry to another unplayed position and pins it there. */
    public void kjMove(int fromIndex, int toIndex)
    {
        // Out-of-range indices make this a silent no-op.
        if (fromIndex < 0 || fromIndex >= queue.size()) return;
        if (toIndex < 0 || toIndex >= queue.size()) return;
        Entry e = queue.get(fromIndex);
        if (e.played) return;               // played entries can't be moved
        if (queue.get(toIndex).played) return; // can't place above a played position
        queue.remove(fromIndex);
        // Zero `bribeValue` plus `override` makes this a KJ pin, which `scanInsertIndex` never
        // moves past. Because the entry is removed first, it ends up exactly at `toIndex`.
        e.override = true;
        e.locked = true;
        e.standby = false;
        queue.add(toIndex, e);
    }

    /** Whether a bribed entry may move past this entry. */
    public boolean bribeMayPass(Entry e, int idx)
    {
        if (e.played) return false;
        boolean allowed = true;
        // Bribed overrides follow the snipe flag and KJ pins follow the pin flag. Every lock that
        // applies must also be allowed by its own flag.
        if (e.override || e.locked)
            allowed &= e.bribeValue > 0
                    ? BribeConfigPane.ALLOW_BRIBE_PAST_SNIPE
                    : BribeConfigPane.ALLOW_BRIBE_PAST_KJ_PIN;
        if (waitTimeLocked(e, idx))
            allowed &= BribeConfigPane.ALLOW_BRIBE_PAST_WAIT_TIME;
        if (positionLocked(e, idx))
            allowed &= BribeConfigPane.ALLOW_BRIBE_PAST_POS_LOCK;
        return allowed;
    }

    /** Index of the Nth unplayed entry, above which a bribe may not move;
     *  0 when there is no such limit. */
    public int highestBribeableIndex()
    {
        // Example: with cap 3 and queue [played, U, U, U] it returns 3. With fewer unplayed
        // entries than the cap it returns 0, meaning no limit.
        int cap = BribeConfigPane.HIGHEST_BRIBE_SLOT;
        if (cap <= 0) return 0;
        int unplayed = 0;
        for (int i = 0; i < queue.size(); i++)
            if (!queue.get(i).played && ++unplayed >= cap) return i;
        return 0;
    }

    /** Whether enough distinct singers with unplayed, non-filler entries are queued. */
    public boolean bribingOpen()
    {
        int min = BribeConfigPane.MIN_SINGERS_TO_BRIBE;
        if (min <= 1) return true;
        Set<String> s = new HashSet<>();
        for (Entry e : queue)
            if (!e.played && !e.filler && !e.singerHash.isEmpty())
                s.add(e.singerHash.toLowerCase());
        return s.size() >= min;
    }

    /** Moves the entry directly ahead of the skipped entry as a bribe, if every
     *  entry it passes allows that, and takes over the skipped entry's round. */
    public boolean bribeMove(String entryId, String skipId, int costCents)
    {
        if (!bribingOpen()) return false;
        int entryIndex = -1, skipIndex = -1;
        for (int i = 0; i < queue.size(); i++)
        {
            if (queue.get(i).id.equals(entryId)) entryIndex = i;
            else if (queue.get(i).id.equals(skipId)) skipIndex = i;
        }
        if (entryIndex < 0 || skipIndex < 0) return false;
        Entry entry = queue.get(entryIndex);
        Entry skip = queue.get(skipIndex);
        if (entry.played || skip.played) return false;
        // Bribes only move an entry upward, ahead of an entry that is above it.
        if (skipIndex >= entryIndex) return false;
        if (skipIndex < highestBribeableIndex()) return false;
        // Each unplayed entry from the skipped one down to just above the moving one must allow
        // the pass.
        for (int i = skipIndex; i < entryIndex; i++)
            if (!queue.get(i).played && !bribeMayPass(queue.get(i), i)) return false;
        queue.remove(entryIndex);
        entry.bribeValue = costCents;
        entry.locked = true;
        entry.override = true;
        entry.standby = false;
        queue.add(skipIndex, entry);
        // After the insert, the skipped entry sits at skipIndex+1, and the bribed entry takes over
        // its round.
        entry.target = queue.get(skipIndex + 1).target;
        return true;
    }

    public void changeName(String hash, String newName)
    {
        Singer s = singer(hash);
        if (s != null) s.name = newName;
    }

    /**
     * Builds a compact string of queue order and flags, for example `P:abc:R1|def:R2*|`. Here `P:`
     * marks played, `*` marks override, `~` marks standby, and `<filler>` stands for an empty
     * hash.
     */
    public String signature()
    {
        StringBuilder sb = new StringBuilder();
        for (Entry e : queue)
            sb.append(e.played ? "P:" : "").append(e.singerHash.isEmpty() ? "<filler>" : e.singerHash)
                    .append(":R").append(e.target)
                    .append(e.override ? "*" : "").append(e.standby ? "~" : "")
                    .append("|");
        return sb.toString();
    }
}
