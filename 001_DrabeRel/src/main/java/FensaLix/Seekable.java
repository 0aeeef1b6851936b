package FensaLix;

/**
 * Something the player can seek in.
 */
public interface Seekable {

    /**
     * Seek to an absolute position.
     */
    void seekTo(int position);

    /**
     * Seek to a time given in seconds, rounded to the nearest whole value
     * rather than truncated.
     */
    default void seekToSeconds(double seconds) {
        // Math.round rounds halves up, so 2.5 seeks to 3 and -2.5 to -2; values beyond the int
        // range clamp at its limits.
        seekTo((int) Math.round(seconds));
    }
}
