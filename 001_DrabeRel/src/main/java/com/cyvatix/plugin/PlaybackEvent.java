/*
 * Mutable carrier of singer and song details handed to playback listeners, built either empty or
 * from singer name, title and hash and then completed through setters.
 */
package com.cyvatix.plugin;

/**
 * Event data object passed to playback listeners, carrying singer and
 * song details.
 */
public class PlaybackEvent {
    private String singerName;
    private String singerHash;
    private String songTitle;
    private String songArtist;
    private String songHash;
    private String songPath;
    private String songFilename;
    private int songLength;
    private int pitchTweak;
    private int tempoTweak;
    private boolean filler;

    /**
     * Leaves every string null, every number 0 and filler false until the setters fill them.
     */
    public PlaybackEvent() {}

    /**
     * Sets only singer name, title and hash; singer hash, artist, path and filename stay null, and
     * length and both tweaks stay 0.
     */
    public PlaybackEvent(String singerName, String songTitle, String songHash) {
        this.singerName = singerName;
        this.songTitle = songTitle;
        this.songHash = songHash;
    }

    // Getters and setters
    public String getSingerName() { return singerName; }
    public void setSingerName(String singerName) { this.singerName = singerName; }

    public String getSingerHash() { return singerHash; }
    public void setSingerHash(String singerHash) { this.singerHash = singerHash; }

    public String getSongTitle() { return songTitle; }
    public void setSongTitle(String songTitle) { this.songTitle = songTitle; }

    public String getSongArtist() { return songArtist; }
    public void setSongArtist(String songArtist) { this.songArtist = songArtist; }

    public String getSongHash() { return songHash; }
    public void setSongHash(String songHash) { this.songHash = songHash; }

    public String getSongPath() { return songPath; }
    public void setSongPath(String songPath) { this.songPath = songPath; }

    public String getSongFilename() { return songFilename; }
    public void setSongFilename(String songFilename) { this.songFilename = songFilename; }

    public int getSongLength() { return songLength; }
    public void setSongLength(int songLength) { this.songLength = songLength; }

    public int getPitchTweak() { return pitchTweak; }
    public void setPitchTweak(int pitchTweak) { this.pitchTweak = pitchTweak; }

    public int getTempoTweak() { return tempoTweak; }
    public void setTempoTweak(int tempoTweak) { this.tempoTweak = tempoTweak; }

    public boolean isFiller() { return filler; }
    public void setFiller(boolean filler) { this.filler = filler; }

    @Override
    public String toString() {
        // Null fields print as the text null, e.g. a null singer with title Hello and hash ab12
        // gives "null - Hello [ab12]".
        return singerName + " - " + songTitle + " [" + songHash + "]";
    }
}
