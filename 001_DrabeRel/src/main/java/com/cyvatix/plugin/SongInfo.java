/*
 * Stores every value as given, with no checks, and never changes it. The shorter constructor
 * leaves genre and album null, so callers of those getters must allow for null.
 */
package com.cyvatix.plugin;

/**
 * Read-only info about a library song, built by the host. Filler entries carry
 * the file path where karaoke entries carry the song hash.
 */
public final class SongInfo {
    private final String artist;
    private final String title;
    private final String disc;
    private final String track;
    private final String filename;
    private final String path;
    private final String ext;
    private final String hash;
    private final boolean filler;
    private final int importFormat;
    private final String genre;
    private final String album;

    public SongInfo(String artist, String title, String disc, String track, String filename,
                    String path, String ext, String hash, boolean filler, int importFormat) {
        // Delegates with null genre and album.
        this(artist, title, disc, track, filename, path, ext, hash, filler, importFormat, null, null);
    }

    public SongInfo(String artist, String title, String disc, String track, String filename,
                    String path, String ext, String hash, boolean filler, int importFormat,
                    String genre, String album) {
        this.artist = artist;
        this.title = title;
        this.disc = disc;
        this.track = track;
        this.filename = filename;
        this.path = path;
        this.ext = ext;
        this.hash = hash;
        this.filler = filler;
        this.importFormat = importFormat;
        this.genre = genre;
        this.album = album;
    }

    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getDisc() { return disc; }
    public String getTrack() { return track; }
    public String getFilename() { return filename; }
    public String getPath() { return path; }
    public String getExt() { return ext; }
    public String getHash() { return hash; }
    /**
     * Tells filler entries from karaoke entries, which decides whether the path or the hash is the
     * meaningful key.
     */
    public boolean isFiller() { return filler; }
    public int getImportFormat() { return importFormat; }
    public String getGenre() { return genre; }
    public String getAlbum() { return album; }

    @Override
    public String toString() {
        // Only artist and title appear, so two different songs can print alike.
        return artist + " - " + title;
    }
}
