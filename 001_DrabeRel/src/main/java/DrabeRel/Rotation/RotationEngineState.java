package DrabeRel.Rotation;

import java.util.ArrayList;

/**
 * Plain holder for RotationEngine's persisted fields, written and read by XMLParser.
 */
public class RotationEngineState {

	/**
	 * XMLEncoder leaves out properties equal to a fresh instance's values. A restored state
	 * therefore falls back to these initial values: round 1 of 1, singer index 0, empty lists.
	 */
	public transient ArrayList<RotationEntry> rotationEntryList = new ArrayList<RotationEntry>();
	public transient int singerIndex = 0;
	public transient int currentRotationRound = 1;
	public transient int maxRotationRound = 1;
	public transient ArrayList<RoundIndex> roundIndexList = new ArrayList<RoundIndex>();

	// Bean properties of the fields above, which XMLParser (java.beans.XMLEncoder) saves and restores;
	// the fields are transient because its public-field path puts the first element of a saved list last.
	public ArrayList<RotationEntry> getRotationEntryList() { return rotationEntryList; }
	/**
	 * The setters replace the list object itself, so a holder of the old list does not see the
	 * restored one.
	 */
	public void setRotationEntryList(ArrayList<RotationEntry> v) { rotationEntryList = v; }
	public int getSingerIndex() { return singerIndex; }
	public void setSingerIndex(int v) { singerIndex = v; }
	public int getCurrentRotationRound() { return currentRotationRound; }
	public void setCurrentRotationRound(int v) { currentRotationRound = v; }
	public int getMaxRotationRound() { return maxRotationRound; }
	public void setMaxRotationRound(int v) { maxRotationRound = v; }
	public ArrayList<RoundIndex> getRoundIndexList() { return roundIndexList; }
	public void setRoundIndexList(ArrayList<RoundIndex> v) { roundIndexList = v; }
}
