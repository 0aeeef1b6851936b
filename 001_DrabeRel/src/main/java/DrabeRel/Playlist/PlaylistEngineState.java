package DrabeRel.Playlist;

import java.util.ArrayList;

/**
 * Plain holder for PlaylistEngine's persisted fields, written and read by XMLParser.
 */
public class PlaylistEngineState {

    /**
     * XMLEncoder writes only properties that differ from a fresh instance. An empty list and false
     * are left out of the file and come back as these defaults.
     */
    public transient ArrayList<PlaylistEntry> currentPlaylist = new ArrayList<PlaylistEntry>();
    public transient boolean sessionClosed = false;

    // Bean properties of the fields above, which XMLParser (java.beans.XMLEncoder) saves and restores;
    // the fields are transient because its public-field path puts the first element of a saved list last.
    public ArrayList<PlaylistEntry> getCurrentPlaylist() { return currentPlaylist; }
    public void setCurrentPlaylist(ArrayList<PlaylistEntry> v) { currentPlaylist = v; }
    public boolean getSessionClosed() { return sessionClosed; }
    public void setSessionClosed(boolean v) { sessionClosed = v; }
}
