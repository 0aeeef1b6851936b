/*
 * Admits singer song requests into a karaoke rotation and playlist, and returns a Msg whose
 * message is a bracket-tagged status string. Each enqueue path resolves the song through
 * SongSources and checks the singer with RotationEngine unless queueType is "KJ". It then takes a
 * rotation slot, builds a PlaylistEntry from that slot, lets PlaylistEngine pick the insert
 * position and runs its auto-play check. The hash-based path also updates the stored singer
 * record, credits and history, while the name-based path derives the singer hash with SHA-1 and
 * leaves stored records alone. A SessionLogger, once set and active, receives each successful add.
 */
package DrabeRel.Enqueue;

import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Plugin.SongSources;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.util.Calendar;

public class EnqueueEngine {
	

	RotationEngine re = null;
	PlaylistEngine pe = null;
	DatabaseManager dbm = null;
	/**
	 * Stays null until setSessionLogger is called, and while null no add is logged.
	 */
	SessionLogger sessionLogger;

	public EnqueueEngine(RotationEngine re, PlaylistEngine pe, DatabaseManager dbm){
			this.re = re;
			this.pe = pe;
			this.dbm = dbm;
	}

	public void setSessionLogger(SessionLogger logger) {
		this.sessionLogger = logger;
	}

	/**
	 * If the singer hash fails to resolve, BADSINGERHASH is returned. If only the song fails, the
	 * overload below still runs with a null song and answers BADSONGNAME, replacing the
	 * BADSONGHASH text set here.
	 */
	public Msg enqueueSingerSong(String singerHash, String songHash, String requestHash, int pitch, int tempo, String queueType){
			Msg msg = new Msg();
			Song s = null;
			
			//Get the song.
			s = SongSources.resolveSong(dbm.mdb, songHash, false);
			//Get the user.
			SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
			if(s == null) {
				msg.status = false;
				msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGHASH";
			}
			if(sdbe == null) {
				msg.status = false;
				msg.message = "[STATUS]=FAIL[MESSAGE]=BADSINGERHASH";
			}else {
				msg = enqueueSingerSong(sdbe,s, requestHash, pitch, tempo, queueType);
			}
			return msg;
	}

	public Msg enqueueSingerSong(SingerDatabaseEntry sdbe,  Song song, String requestHash, int pitch, int tempo, String queueType){
		RotationEntry rotationEntry = null;
		PlaylistEntry playlistEntry = null;
		Msg msg = new Msg();
		// A singer with an empty karaokeName is rejected before any rotation or playlist state is
		// touched.
		if(sdbe == null || sdbe.karaokeName.isEmpty()) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=BADSINGERNAME";
			return msg;
		}
		
		if(song == null || song.getSongFilename().isEmpty()) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGNAME";
			return msg;
		}
		
		// queueType must not be null here, because equalsIgnoreCase is called on it directly.
		if(queueType.equalsIgnoreCase("KJ")){
			// KJ can queue who ever, what ever
			msg.status = true;
		}else{
			// The whole Msg is replaced, so a refusal carries the rotation engine's own status and
			// message.
			msg = re.okToAddToRotation(sdbe.singerHash);
		}
		
		if(msg.status==true){
			//OK
			PlaylistEntry ple = pe.checkIfRequestHashExists(requestHash);
			if(ple != null) {
				msg.status = false;
				msg.message = "[STATUS]=FAIL[MESSAGE]=DUPLICATEREQUESTHASH[PLEHASH]=" + ple.entryHash;
				return msg;
			}
			// A null return means no slot was granted, and that is reported as
			// TOOMANYSONGSINQUEUE.
			rotationEntry = re.addSingerToRotation(sdbe.karaokeName, sdbe.singerHash);
			if(rotationEntry != null){
				playlistEntry = new PlaylistEntry(sdbe.karaokeName, sdbe.singerHash, requestHash, song);
				// Songs marked bad are still queued, but their entry is flagged as an error.
				if(song.getMarkedBad()) {
					playlistEntry.error = true;
				}
			}else{
				msg.status = false;
				msg.message = "[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE";
			}

			if(msg.status == true){
				//Fill out more details
				playlistEntry.targetRotation = rotationEntry.rotationCurrentEntered;
				playlistEntry.originalRotation = playlistEntry.targetRotation;
				playlistEntry.singerRepeatValue = rotationEntry.numberOfSongsEntered;
				playlistEntry.targetRotationIndex = rotationEntry.rotationCurrentIndex;
				playlistEntry.type = queueType;
				playlistEntry.pitchTweak = pitch;
				playlistEntry.speedTweak = tempo;
				
				
				//Find the insertIndex
				int playlistInsertPoint = pe.getPlaylistInsertPoint(playlistEntry);
				//Add it
				pe.addEntryToPlaylist(playlistInsertPoint, playlistEntry);
				pe.checkAutoPlay();
			}
		}else if(msg.status==false){
			//Not OK, msg should have the error already
		}

		//Clear off credit since they are adding a song to the playlist
		//need to check to see if they have them first
		if(msg.status == true){
			// Credits are deducted only when both ID cards and the paid system are on.
			// songCreditsToDate grows in every case: with COST_TO_SING 2 and payment off, the
			// balance stays the same and the total rises by 2.
			if(KioskConfigPane.USE_ID_CARDS && KioskConfigPane.USE_PAID_SYSTEM){
				sdbe.creditBalance -= Main.cp.kicp.COST_TO_SING;
				Main.accounting.addTotalSongCreditsUsed(Main.cp.kicp.COST_TO_SING);
			}
			//Give 'em a point for using the system
			sdbe.lastSongQueuedDate = Calendar.getInstance();
			sdbe.songCreditsToDate += Main.cp.kicp.COST_TO_SING;
			//add to history
			if((this.dbm != null) && (this.dbm.sdb != null)) {
				// A null third argument marks a fresh add, whereas replaceSingerSong passes the
				// hash of the song it replaces.
				this.dbm.sdb.addSongToHistory(sdbe.singerHash, song.getSongHash(),null);
				
				//Update existing entry into the KJs DB
				this.dbm.sdb.updateExistingUser(sdbe);
			
			}
			
			//TODO:
			//Refresh the playlist
			
			msg.message = "[STATUS]=SUCCESS[MESSAGE]=SONGQUEUED[PLEHASH]=" + playlistEntry.entryHash;

			//Simulation Hook.
			if(this.sessionLogger != null && this.sessionLogger.isActive()) {
				// Logging happens only after the entry is in the playlist, so only successful adds
				// are recorded.
				this.sessionLogger.logAdd(sdbe.karaokeName, sdbe.singerHash, song,
					playlistEntry.pitchTweak, playlistEntry.speedTweak, playlistEntry.type);
			}

		}

		return msg;
	}
	
	/**
	 * This path has no request hash, so it does no duplicate-request check, charges no credits and
	 * writes no singer history.
	 */
	public Msg enqueueSingerSongByName(String singerName, String songHash, int pitch, int tempo, String queueType){
		RotationEntry rotationEntry = null;
		PlaylistEntry playlistEntry = null;
		String singerHash;
		try {
			// If hashing throws, the singer hash falls back to an empty string and is still used
			// for the rotation checks.
			singerHash = Hash.SHA1(singerName);
		}catch(Exception nsar) {
			singerHash = "";
		}
		Msg msg = new Msg();

		Song s = SongSources.resolveSong(dbm.mdb, songHash, false);
		if(s == null) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGHASH";
		}
		// A null name is caught only after the song lookup, so a bad song hash combined with a
		// null name reports BADSINGERNAME.
		if(singerName == null) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=BADSINGERNAME";
			return msg;
		}
		
		//TODO: Add option to add to the database.
		if(s == null || s.getSongFilename().isEmpty()) {
			msg.status = false;
			msg.message = "[STATUS]=FAIL[MESSAGE]=BADSONGNAME";
			return msg;
		}
		
		//Verify KJ
		if(queueType != null && queueType.equalsIgnoreCase("KJ")){
			// KJ can queue who ever, what ever
			msg.status = true;
		}else{
			msg = re.okToAddToRotation(singerHash);
		}
		
		if(msg.status==true){
			//OK
			rotationEntry = re.addSingerToRotation(singerName, singerHash);
			if(rotationEntry != null){
				// The request hash is null because name-based requests carry none.
				playlistEntry = new PlaylistEntry(singerName, singerHash, null, s);
				if(s.getMarkedBad()) {
					playlistEntry.error = true;
				}
			}else{
				msg.status = false;
				msg.message = "[STATUS]=FAIL[MESSAGE]=TOOMANYSONGSINQUEUE";
			}

			if(msg.status == true){
				//Fill out more details
				playlistEntry.targetRotation = rotationEntry.rotationCurrentEntered;
				playlistEntry.originalRotation = playlistEntry.targetRotation;
				playlistEntry.singerRepeatValue = rotationEntry.numberOfSongsEntered;
				playlistEntry.targetRotationIndex = rotationEntry.rotationCurrentIndex;
				playlistEntry.type = queueType;
				playlistEntry.pitchTweak = pitch;
				playlistEntry.speedTweak = tempo;
				
				
				//Find the insertIndex
				int playlistInsertPoint = pe.getPlaylistInsertPoint(playlistEntry);
				//Add it
				pe.addEntryToPlaylist(playlistInsertPoint, playlistEntry);
				pe.checkAutoPlay();
			}
		}else if(msg.status==false){
			//Not OK, msg should have the error already
		}
		
		if(msg.status == true){
			//TODO:
			//Refresh the playlist
			
			msg.message = "[STATUS]=SUCCESS[MESSAGE]=SONGQUEUED[PLEHASH]=" + playlistEntry.entryHash;

			//Simulation Hook.
			if(this.sessionLogger != null && this.sessionLogger.isActive()) {
				// The logged singer hash is the derived SHA-1 value, or the empty fallback.
				this.sessionLogger.logAdd(singerName, singerHash, s,
					playlistEntry.pitchTweak, playlistEntry.speedTweak, playlistEntry.type);
			}

		}

		return msg;
	}
	

	
	/**
	 * Replaces a song in the playlist
	 * @param playlistEntryHash
	 * @param singerHash
	 * @param songHash
	 */
	public boolean replaceSingerSong(String playlistEntryHash, String singerHash, String songHash, int pitch, int tempo, String queueType) {
		boolean success = false;
		Song newSong = new Song();
		String oldSongHash = null;
		
		// The placeholder Song is replaced by the lookup result, which can be null.
		newSong = SongSources.resolveSong(dbm.mdb, songHash, false);

		//Get old song
		oldSongHash = pe.getSongHashFromPlaylistEntryHash(playlistEntryHash);
		// History is written only when both the old and the new song hashes are known.
		if((oldSongHash != null) && (newSong != null) && (newSong.getSongHash() != null)) {
			this.dbm.sdb.addSongToHistory(singerHash, newSong.getSongHash(), oldSongHash);
		}
		
		// The swap is attempted even when the new song did not resolve, and its result is whatever
		// PlaylistEngine reports.
		success = pe.replaceSong(playlistEntryHash, newSong, pitch, tempo, queueType);
		return success;
	}

}
