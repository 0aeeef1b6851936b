package DrabeRel.Audio;

/**
 * Raises the calling audio thread to the highest Java priority for the life of a playback loop.
 * {@link #elevate()} returns a handle holding the previous priority; {@link #revert(Object)}
 * puts it back.
 */
public final class AudioThreadPriority {

    private AudioThreadPriority() {}

    public static Object elevate() {
        Thread t = Thread.currentThread();
        int previous = t.getPriority();
        t.setPriority(Thread.MAX_PRIORITY);
        // The boxed old priority; revert() sets the current thread, so it must run on this one.
        return previous;
    }

    public static void revert(Object handle) {
        // Any other handle, including null, is ignored.
        if (handle instanceof Integer) Thread.currentThread().setPriority((Integer) handle);
    }
}
