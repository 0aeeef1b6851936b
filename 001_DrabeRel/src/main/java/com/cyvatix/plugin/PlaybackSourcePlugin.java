package com.cyvatix.plugin;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

/**
 * Plugin contract for audio/video sources that QUP can play.
 */
public interface PlaybackSourcePlugin extends QUPPlugin {

    /**
     * The set of file extensions this plugin knows how to read.
     */
    Set<String> supportedExtensions();

    /**
     * Returns true iff {@code file} is a source this plugin can play.
     */
    boolean canPlay(File file);

    /**
     * Open a player for {@code file}.
     *
     * @param file the source file
     * @param params per-source playback parameters
     * @return a SourcePlayer for the file
     */
    SourcePlayer open(File file, PlaybackParams params);

    // ── Streaming sources ─────────────────────────────────────────

    /**
     * Returns the set of URI schemes this plugin can open directly.
     * None by default.
     */
    default Set<String> supportedSchemes() {
        // Returning an empty set means no streaming schemes, so file-only plugins need not
        // override the URI methods.
        return Collections.emptySet();
    }

    /**
     * Returns true iff {@code song} is a URI this plugin can play.
     * False by default.
     */
    default boolean canPlay(URI song) {
        return false;
    }

    /**
     * Open a player for {@code song}. Returns null by default.
     */
    default SourcePlayer open(URI song, PlaybackParams params) {
        // Callers must allow for null here, because that is the default answer.
        return null;
    }
}
