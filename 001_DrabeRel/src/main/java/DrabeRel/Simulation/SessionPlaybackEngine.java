package DrabeRel.Simulation;

/**
 * Main's handle on the session replayer (Main.playbackEngine), the reader of SessionLogger's
 * logs. Nothing is asked of this handle.
 */
public class SessionPlaybackEngine {
}
