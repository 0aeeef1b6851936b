/*
 * Holds one song as a source describes it: the source id, title and artist are fixed when it is
 * built, while year, length, duo and explicit flags, style and language lists, and string extras
 * are filled in afterwards. The getters hand back the stored lists and map themselves, so a caller
 * that changes them changes this song.
 */
package com.cyvatix.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A song as a {@link SongSource} knows it, keyed by the source's own id.
 */
public final class SourceSong {
    private final String sourceId;
    private final String title;
    private final String artist;
    private int year;
    private int lengthSeconds;
    private boolean duo;
    private boolean explicit;
    private List<String> styles = new ArrayList<>();
    private List<String> languages = new ArrayList<>();
    /**
     * Taken from the system clock in the default zone when the object is built, in ISO
     * year-month-day form.
     */
    private final String dateAdded = java.time.LocalDate.now().toString();
    private final Map<String, String> extra = new LinkedHashMap<>();

    public SourceSong(String sourceId, String title, String artist) {
        this.sourceId = sourceId;
        this.title = title;
        this.artist = artist;
    }

    public String getSourceId() { return sourceId; }
    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public int getYear() { return year; }
    public int getLengthSeconds() { return lengthSeconds; }
    public boolean isDuo() { return duo; }
    public boolean isExplicit() { return explicit; }
    public List<String> getStyles() { return styles; }
    public List<String> getLanguages() { return languages; }
    public String getDateAdded() { return dateAdded; }
    public Map<String, String> getExtra() { return extra; }

    public void setYear(int year) { this.year = year; }
    public void setLengthSeconds(int lengthSeconds) { this.lengthSeconds = lengthSeconds; }
    public void setDuo(boolean duo) { this.duo = duo; }
    public void setExplicit(boolean explicit) { this.explicit = explicit; }
    /**
     * A null list is replaced by a new empty one, so getStyles and getLanguages never return null;
     * a non-null list is kept as passed and is not copied.
     */
    public void setStyles(List<String> styles) { this.styles = styles != null ? styles : new ArrayList<>(); }
    public void setLanguages(List<String> languages) { this.languages = languages != null ? languages : new ArrayList<>(); }
    /**
     * The linked map keeps insertion order, and a repeated key replaces its value in place.
     */
    public void putExtra(String key, String value) { extra.put(key, value); }
}
