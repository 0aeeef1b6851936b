package DrabeRel.Playlist;

import DrabeRel.Plugin.SongSources;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlaylistEntry implements Serializable {

    /**
     * Keep this fixed while the field layout stays serialized-compatible; renaming or retyping
     * fields breaks reading stored entries.
     */
    private static final long serialVersionUID = 1L;
    public transient String karaokeSingerName;						// Electronic Karaoke Singer Name
    public transient String singerHash;								// Must be associated with a Singer
    public transient String songTitle;							// Chosen Song Title
    public transient String songArtist;							// Chosen Song Artist
    public transient String songFileName;							// Song FileName
    public transient String songPath;							// Song Path
    public transient String songHash;								// Must be associated with a Song
    public transient String entryHash;							// Unique ID for entry
    public transient String requestHash;							// Must be associated with a Request
    public transient int songLength;							// Length of song for estimating show length
    public transient int targetRotation;						// Rotation Target
    public transient int originalRotation;
    public transient int targetRotationIndex;					// row Rotation Target Index
    public transient boolean override = false;       		// protect from forceremove and autoremove
    public transient int singerRepeatValue;						// Number of Times Singer has Already Sung (for alternating order)

    public transient boolean played = false;            		// Already Sang
    public transient boolean locked = false;          	  		// protect cover or padding from remove 
    public transient boolean error = false;              		// An error occured reading the song file
    public transient Calendar timeEntered;						// Time Singer Joined Queue
    public transient Calendar promotedAt = null;					// when the cursor first moved past this entry
    public transient String type;								// entry type
    public transient int pitchTweak;   							// nonvalidated pitch shift
    public transient int speedTweak;							// nonvalidated speed shift
    public transient boolean isStandbyEntry = false;			// Temp Placeholder Standby Entry
    public transient boolean isNewSinger;						// This Entry is a new RequestEntry
    public transient int bribeValue; 							// cover or pad to rotation length
    public transient boolean isPlaceholderEntry = false; 		// Temp Placeholder Entry
    public transient boolean isFiller = false;            	// unplanned song dropped into the schedule off-cycle

    /**
     * Planned duration assumed for a source song whose length isn't known.
     * Used only for source songs; a local entry's own songLength is authoritative.
     */
    public static final int SOURCE_SONG_ESTIMATE_SECONDS = 240;

    public PlaylistEntry() {
    }

	public PlaylistEntry(String karaokeSingerName, 
                         String singerHash, 
                         String requestHash, 
                         Song song) {

        this.karaokeSingerName = karaokeSingerName;
        this.singerHash = singerHash;
        this.requestHash = requestHash;
        this.songTitle = song.getSongTitle();
        this.songArtist = song.getArtistName();
        this.songLength = song.getSongLength();
        this.songFileName = song.getSongFilename();
        this.songPath = song.getSongPath();
        this.songHash = song.getSongHash();

        // Set only by this constructor; the no-arg constructor leaves timeEntered and entryHash
        // null.
        timeEntered = Calendar.getInstance();

        try {
            // The hash mixes in Calendar.toString at creation, so two entries for the same singer
            // and title still differ in time. If hashing fails, the exception is logged and
            // entryHash is left null.
            this.entryHash = Hash.SHA1(karaokeSingerName + songTitle + timeEntered);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(PlaylistEntry.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PlaylistEntry.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Getter and setter share one name; the one-argument overload is the setter.
     */
    public boolean isNewSinger() { return isNewSinger; }

    public void isNewSinger(boolean n) { isNewSinger = n; }

    /**
     * @return the isStandbyEntry
     */
    public boolean isStandbyEntry() {
        return isStandbyEntry;
    }

    /**
     * @return the targetRotation
     */
    public int targetRotation() {
        return targetRotation;
   }

    /**
     * @return the timeEntered
     */
    public Calendar timeEntered() {
        return timeEntered;
   }

    /** @return the promotion instant, or null if never promoted */
    public Calendar promotedAt() {
        return promotedAt;
   }

    /**
     * @return the karaokeSingerName
     */
    public String getSingerName() {
        return karaokeSingerName;
    }

    /**
     * @return the number of times the singer has already sung
     */
    public int getSingerRepeatValue() {
        return singerRepeatValue;
    }
    /**
     * Planned duration of this entry in seconds. Prefers the entry's own
     * songLength; falls back to SOURCE_SONG_ESTIMATE_SECONDS for a source
     * song of unknown length, and 0 otherwise.
     */
    public int plannedSeconds() {
        // Any positive songLength is used as is; 0 or less falls back to the source-song test.
        if (this.songLength > 0) return this.songLength;
        // e.g. a source song with songLength 0 plans 240 s, a local one with 0 plans 0 s.
        return SongSources.isSourceSong(this.songFileName)
                ? SOURCE_SONG_ESTIMATE_SECONDS : 0;
    }

    /**
     * Only the song fields change; singer, hashes for entry and request, and timing stay as they
     * were. This always returns true.
     */
    public boolean replaceSong(Song s) {
        this.songTitle = s.getSongTitle();
        this.songArtist = s.getArtistName();
        this.songLength = s.getSongLength();
        this.songFileName = s.getSongFilename();
        this.songPath = s.getSongPath();
        this.songHash = s.getSongHash();
        return true;
    }

    // Bean properties of the fields above. XMLParser (java.beans.XMLEncoder) saves and restores
    // entries through these; the fields are transient because its public-field path puts the first
    // entry of a saved list last.
    public String getKaraokeSingerName() { return karaokeSingerName; }
    public void setKaraokeSingerName(String v) { karaokeSingerName = v; }
    public String getSingerHash() { return singerHash; }
    public void setSingerHash(String v) { singerHash = v; }
    public String getSongTitle() { return songTitle; }
    public void setSongTitle(String v) { songTitle = v; }
    public String getSongArtist() { return songArtist; }
    public void setSongArtist(String v) { songArtist = v; }
    public String getSongFileName() { return songFileName; }
    public void setSongFileName(String v) { songFileName = v; }
    public String getSongPath() { return songPath; }
    public void setSongPath(String v) { songPath = v; }
    public String getSongHash() { return songHash; }
    public void setSongHash(String v) { songHash = v; }
    public String getEntryHash() { return entryHash; }
    public void setEntryHash(String v) { entryHash = v; }
    public String getRequestHash() { return requestHash; }
    public void setRequestHash(String v) { requestHash = v; }
    public int getSongLength() { return songLength; }
    public void setSongLength(int v) { songLength = v; }
    public int getTargetRotation() { return targetRotation; }
    public void setTargetRotation(int v) { targetRotation = v; }
    public int getOriginalRotation() { return originalRotation; }
    public void setOriginalRotation(int v) { originalRotation = v; }
    public int getTargetRotationIndex() { return targetRotationIndex; }
    public void setTargetRotationIndex(int v) { targetRotationIndex = v; }
    public boolean getOverride() { return override; }
    public void setOverride(boolean v) { override = v; }
    public void setSingerRepeatValue(int v) { singerRepeatValue = v; }
    public boolean getPlayed() { return played; }
    public void setPlayed(boolean v) { played = v; }
    public boolean getLocked() { return locked; }
    public void setLocked(boolean v) { locked = v; }
    public boolean getError() { return error; }
    public void setError(boolean v) { error = v; }
    // The two times are saved as epoch milliseconds (0 = none): XMLEncoder cannot reach a
    // Calendar's time zone and reports an error for every saved Calendar.
    public long getTimeEnteredMillis() { return timeEntered != null ? timeEntered.getTimeInMillis() : 0; }
    public void setTimeEnteredMillis(long v) { timeEntered = calendarAt(v); }
    public long getPromotedAtMillis() { return promotedAt != null ? promotedAt.getTimeInMillis() : 0; }
    public void setPromotedAtMillis(long v) { promotedAt = calendarAt(v); }

    private static Calendar calendarAt(long millis) {
        if (millis == 0) return null;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public int getPitchTweak() { return pitchTweak; }
    public void setPitchTweak(int v) { pitchTweak = v; }
    public int getSpeedTweak() { return speedTweak; }
    public void setSpeedTweak(int v) { speedTweak = v; }
    public boolean getIsStandbyEntry() { return isStandbyEntry; }
    public void setIsStandbyEntry(boolean v) { isStandbyEntry = v; }
    public boolean getIsNewSinger() { return isNewSinger; }
    public void setIsNewSinger(boolean v) { isNewSinger = v; }
    public int getBribeValue() { return bribeValue; }
    public void setBribeValue(int v) { bribeValue = v; }
    public boolean getIsPlaceholderEntry() { return isPlaceholderEntry; }
    public void setIsPlaceholderEntry(boolean v) { isPlaceholderEntry = v; }
    public boolean getIsFiller() { return isFiller; }
    public void setIsFiller(boolean v) { isFiller = v; }
}
