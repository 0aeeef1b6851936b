package DrabeRel.Playlist;

import java.io.File;

/**
 * A staged song ready for the player: the file to open plus the entry's pitch and tempo tweaks.
 */
public class SongFile {
    public File file;
    /**
     * Held as given; no range is enforced here.
     */
    public int pitch;
    public int tempo;
}
