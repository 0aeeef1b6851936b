/*
 * Fixes artist, title and file at construction; the disc id, external id, format and plugin id are
 * optional, set through setters and null until set. No argument is checked, so any field may be
 * null.
 */
package com.cyvatix.plugin;

import java.io.File;

/**
 * A song file a plugin hands to the host to add to the library.
 */
public final class SongImport {
    private final String artist;
    private final String title;
    private final File file;
    private String cdId;
    private String externalId;
    private String format;
    private String pluginId;

    public SongImport(String artist, String title, File file) {
        this.artist = artist;
        this.title = title;
        this.file = file;
    }

    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public File getFile() { return file; }
    public String getCdId() { return cdId; }
    public String getExternalId() { return externalId; }
    public String getFormat() { return format; }
    public String getPluginId() { return pluginId; }

    public void setCdId(String cdId) { this.cdId = cdId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setFormat(String format) { this.format = format; }
    public void setPluginId(String pluginId) { this.pluginId = pluginId; }
}
