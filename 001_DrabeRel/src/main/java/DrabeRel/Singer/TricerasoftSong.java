package DrabeRel.Singer;

/**
 * One song of the Tricerasoft store catalogue (a row of the TriceraDatabase table).
 * price is the store's price text, e.g. "1.99".
 */
public class TricerasoftSong {
  public String price;
  public String manufacturer;
  public String trackcode;
  public String artist;
  public String title;
  public String link;
  public String genre;
  public String format;
  public String releasedate;
  /**
   * Every field is plain text and starts null; nothing is parsed in this class.
   */
  public String hash;
}
