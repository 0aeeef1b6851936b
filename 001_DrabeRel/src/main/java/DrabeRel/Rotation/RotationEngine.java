package DrabeRel.Rotation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Singer.KaraokeSinger;
import DrabeRel.Utils.Msg;
import DrabeRel.XML.XMLParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RotationEngine {
	// List where we store the order of and number of singers currently in the rotation.	
	private List<RotationEntry>rotationEntryList = new CopyOnWriteArrayList<RotationEntry>(); 	
	
	/**
	 * Only ever increases, except when the rotation is cleared, so removed singers' numbers are
	 * not reused.
	 */
	private int singerIndex = 0;
	private int currentRotationRound = 1;
	// Highest rotation round assigned to anyone so far. Separate from the round
	// counter so standby players can claim a round number beyond everything queued.
	private int maxRotationRound = 1;

	// Per-round index: rotationCurrentIndex = roundIndexList[round].incIndex().
	private ArrayList<RoundIndex> roundIndexList = new ArrayList<RoundIndex>(100);

	// GUI that receives rotation update callbacks.
	private RotationPane rp;	
	// The playlist engine it is attached to.
	protected PlaylistEngine pe;
	private DatabaseManager dbm;
	
	public RotationEngine(boolean loadFromXml, RotationPane rp) {
		currentRotationRound = 1;
		this.rp = rp;
		
		for (int i=0;i<100;i++) {
			roundIndexList.add(new RoundIndex());
		}
		if (loadFromXml==true) {
			loadRotationEngineState();
		}

	}
	
	// Index for a rotation round, growing the list on demand.
	private RoundIndex roundIndex(int round) {
		// Grows the list so any round number is valid; round 0 has a slot but is never assigned
		// here.
		while (roundIndexList.size() <= round) {
			roundIndexList.add(new RoundIndex());
		}
		return roundIndexList.get(round);
	}

	/**
	 * Adds a singer to the rotation, or updates their entry if they are already in it.
	 * 
	 * The core rule for declaring which round a singer's next song lands on.
	 * @param karaokeSingerName the singer's display name
	 * @param singerHash the singer's hash
	 * @return the singer's rotation entry.
	 */
	public RotationEntry addSingerToRotation(String karaokeSingerName, String singerHash) {
		RotationEntry rotationEntry = null;
		int index = 0;
		boolean newSinger = true;
		int i;
		for (i=0;i<rotationEntryList.size();i++) {
			// Hashes compare ignoring case throughout this class, so the same hash in different
			// casing refers to one entry.
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				rotationEntry = rotationEntryList.get(i);
				rotationEntry.isNewSinger = false;
				newSinger = false;
				index=i;
				break;
			}
		}
		if (newSinger) {
			// They are new singer. Get them stored in the rotation list.
			singerIndex++;
			// Hand out a fresh bribe-credit allowance for the new session.
			SingerDatabaseEntry sdbe = (dbm != null && dbm.sdb != null) ? dbm.sdb.getUserByHash(singerHash) : null;
			if (dbm != null && dbm.sdb != null && sdbe != null) {
				dbm.sdb.resetBribeCreditsThisSession(sdbe);
			}
			// Singer not in queue
			rotationEntry = new RotationEntry(karaokeSingerName, singerHash, singerIndex);
			if (sdbe != null) rotationEntry.realName = RotationEntry.realNameOf(sdbe);
			// New players sign into the current round.
			rotationEntry.rotationLastEntered = 0;
			rotationEntry.rotationCurrentEntered = currentRotationRound;
			if (currentRotationRound > maxRotationRound) {
				maxRotationRound = currentRotationRound;
			}
			// One song in queue (on signup)
			rotationEntry.numberOfSongsInQueue = 1;
			rotationEntry.numberOfSongsEntered = 1;
			// The per-round index orders singers who share a round by arrival.
			rotationEntry.rotationCurrentIndex = roundIndex(currentRotationRound).incIndex();
			rotationEntry.rotationEntryIndex = singerIndex;
			rotationEntryList.add(rotationEntry);
			if (pe != null) {
				pe.rotationDebug("  [RotEngine] NEW SINGER: " + karaokeSingerName
						+ " rotationCurrentEntered=" + rotationEntry.rotationCurrentEntered
						+ " rotationCurrentIndex=" + rotationEntry.rotationCurrentIndex
						+ " currentRotationRound=" + currentRotationRound);
			}
		} else {
			// They are returning. Update their info.
			if (rotationEntry.numberOfSongsSung==0 && rotationEntry.numberOfSongsInQueue==0) {
				// Singer who has entered before but never sung and has nothing queued:
				// they join the current rotation round.
				rotationEntry.rotationLastEntered = rotationEntry.rotationCurrentEntered;
				rotationEntry.rotationCurrentEntered = currentRotationRound;
				rotationEntry.rotationCurrentIndex = roundIndex(currentRotationRound).incIndex();
				rotationEntry.numberOfSongsEntered++;
				rotationEntry.numberOfSongsInQueue++;
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] RETURNING VIRGIN " + karaokeSingerName
							+ ": rotationCurrentEntered = " + currentRotationRound
							+ " (current round; standard virgin rule)");
				}
			} else {
				// Returning singer with prior activity. Candidate round is the current
				// round plus their songs in queue; it must lie past their previous round
				// and is capped at one past the highest round assigned so far.
				int rv = currentRotationRound + rotationEntry.numberOfSongsInQueue;
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] " + karaokeSingerName
							+ ": rv = currentRotationRound(" + currentRotationRound
							+ ") + songsInQueue(" + rotationEntry.numberOfSongsInQueue + ") = " + rv);
				}
				rotationEntry.rotationLastEntered = rotationEntry.rotationCurrentEntered;
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] rotationLastEntered set to "
							+ rotationEntry.rotationLastEntered
							+ " (was rotationCurrentEntered)");
				}
				// Strict-monotonic: always at least one round past the previous one.
				if (rotationEntry.rotationLastEntered >= rv) {
					if (pe != null) {
						pe.rotationDebug("  [RotEngine] lastEntered("
								+ rotationEntry.rotationLastEntered + ") >= rv(" + rv
								+ "), bumping rv to " + (rotationEntry.rotationLastEntered + 1));
					}
					rv = rotationEntry.rotationLastEntered + 1;
				}
				// One-more-rotation cap.
				int cap = Math.max(maxRotationRound + 1, currentRotationRound + 1);
				if (rv > cap) {
					if (pe != null) {
						pe.rotationDebug("  [RotEngine] rv(" + rv + ") > cap(" + cap
								+ ") [max(maxRotationRound+1=" + (maxRotationRound + 1)
								+ ", currentRotationRound+1=" + (currentRotationRound + 1)
								+ ")], capping to " + cap);
					}
					rv = cap;
				}
				rotationEntry.rotationCurrentEntered = rv;
				rotationEntry.rotationCurrentIndex = roundIndex(rv).incIndex();
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] RESULT " + karaokeSingerName
							+ ": rotationCurrentEntered = " + rv
							+ "  maxRotationRound = " + maxRotationRound
							+ "  numberOfSongsEntered = " + (rotationEntry.numberOfSongsEntered + 1));
				}
				// Only raises maxRotationRound and never lowers it, so nextStandbyRound always
				// returns a round past every round assigned here.
				if (rv > maxRotationRound) {
					maxRotationRound = rv;
				}
				rotationEntry.numberOfSongsEntered++;
				rotationEntry.numberOfSongsInQueue++;
			}
		}
		callRotationPaneUpdate();
		saveRotationEngineState();
		return rotationEntry;
	}
	
	/**
	 * Removes a user from queue/rotation if they decide to leave it.
	 * @param singerHash The player to remove.
	 * @return true if removed, false if not in the rotation.
	 */
	public boolean removeSingerFromRotation(String singerHash) {
		int index = 0;
		boolean newSinger = true;
		int i;
		for (i=0;i<rotationEntryList.size();i++) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				newSinger = false;
				index=i;
				break;
			}
		}
		if (newSinger) {
			// Singer not in queue
			return false;
		} else {
			// The name is read before removal because the index then points at the next singer.
			String removedName = rotationEntryList.get(index).karaokeName;
			rotationEntryList.remove(index);
			if (pe != null) {
				pe.rotationDebug("  [RotEngine] REMOVED FROM ROTATION: " + removedName
						+ " (was #" + (index + 1) + ") \u2014 singers below shift up");
				pe.rotationDebug(rotationSummary());
			}
			callRotationPaneUpdate();
			saveRotationEngineState();
			return true;
		}
	}
	
	/**
	 * Copies the singer database's current karaoke name into the matching rotation entry. Returns
	 * false when there is no database, no entry, an empty name, or the hash is not in the
	 * rotation.
	 */
	public boolean checkNameUpdate(String singerHash) {
		int i = 0;
		// Latest karaoke name for this hash comes from the singer database.
		SingerDatabaseEntry sdbe = (dbm != null && dbm.sdb != null) ? dbm.sdb.getUserByHash(singerHash) : null;
		if (sdbe == null) {
			return false;
		}
		String dbName = sdbe.karaokeName;
		// An empty database name never overwrites the rotation name.
		if (dbName.isEmpty())
			return false;
	
		while (rotationEntryList.size() > i) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				if (rotationEntryList.get(i).karaokeName.equals(dbName)==false) {
					// If it's not already updated.
					rotationEntryList.get(i).karaokeName = dbName;
				}
				// Runs even when the name was already current, so a match always refreshes the
				// pane, saves, and notifies the playlist engine.
				callRotationPaneUpdate();
				saveRotationEngineState();
				// pe is used here without a null test, unlike elsewhere in this class, so a
				// registered PlaylistEngine is required whenever a matching entry is found.
				pe.changeSingerName(singerHash, dbName);
				return true;
			}
			i++;
		}
		
		return false;
	}	
	
	public void clearCurrentRotation() {
		rotationEntryList.clear();
		currentRotationRound = 1;
		// Reset to 0, not 1 as the constructor sets it, so the first standby round claimed after a
		// clear is 1.
		maxRotationRound = 0;
		singerIndex = 0;
		// Resets the counters without shrinking the list, so rounds grown by roundIndex stay
		// allocated.
		for (RoundIndex ri : roundIndexList) {
			ri.reset();
		}
		callRotationPaneUpdate();
		saveRotationEngineState();
	}
	
	/**
	 * States if someone is able to join the rotation. First checks if they
	 * have too many songs in queue, then whether the queue is sold out.
	 * @param singerHash The singer who wants to join.
	 * @return a Msg with status true if they may queue, otherwise false and the reason.
	 */
	public Msg okToAddToRotation(String singerHash) {
		Msg msg = new Msg();
		// A MAX_SINGER_REPEAT below 1 turns off the per-singer limit; an empty rotation skips the
		// check.
		if (KaraokeConfigPane.MAX_SINGER_REPEAT>=1 && rotationEntryList.size()>=1) {
			int j;
			for (j=0;j<rotationEntryList.size();j++) {
				if (singerHash.equalsIgnoreCase(rotationEntryList.get(j).singerHash)
						&& rotationEntryList.get(j).numberOfSongsInQueue>=KaraokeConfigPane.MAX_SINGER_REPEAT) {
					msg.status=(false);
					msg.message="[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE";
					return msg;
				}
			}
		}
		
		// Check if we're full
		if (KaraokeConfigPane.NEVER_CLOSES==false && pe.songQueuesLeft()<1) {
			// No more songs in queue possible.
			msg.status=(false);
			msg.message="[STATUS]=FAIL[MESSAGE]=SOLDOUT";
			return msg;
		}
		
		// If we didn't return yet, approve.
		msg.status=(true);
		msg.message="[STATUS]=SUCCESS[MESSAGE]=OKTOQUEUE";
		return msg;
	}
	public boolean okToQueue(String singerHash){
		if (KaraokeConfigPane.MAX_SINGER_REPEAT<1) {
			return true;
		}
		RotationEntry rote = getRotationEntry(singerHash);
		if (rote == null) {
			return true;
		}
		if (rote.numberOfSongsInQueue>=KaraokeConfigPane.MAX_SINGER_REPEAT){
			return false;
		} else {
			return true;
		}
	}
	
	// Always -1: new singers are put at the end of the rotation.
	private int getRotationInsertPoint(KaraokeSinger singer) {
		int insertAtIndex = -1;
		return insertAtIndex;
	}

	
	/**
	 * Tells you how many people are in the rotation.
	 * @return an int giving the size of the rotation.
	 */
	public int getRotationSize() {
		int numSingers = 0;
		if (rotationEntryList!=null) {
			numSingers = rotationEntryList.size();
		}
		return numSingers;
	}
	
	public void callRotationPaneUpdate() {
		if (rp != null) {
			rp.updateRotationInfoDisplay(rotationEntryList);
		}
	}
	
	/**
	 * Does nothing unless both indexes lie within the list. Removing and reinserting means
	 * newIndex is the final position, counted after the removal.
	 */
	public void overrideRotationEntryLocation(int oldIndex, int newIndex) {
		if (oldIndex> -1 && newIndex>-1 && oldIndex < rotationEntryList.size() && newIndex < rotationEntryList.size()){
			RotationEntry re = rotationEntryList.get(oldIndex);
			// The list is copy-on-write, so the entry is briefly missing from the list between
			// these two calls.
			rotationEntryList.remove(oldIndex);
			int targetIndex = newIndex;
			rotationEntryList.add(targetIndex, re);
			if (pe != null) {
				pe.rotationDebug("  [RotEngine] KJ MOVED " + re.karaokeName + " in rotation: #"
						+ (oldIndex + 1) + " -> #" + (targetIndex + 1));
			}
			if (pe != null) {
				pe.rotationDebug(rotationSummary());
			}
			saveRotationEngineState();
		} else {
			return;
		}
		// Reached only after a successful move, since the else branch returns first.
		callRotationPaneUpdate();
	}
	
	public List<RotationEntry> getSingerNamesList() {
		return rotationEntryList;
	}	

	public RotationEntry getRotationEntry(String singerHash) {
		int i = 0;
		while (rotationEntryList.size() > i) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				return rotationEntryList.get(i);
			}
			i++;
		}
		return null;
	}
	
	public int getSingerCount() {
		return rotationEntryList.size();
	}

	/**
	 * Snapshot of the rotation roster for diagnostics, one line per singer.
	 */
	public String rotationSummary() {
		StringBuilder sb = new StringBuilder("  [RotEngine] ROTATION (" + rotationEntryList.size() + " singers):");
		for (int i = 0; i < rotationEntryList.size(); i++) {
			RotationEntry e = rotationEntryList.get(i);
			sb.append("\n      #").append(i + 1)
			  .append(' ').append(e.karaokeName)
			  .append("  sung=").append(e.numberOfSongsSung)
			  .append(" inQueue=").append(e.numberOfSongsInQueue)
			  .append(" entered=").append(e.numberOfSongsEntered)
			  .append(" curRound=").append(e.rotationCurrentEntered)
			  .append(" lastRound=").append(e.rotationLastEntered);
		}
		return sb.toString();
	}

	public int getSingerPosition(String singerHash) {
		if (singerHash == null) {
			return -1;
		}
		for (int i = 0; i < rotationEntryList.size(); i++) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				return i;
			}
		}
		return -1;
	}	
	
	public boolean changeSingerName(String singerHash, String newName) {
		int i = 0;
		while (rotationEntryList.size()>i) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				rotationEntryList.get(i).karaokeName = newName;
				callRotationPaneUpdate();
				saveRotationEngineState();
				return true;
			}
			i++;
		}
		return false;
	}

	public boolean updateRotationEntrySongsSung(String singerHash) {
		int i = 0;
		while (rotationEntryList.size()>i) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				rotationEntryList.get(i).numberOfSongsSung++;
				rotationEntryList.get(i).numberOfSongsInQueue--;
				// The count should never go below zero; if it does, it is logged and clamped to 0
				// so later round calculations do not subtract songs.
				if (rotationEntryList.get(i).numberOfSongsInQueue<=-1) {
					if (pe != null) {
						pe.rotationDebug("  [RotEngine] WARNING: songsInQueue went negative for "
								+ rotationEntryList.get(i).karaokeName + " \u2014 counter drift, clamping to 0");
					}
					rotationEntryList.get(i).numberOfSongsInQueue = 0;
				}
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] DEQUEUE: " + rotationEntryList.get(i).karaokeName
							+ " songsSung=" + rotationEntryList.get(i).numberOfSongsSung
							+ " songsInQueue=" + rotationEntryList.get(i).numberOfSongsInQueue
							+ " rotationCurrentEntered=" + rotationEntryList.get(i).rotationCurrentEntered);
				}
				callRotationPaneUpdate();
				saveRotationEngineState();
				return true;
			}
			i++;
		}
		return false;
	}

	public boolean updateRotationEntryBribeCredits(String singerHash, int credits) {
		int i = 0;
		while (rotationEntryList.size()>i) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				rotationEntryList.get(i).bribeCreditsThisSession += (credits);
				callRotationPaneUpdate();
				saveRotationEngineState();
				return true;
			}
			i++;
		}
		return false;
	}	
	/**
	 * Values below 1 are ignored so round numbers stay 1-based.
	 */
	public void setCurrentRotationRound(int r) {
		if (r >= 1) {
			currentRotationRound = r;
		}
	}

	/**
	 * The karaoke show has moved to {@code targetRotation}: if it is past the
	 * current round, make it the current round and save the state. A target at
	 * or behind the current round is a no-op. When {@code countsForRotation} is
	 * false nothing changes.
	 */
	public void notePlayedRound(int targetRotation, boolean countsForRotation) {
		if (!countsForRotation) {
			return;
		}
		// Moves only forward, so replaying an earlier round never moves the show back.
		if (targetRotation >= 1 && targetRotation > currentRotationRound) {
			currentRotationRound = targetRotation;
			if (pe != null) {
				pe.rotationDebug("  [RotEngine] Karaoke show is now at rotation "
						+ currentRotationRound);
			}
			saveRotationEngineState();
		}
	}

	public int getCurrentRotationRound() {
		return currentRotationRound;
	}

	public int getMaxRotationRound() {
		return maxRotationRound;
	}

	/**
	 * Claims the next standby round number: one past the highest round
	 * assigned so far.
	 */
	public int nextStandbyRound() {
		maxRotationRound++;
		return maxRotationRound;
	}

	/**
	 * Puts a standby player into a new round after every round assigned so far,
	 * adding them to the rotation first if needed. Counts one song entered and
	 * in queue, and does not advance the current round.
	 */
	public RotationEntry addStandbySingerToRotation(String karaokeSingerName, String singerHash) {
		RotationEntry e = getRotationEntry(singerHash);
		if (e == null) {
			// Creates the entry with zero counts, so the increments below count exactly one song
			// for both new and existing singers.
			e = ensureSingerInRotation(karaokeSingerName, singerHash);
		}
		// Claiming the round raises maxRotationRound, so later capped entries may land in the same
		// round as this standby singer.
		int target = nextStandbyRound();
		// Both fields are set to the target, so the next regular add starts from this round and
		// the bump rule pushes it at least one round later.
		e.rotationLastEntered = target;
		e.rotationCurrentEntered = target;
		e.rotationCurrentIndex = roundIndex(target).incIndex();
		e.numberOfSongsEntered++;
		e.numberOfSongsInQueue++;
		if (pe != null) {
			pe.rotationDebug("  [RotEngine] STANDBY " + karaokeSingerName
					+ ": target rotation " + target + " (new round after everything queued)");
		}
		callRotationPaneUpdate();
		saveRotationEngineState();
		return e;
	}

	/**
	 * Guarantees a singer has a rotation entry without counting a song. The new
	 * singer is slotted into the current round. Returns the existing entry
	 * untouched if they are already in rotation.
	 */
	public RotationEntry ensureSingerInRotation(String karaokeSingerName, String singerHash) {
		RotationEntry existing = getRotationEntry(singerHash);
		if (existing != null) {
			return existing;
		}
		singerIndex++;
		// Hand out a fresh bribe-credit allowance for the new session.
		SingerDatabaseEntry sdbe = (dbm != null && dbm.sdb != null) ? dbm.sdb.getUserByHash(singerHash) : null;
		if (dbm != null && dbm.sdb != null && sdbe != null) {
			dbm.sdb.resetBribeCreditsThisSession(sdbe);
		}
		RotationEntry rotationEntry = new RotationEntry(karaokeSingerName, singerHash, singerIndex);
		if (sdbe != null) rotationEntry.realName = RotationEntry.realNameOf(sdbe);
		rotationEntry.rotationLastEntered = 0;
		rotationEntry.rotationCurrentEntered = currentRotationRound;
		rotationEntry.numberOfSongsInQueue = 0;
		rotationEntry.numberOfSongsEntered = 0;
		// Index 0 with no round slot claimed; the slot is taken when a song is actually counted.
		rotationEntry.rotationCurrentIndex = 0;
		rotationEntry.rotationEntryIndex = singerIndex;
		rotationEntryList.add(rotationEntry);
		if (pe != null) {
			pe.rotationDebug("  [RotEngine] ENSURED (no song counted): " + karaokeSingerName);
		}
		callRotationPaneUpdate();
		saveRotationEngineState();
		return rotationEntry;
	}


	/**
	 * Undoes the counter bookkeeping for a song that was queued but not yet sung:
	 * decrements the singer's in-queue and entered counters, never below zero.
	 * @return true if the hash was found in the rotation.
	 */
	public boolean updateRotationEntrySongRemoved(String singerHash) {
		for (int i = 0; i < rotationEntryList.size(); i++) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				RotationEntry e = rotationEntryList.get(i);
				e.numberOfSongsInQueue--;
				if (e.numberOfSongsInQueue < 0) {
					e.numberOfSongsInQueue = 0;
				}
				e.numberOfSongsEntered--;
				if (e.numberOfSongsEntered < 0) {
					e.numberOfSongsEntered = 0;
				}
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] REMOVED (unsung): " + e.karaokeName
							+ " songsEntered=" + e.numberOfSongsEntered
							+ " songsInQueue=" + e.numberOfSongsInQueue);
				}
				callRotationPaneUpdate();
				saveRotationEngineState();
				return true;
			}
		}
		return false;
	}

	/**
	 * Undoes the counter bookkeeping for a song that was played: songsSung goes
	 * one lower (never below zero) and the song counts as in queue again.
	 * Returns false if the hash isn't found.
	 */
	public boolean revertRotationEntrySongSung(String singerHash) {
		for (int i = 0; i < rotationEntryList.size(); i++) {
			if (singerHash.equalsIgnoreCase(rotationEntryList.get(i).singerHash)) {
				RotationEntry e = rotationEntryList.get(i);
				e.numberOfSongsSung--;
				if (e.numberOfSongsSung < 0) {
					e.numberOfSongsSung = 0;
				}
				// Add it back to the queue count.
				e.numberOfSongsInQueue++;
				if (pe != null) {
					pe.rotationDebug("  [RotEngine] REVERT PLAYED: " + e.karaokeName
							+ " songsSung=" + e.numberOfSongsSung
							+ " songsInQueue=" + e.numberOfSongsInQueue);
				}
				callRotationPaneUpdate();
				saveRotationEngineState();
				return true;
			}
		}
		return false;
	}

	public void registerPlaylistEngine(PlaylistEngine pe) {
		this.pe = pe;
	}


	public void registerDatabaseManager(DatabaseManager dbm) {
		this.dbm = dbm;
	}
	
	public void saveRotationEngineState() {
		RotationEngineState res = new RotationEngineState();
		// Copies the entry list but not the entries themselves or roundIndexList, which the saved
		// state shares with the live engine.
		res.rotationEntryList = new ArrayList<RotationEntry>(this.rotationEntryList);
		res.singerIndex = this.singerIndex;	
		res.currentRotationRound = this.currentRotationRound;
		res.maxRotationRound = this.maxRotationRound;
		res.roundIndexList = this.roundIndexList;
		XMLParser.writeRotationEngineState(res);
	}

	private void loadRotationEngineState() {
		RotationEngineState res = XMLParser.loadRotationEngineState();
		if (res == null) {
			return;
		}
		// Replaces the list object, so a list got earlier from getSingerNamesList no longer
		// reflects later changes.
		rotationEntryList = new CopyOnWriteArrayList<RotationEntry>(res.rotationEntryList);
		singerIndex = res.singerIndex;
		currentRotationRound = res.currentRotationRound;
		maxRotationRound = res.maxRotationRound;
		// Takes whatever list the file held, which may be shorter than 100; roundIndex grows it on
		// demand, so rounds past its end still work.
		roundIndexList = res.roundIndexList;
		callRotationPaneUpdate();
	}	
	
}
