package DrabeRel.Idle;

import DrabeRel.Dj.DeckMixer;
import DrabeRel.Main;
import DrabeRel.RunMode;

import FensaLix.JavaSoundPlayer;

/**
 * The single definition of "the engine is doing something a user can hear"
 * for idle scheduling ({@link IdleScheduler#start()}).
 */
public final class PlaybackActivity {

    private PlaybackActivity() { }

    /**
     * True whenever the engine is busy enough that background work must yield.
     *
     * <p>Staging in progress counts as busy. Karaoke and filler, and in DJ
     * mode deck A and deck B, each check {@code isPlaying() || isPaused()}: a
     * paused song can resume at any moment, so it counts as busy too. Any
     * error while asking counts as busy.
     */
    public static boolean busy() {
        // Staging in progress counts as busy.
        if (StagingActivity.active()) return true;
        // Any exception or Error below, such as a player not yet built, falls through to the catch
        // and counts as busy.
        try {
            JavaSoundPlayer karaoke = (Main.mpg != null && Main.mpg.playerEngine != null)
                    ? Main.mpg.playerEngine.bassPlayer : null;
            // A paused song counts as busy because it can resume at any moment.
            if (karaoke != null && (karaoke.isPlaying() || karaoke.isPaused())) return true;
            if (Main.fillerPlayer != null
                    && (Main.fillerPlayer.isPlaying() || Main.fillerPlayer.isPaused())) return true;
            // Outside DJ mode the decks are not consulted at all.
            if (!RunMode.isDj()) return false;
            DeckMixer m = DeckMixer.get();
            if (m == null) return false;
            JavaSoundPlayer a = m.a().player();
            JavaSoundPlayer b = m.b().player();
            if (a.isPlaying() || a.isPaused()) return true;
            if (b.isPlaying() || b.isPaused()) return true;
            return false;
        } catch (Throwable t) {
            return true; // fail safe: assume busy
        }
    }
}
