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
    public String karaokeSingerName;						// Electronic Karaoke Singer Name
    public String singerHash;								// Must be associated with a Singer
    public String songTitle;							// Chosen Song Title
    public String songArtist;							// Chosen Song Artist
    public String songFileName;							// Song FileName
    public String songPath;							// Song Path
    public String songHash;								// Must be associated with a Song
    public String entryHash;							// Unique ID for entry
    public String requestHash;							// Must be associated with a Request
    public int songLength;							// Length of song for estimating show length
    public int targetRotation;						// Rotation Target
    public int originalRotation;
    public int targetRotationIndex;					// row Rotation Target Index
    public boolean override = false;       		// protect from forceremove and autoremove
    public int singerRepeatValue;						// Number of Times Singer has Already Sung (for alternating order)

    public boolean played = false;            		// Already Sang
    public boolean locked = false;          	  		// protect cover or padding from remove 
    public boolean error = false;              		// An error occured reading the song file
    public Calendar timeEntered;						// Time Singer Joined Queue
    public Calendar promotedAt = null;					// when the cursor first moved past this entry
    public String type;								// entry type
    public int pitchTweak;   							// nonvalidated pitch shift
    public int speedTweak;							// nonvalidated speed shift
    public boolean isStandbyEntry = false;			// Temp Placeholder Standby Entry
    public boolean isNewSinger;						// This Entry is a new RequestEntry
    public int bribeValue; 							// cover or pad to rotation length
    public boolean isPlaceholderEntry = false; 		// Temp Placeholder Entry
    public boolean isFiller = false;            	// unplanned song dropped into the schedule off-cycle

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

}
