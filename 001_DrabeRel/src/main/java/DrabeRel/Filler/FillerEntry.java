package DrabeRel.Filler;

import java.io.Serializable;

/**
 * One entry in the filler system — either a local audio file,
 * an M3U playlist, or an internet radio stream URL.
 * Immutable value class, Serializable.
 *
 * Artist, Genre, and Album are optional fuzzy-search metadata.
 * They are never required.
 */
public class FillerEntry implements Serializable {

    /**
     * Bump this when serialised fields change; older streams then fail to deserialise.
     */
    private static final long serialVersionUID = 2L;

    public enum Type { FILE, URL, M3U }

    public final String path;
    public final Type   type;

    /**
     * Human-readable display label. Derived from `path` (local filename,
     * or the URL with its scheme stripped) unless given explicitly.
     */
    public final String displayName;

    /**
     * Metadata defaults to blank, and a null display name makes the constructor derive one from
     * path.
     */
    public FillerEntry(String path, Type type) {
        this(path, type, "", "", "");
    }

    public FillerEntry(String path, Type type, String artist, String genre, String album) {
        this(path, type, null, artist, genre, album);
    }

    /**
     * @param displayName explicit human-readable name (e.g. a radio entry's
     *        user-visible stream name). null/blank → derived from `path`.
     */
    public FillerEntry(String path, Type type, String displayName,
                       String artist, String genre, String album) {
        this.path   = path;
        this.type   = type;
        // Null metadata becomes "" so callers and persistence never see null here.
        this.artist = artist != null ? artist : "";
        this.genre  = genre  != null ? genre  : "";
        this.album  = album  != null ? album  : "";
        if (displayName != null && !displayName.isBlank()) {
            this.displayName = displayName;
        } else if (type == Type.URL) {
            this.displayName = path.replaceFirst("^https?://", "");
        } else {
            // Handles both separators whatever the platform, e.g. "C:\music/a.mp3" gives "a.mp3";
            // a trailing separator gives an empty name.
            int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            this.displayName = sep >= 0 ? path.substring(sep + 1) : path;
        }
    }

    /** Fuzzy-search metadata — blank if not supplied. */
    public final String artist;
    public final String genre;
    public final String album;

    public boolean isUrl()  { return type == Type.URL;  }
    public boolean isM3u()  { return type == Type.M3U;  }
    public boolean isFile() { return type == Type.FILE; }

    @Override public String toString() { return displayName; }
}
