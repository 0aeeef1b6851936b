/*
 * Holds one song's catalogue metadata and play statistics as a serializable value object with
 * plain getters and setters; only the filename setter and the genre getter do more than copy a
 * field.
 */
package DrabeRel.Singer;

import java.io.Serializable;
import java.sql.Timestamp;

public class Song implements Serializable {
  /**
   * Fixed, so serialized forms stay readable as long as the field layout remains compatible.
   */
  private static final long serialVersionUID = 1L;
  /**
   * The fields are package-private, so classes in DrabeRel.Singer can read or write them directly
   * and bypass the setters, including the derived extension.
   */
  String artist,title,album,cdid;
  int songlen,track_nr;
  String genre;
  int year;
  String filename,path,extension;
  boolean markedBad;
  String hash;
  int totalTimesQueued;
  int dBid; // database id for this song
  Timestamp dateAdded; // date added to database
  boolean isFiller = false; // marks a filler track
  int importFormat = 0; // 0 = default
  double bpm = 0;
  String triceraTrackcode;
  public void setSongTitle(String title) {
    this.title = title;
  }
  public void setSongFilename(String filename) {
    this.filename = filename;
    // Derives the extension from the text after the last dot, without the dot. "song.mp3" gives
    // "mp3", "a.tar.gz" gives "gz", and a name with no dot gives an empty string. A null filename
    // throws NullPointerException. The extension has no setter of its own, so outside direct field
    // access it changes only here.
    this.extension = (filename.lastIndexOf(".") == -1) ? "" : filename.substring(filename.lastIndexOf(".")+1, filename.length());
  }
  public void setArtistName(String artist) {
    this.artist = artist;
  }
  public void setSongPath(String path) {
    this.path = path;
  }
  public void setSongHash(String hash) {
    this.hash = hash;
  }
  public void setCDID(String cdid) {
    this.cdid = cdid;
  }
  public void setSongLength(int songLength) {
    this.songlen = songLength;
  }
  public void setMarkedBad(boolean b) {
    this.markedBad = b;
  }
  public void setTotalTimesQueued(int t) {
    this.totalTimesQueued = t;
  }
  public void setDbID(int id) {
    this.dBid = id;
  }
  public void setDateAdded(Timestamp t) {
    this.dateAdded = t;
  }
  public String getSongTitle() {
    return this.title;
  } 
  public String getSongFilename() {
    return this.filename;
  }
  public String getArtistName() {
    return this.artist;
  }
  public String getSongPath() {
    return this.path;
  }
  public String getSongHash() {
    return this.hash;
  }
  public String getCDID() {
    return this.cdid;
  }
  public int getSongLength() {
    return this.songlen;
  }  
  public String getFileExt() {
    return extension;
  }
  public boolean getMarkedBad() {
    return this.markedBad;
  }
  public int getTotalTimesQueued() {
    return this.totalTimesQueued;
  }
  public int getDbID() {
    return this.dBid;
  }
  public Timestamp getDateAdded() {
    return this.dateAdded;
  }
  public void setIsFiller(boolean f) {
    this.isFiller = f;
  }
  public boolean isFiller() {
    return this.isFiller;
  }
  public void setImportFormat(int i) {
    this.importFormat = i;
  }
  public int getImportFormat() {
    return this.importFormat;
  }
  public void setBpm(double b) {
    this.bpm = b;
  }
  public double getBpm() {
    return this.bpm;
  }
  public void setGenre(String genre) {
    this.genre = genre;
  }
  public String getGenre() {
    // Never returns null: an unset genre reads as an empty string. The other String getters return
    // their field as it is, so they give null when unset.
    return genre != null ? genre : "";
  }
  public void setTriceraTrackcode(String c) {
    this.triceraTrackcode = c;
  }
  public String getTriceraTrackcode() {
    return triceraTrackcode;
  }
};
