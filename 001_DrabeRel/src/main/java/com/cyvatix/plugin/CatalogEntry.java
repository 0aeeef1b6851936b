/*
 * Holds a store song's artist, title, id and price, fixed at construction; the plugin id is set
 * afterwards and stays null until then.
 */
package com.cyvatix.plugin;

/**
 * A song in a store plugin's catalogue. The price is in dollars.
 */
public final class CatalogEntry {
    private final String artist;
    private final String title;
    private final String songId;
    private final double price;
    private String pluginId;

    public CatalogEntry(String artist, String title, String songId, double price) {
        this.artist = artist;
        this.title = title;
        this.songId = songId;
        this.price = price;
    }

    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getSongId() { return songId; }
    public double getPrice() { return price; }
    public String getPluginId() { return pluginId; }

    public void setPluginId(String pluginId) { this.pluginId = pluginId; }

    @Override
    public String toString() {
        // Uses the default locale, so 1.5 shows as "$1.50", or with a comma where that locale uses
        // one.
        return artist + " - " + title + " [" + songId + ", $" + String.format("%.2f", price) + "]";
    }
}
