package DrabeRel.Rotation;

import DrabeRel.Database.SingerDatabaseEntry;

/**
 * One singer's place in the rotation and their song counters. A bean with a no-arg
 * constructor, so XMLParser can write and restore it with the rotation state.
 */
public class RotationEntry {

	public transient String karaokeName;
	public transient String singerHash;
	/**
	 * It starts empty rather than null, so getRealName gives "" for an entry whose real name was
	 * never set.
	 */
	public transient String realName = "";					// "First Last" from the singer database, if known
	public transient boolean isNewSinger = true;
	public transient int rotationLastEntered;					// round of the singer's previous song
	public transient int rotationCurrentEntered;				// round of the singer's latest song
	public transient int rotationCurrentIndex;				// arrival number within that round
	public transient int rotationEntryIndex;					// singer number handed out on joining
	public transient int numberOfSongsInQueue;
	public transient int numberOfSongsEntered;
	public transient int numberOfSongsSung;
	public transient int bribeCreditsThisSession;				// cents

	/**
	 * XMLDecoder builds the entry with this constructor and then fills every field through the
	 * setters below.
	 */
	public RotationEntry() {
	}

	/**
	 * Only the name, hash and entry index are set here. The counters start at 0, realName is empty
	 * and isNewSinger is true.
	 */
	public RotationEntry(String karaokeName, String singerHash, int singerIndex) {
		this.karaokeName = karaokeName;
		this.singerHash = singerHash;
		this.rotationEntryIndex = singerIndex;
	}

	public String getSingerName() {
		return karaokeName;
	}

	public String getRealName() {
		return realName;
	}

	/** "First Last" of a singer database entry; parts missing in the database are left out. */
	static String realNameOf(SingerDatabaseEntry sdbe) {
		// Example: first "Ann" and last null give "Ann"; both null give "". trim also drops spaces
		// around the names.
		String first = sdbe.realFirstName != null ? sdbe.realFirstName : "";
		String last = sdbe.realLastName != null ? sdbe.realLastName : "";
		return (first + " " + last).trim();
	}

	/**
	 * These read the same fields as the getNumberOf… bean getters below.
	 */
	public int numberOfSongsSung() {
		return numberOfSongsSung;
	}

	public int numberOfSongsInQueue() {
		return numberOfSongsInQueue;
	}

	public int numberOfSongsEntered() {
		return numberOfSongsEntered;
	}

	// Bean properties of the fields above, which XMLParser (java.beans.XMLEncoder) saves and restores;
	// the fields are transient because its public-field path puts the first element of a saved list last.
	public String getKaraokeName() { return karaokeName; }
	/**
	 * Together with getRealName above, setRealName makes realName a saved property.
	 */
	public void setKaraokeName(String v) { karaokeName = v; }
	public String getSingerHash() { return singerHash; }
	public void setSingerHash(String v) { singerHash = v; }
	public void setRealName(String v) { realName = v; }
	/**
	 * The Introspector accepts a get-prefixed getter for a boolean, so the property is named
	 * "isNewSinger".
	 */
	public boolean getIsNewSinger() { return isNewSinger; }
	public void setIsNewSinger(boolean v) { isNewSinger = v; }
	public int getRotationLastEntered() { return rotationLastEntered; }
	public void setRotationLastEntered(int v) { rotationLastEntered = v; }
	public int getRotationCurrentEntered() { return rotationCurrentEntered; }
	public void setRotationCurrentEntered(int v) { rotationCurrentEntered = v; }
	public int getRotationCurrentIndex() { return rotationCurrentIndex; }
	public void setRotationCurrentIndex(int v) { rotationCurrentIndex = v; }
	public int getRotationEntryIndex() { return rotationEntryIndex; }
	public void setRotationEntryIndex(int v) { rotationEntryIndex = v; }
	public int getNumberOfSongsInQueue() { return numberOfSongsInQueue; }
	public void setNumberOfSongsInQueue(int v) { numberOfSongsInQueue = v; }
	public int getNumberOfSongsEntered() { return numberOfSongsEntered; }
	public void setNumberOfSongsEntered(int v) { numberOfSongsEntered = v; }
	public int getNumberOfSongsSung() { return numberOfSongsSung; }
	public void setNumberOfSongsSung(int v) { numberOfSongsSung = v; }
	public int getBribeCreditsThisSession() { return bribeCreditsThisSession; }
	public void setBribeCreditsThisSession(int v) { bribeCreditsThisSession = v; }
}
