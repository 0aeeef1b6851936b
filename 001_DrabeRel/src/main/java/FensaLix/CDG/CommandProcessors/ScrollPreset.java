package FensaLix.CDG.CommandProcessors;

public class ScrollPreset {

    /**
     * SCROLL_PRESET: roll the screen one tile and fill the uncovered strip with the
     * preset colour instead of wrapping it round.
     *
     * @return false for a bogus scroll command (pixels untouched)
     */
    public static boolean scroll(byte data[], byte pixels[]) {
        // The same move as SCROLL_COPY, then the uncovered strip takes the preset colour.
        return ScrollCopy.scroll(data, pixels, true);
    }
}
