package DrabeRel.Playlist;

public class BribeTableEntry {
    /**
     * Plain value holder; the defaults give empty strings and available=true until a value is set.
     */
    public String songTitle = "";					// Song Title
    public String karaokeSingerName = "";			// Electronic Karaoke Singer Name
    public int    round;               				// Rotation Target 
    public int    roundIndex;						// row Rotation Target Index
    public int    index;							// Position In Rotation 
    public int    bribeValue;           			// Cover or pad to rotation length 
    public int    costToSkip;           			// next singer to skip without triggering require bribe
    /**
     * Kept alongside costToSkip as its amount in cents.
     */
    public int    costToSkipCents;  				// next singer to skip without triggering require bribe, in cents
    public boolean locked = false;          		// protect cover or padding from remove 
    public boolean override = false;       		// protect from forceremove 
    public boolean newsinger = false;				// Singer has no entry yet in the Playlist 
    public String entryHash = "";					// entryhash if not new singer
    public String roundDifference = "";		
    public boolean available = true;				// Bribe Value enabled
    /**
     * Stays null unless an error location has been recorded.
     */
    public String reason = null;					// location of error 
}
