package FensaLix;

/**
 * A block-based PCM processor that can be spliced into an audio path.
 *
 * <p><b>Threading:</b> {@link #process} is expected to run
 * synchronously on the audio read thread, so implementations should
 * do realtime-safe work.
 */
public interface PcmInsert {

    /**
     * Process a block of S16_LE PCM in {@code [offset, offset+length)}.
     * Return the buffer to use; either {@code buf} itself
     * (in-place mutation) or a different byte array covering
     * {@code [offset, offset+length)}.
     */
    byte[] process(byte[] buf, int offset, int length);

    /**
     * Whether this processor wants the block passed through
     * unchanged. Default {@code false}.
     */
    default boolean isBypassed() { return false; }
}
