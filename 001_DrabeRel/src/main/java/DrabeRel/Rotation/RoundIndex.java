package DrabeRel.Rotation;

/**
 * Arrival counter of one rotation round: the n-th singer to enter a round gets index n.
 * The counter is saved with the rotation state.
 */
public class RoundIndex {

	/**
	 * 0 means no singer has entered this round yet.
	 */
	public transient int index = 0;

	public RoundIndex() {
	}

	/** Next arrival number in this round, starting at 1. */
	public int incIndex() {
		index++;
		return index;
	}

	/**
	 * After a reset, the next incIndex returns 1 again.
	 */
	public void reset() {
		index = 0;
	}

	// Bean properties of the fields above, which XMLParser (java.beans.XMLEncoder) saves and restores;
	// the fields are transient because its public-field path puts the first element of a saved list last.
	public int getIndex() { return index; }
	public void setIndex(int v) { index = v; }
}
