package DrabeRel.Utils;

/** One line of the Up Next scroller: who sings what, its label ("NOW: ", "NEXT: ", "3. ") and the wait. */
public class ScrollEntry {
    /**
     * Any of these may be null; formatEntry leaves a null one out.
     */
    public String singerName;
    public String songTitle;
    public String label;
    /** Estimated minutes until this entry starts; -1 when there is none to show. */
    public int waitMinutes = -1;
    public boolean isNowPlaying;
}
