package DrabeRel.Simulation;

import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reusable structural invariants over a {@link PlaylistEngine} +
 * {@link RotationEngine} pair.
 */
public class RotationInvariants {

    /**
     * Back-to-back, round-order and counter invariants.
     *
     * @return list of human-readable violations; empty means clean.
     */
    public static List<String> check(PlaylistEngine pe, RotationEngine re) {
        final List<String> violations = new ArrayList<>();
        final List<PlaylistEntry> pl = pe.getCurrentPlaylist();

        // BACK-TO-BACK: the same singer must not hold two adjacent unplayed
        // slots in the same target round while more than one singer has
        // unplayed entries. Pairs involving an override/locked/standby/filler
        // entry are excluded.
        final Set<String> unplayedSingers = new HashSet<>();
        for (PlaylistEntry e : pl) {
            // Singer hashes are compared case-insensitively here and below; a null singerHash
            // would throw.
            if (!e.played && !e.singerHash.isEmpty()) {
                unplayedSingers.add(e.singerHash.toLowerCase());
            }
        }
        PlaylistEntry prevUnplayed = null;
        for (PlaylistEntry e : pl) {
            if (e.played) {
                continue;
            }
            if (prevUnplayed != null
                    && !e.singerHash.isEmpty()
                    && e.singerHash.equalsIgnoreCase(prevUnplayed.singerHash)
                    && e.targetRotation == prevUnplayed.targetRotation
                    && unplayedSingers.size() > 1
                    && !e.override && !e.locked && !e.isStandbyEntry && !e.isFiller
                    && !prevUnplayed.override && !prevUnplayed.locked
                    && !prevUnplayed.isStandbyEntry && !prevUnplayed.isFiller) {
                violations.add("BACK-TO-BACK: " + e.karaokeSingerName
                        + " has two adjacent unplayed slots in the SAME round R" + e.targetRotation
                        + " with " + unplayedSingers.size() + " singers holding unplayed entries");
            }
            // Advances on every unplayed entry, exempt ones included, so an exempt entry between
            // two same-singer entries breaks adjacency.
            prevUnplayed = e;
        }

        // ROUND ORDER: targetRotation must be non-decreasing over unplayed
        // normal entries; played/override/locked/standby/filler entries are
        // exempt.
        int lastTarget = -1;
        String lastName = null;
        for (PlaylistEntry e : pl) {
            if (e.played || e.override || e.locked || e.isStandbyEntry || e.isFiller) {
                continue;
            }
            if (lastTarget >= 0 && e.targetRotation < lastTarget) {
                violations.add("ORDER: " + e.karaokeSingerName + " R" + e.targetRotation
                        + " sits below " + lastName + " R" + lastTarget);
            }
            lastTarget = e.targetRotation;
            lastName = e.karaokeSingerName;
        }

        // COUNTERS: each singer's RotationEntry counters must match the
        // actual queue composition.
        for (RotationEntry r : re.getSingerNamesList()) {
            int unplayed = 0;
            int played = 0;
            for (PlaylistEntry e : pl) {
                // Played entries still count here, so numberOfSongsSung must equal every played
                // entry left in the playlist for that singer.
                if (!r.singerHash.equalsIgnoreCase(e.singerHash)) {
                    continue;
                }
                if (e.played) {
                    played++;
                } else {
                    unplayed++;
                }
            }
            if (r.numberOfSongsInQueue() != unplayed) {
                violations.add("COUNTER: " + r.getSingerName() + " numberOfSongsInQueue="
                        + r.numberOfSongsInQueue() + " but actual unplayed entries=" + unplayed);
            }
            if (r.numberOfSongsSung() != played) {
                violations.add("COUNTER: " + r.getSingerName() + " numberOfSongsSung="
                        + r.numberOfSongsSung() + " but actual played entries=" + played);
            }
        }
        return violations;
    }

    /**
     * Fairness of the next entry to play, checked before the dequeue mutates
     * the queue: a normal entry about to play must not have an unplayed normal
     * entry from an earlier round behind it.
     *
     * @return an "EXEMPT" string when the next entry is override/locked/standby/
     *         filler, a "FAIRNESS" violation string, or null.
     */
    public static String checkFairPlay(PlaylistEngine pe) {
        final List<PlaylistEntry> pl = pe.getCurrentPlaylist();
        PlaylistEntry next = null;
        for (PlaylistEntry e : pl) {
            if (!e.played) {
                next = e;
                break;
            }
        }
        if (next == null) {
            return null;
        }
        // An exempt next entry returns immediately and no earlier-round check is made.
        if (next.override || next.locked || next.isStandbyEntry || next.isFiller) {
            return "EXEMPT: next-to-play " + next.karaokeSingerName + " R" + next.targetRotation
                    + (next.isFiller ? " (filler)" : next.isStandbyEntry ? " (standby)" : " (override/bribe)");
        }
        for (PlaylistEntry e : pl) {
            if (e == next || e.played) {
                continue;
            }
            if (e.override || e.locked || e.isStandbyEntry || e.isFiller) {
                continue;
            }
            // Any earlier round anywhere behind the next entry fails, not just the adjacent one.
            if (e.targetRotation < next.targetRotation) {
                return "FAIRNESS: about to play " + next.karaokeSingerName + " R" + next.targetRotation
                        + " while " + e.karaokeSingerName + " R" + e.targetRotation + " is still unplayed";
            }
        }
        return null;
    }

    /**
     * REORDER-ONLY: the pre-enqueue hash sequence of existing entries must
     * appear as an order-preserving subsequence of the post-enqueue sequence.
     * Any lost entry or reordering breaks this.
     *
     * @return a violation string, or null.
     */
    public static String checkSubsequence(List<String> before, List<String> after) {
        int j = 0;
        for (String b : before) {
            boolean found = false;
            // j never moves back, so each match must come after the previous one; an entry in
            // before that was skipped over cannot be found later.
            while (j < after.size()) {
                if (after.get(j).equals(b)) {
                    found = true;
                    j++;
                    break;
                }
                j++;
            }
            if (!found) {
                return "REORDER: enqueue changed the relative order of existing entries (lost " + b + ")";
            }
        }
        return null;
    }
}
