package com.cyvatix.plugin;

import java.util.function.IntConsumer;

import javax.swing.KeyStroke;

/**
 * Provider contract for OS-level <em>global</em> hotkeys — hotkeys that fire
 * even when the QUP window isn't the focused app.
 */
public interface GlobalHotkeyProvider {

    /**
     * Records with no components compare equal, so any new Registered() equals REGISTERED. Compare
     * with equals or a switch, not ==.
     */
    Result REGISTERED = new Result.Registered();
    Result TAKEN = new Result.TakenByAnotherApp();
    /**
     * NOT_SUPPORTED describes a platform capability, not an error, so callers should not report it
     * as a failure.
     */
    Result NOT_SUPPORTED = new Result.NotSupportedOnThisPlatform();

    /**
     * unavailableReason is the text to show when the provider cannot be used.
     */
    String name();

    String unavailableReason();

    void setListener(IntConsumer listener);

    void start();

    /**
     * Registers a global hotkey. Returns {@link Result.Registered} on
     * success; {@link Result.TakenByAnotherApp} if the keystroke is already
     * owned by another process; {@link Result.NotSupportedOnThisPlatform}
     * if the platform doesn't offer a system-wide hotkey API; or
     * {@link Result.Failed} with an error code and description.
     */
    Result register(int actionId, KeyStroke keyStroke);

    /**
     * Releases a global hotkey.
     */
    void unregister(int actionId);

    /**
     * shutdown follows start in the provider's lifecycle.
     */
    void shutdown();

    /** Outcome of a {@link #register} attempt. Sealed so callers can switch
     * exhaustively without a fallthrough default.
     */
    sealed interface Result
            permits Result.Registered,
            Result.TakenByAnotherApp,
            Result.NotSupportedOnThisPlatform,
            Result.Failed {
        /** Hotkey is now active. */
        record Registered() implements Result {}

        /** Another process already owns this exact keystroke. */
        record TakenByAnotherApp() implements Result {}

        /**
         * The host platform offers no system-wide hotkey facility.
         * This is a capability statement, not an error.
         */
        record NotSupportedOnThisPlatform() implements Result {}

        /** Registration failed. */
        record Failed(int code, String what) implements Result {}
    }
}
