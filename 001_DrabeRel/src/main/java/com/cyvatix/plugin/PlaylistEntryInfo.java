/*
 * Read-only snapshot of one playlist row: every field is final, set once by the constructor and
 * read through getters, with toString giving a one-line label.
 */
package com.cyvatix.plugin;

/**
 * Read-only info about a playlist entry, available to plugins via the
 * PlaylistMenuProvider callback.
 */
public final class PlaylistEntryInfo {
    private final SongInfo song;
    private final String singerName;
    private final int queuePosition;
    private final boolean played;
    private final boolean locked;
    private final boolean current;

    public PlaylistEntryInfo(SongInfo song, String singerName, int queuePosition,
                              boolean played, boolean locked, boolean current) {
        this.song = song;
        this.singerName = singerName;
        this.queuePosition = queuePosition;
        this.played = played;
        this.locked = locked;
        this.current = current;
    }

    public SongInfo getSong() { return song; }
    public String getSingerName() { return singerName; }
    public int getQueuePosition() { return queuePosition; }
    public boolean isPlayed() { return played; }
    public boolean isLocked() { return locked; }
    public boolean isCurrent() { return current; }

    @Override
    public String toString() {
        // A null song prints ? in place of artist and title, and a current entry gets a trailing
        // marker, e.g. position 3, singer S, no song, current gives "3. S - ? [current]".
        return queuePosition + ". " + singerName + " - " +
                (song != null ? song.getArtist() + " - " + song.getTitle() : "?") +
                (current ? " [current]" : "");
    }
}
