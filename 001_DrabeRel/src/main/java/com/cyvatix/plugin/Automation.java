package com.cyvatix.plugin;

import java.io.File;
import java.util.List;

/**
 * Automation and diagnostics surface: screen/window capture, navigation and
 * capture of the configuration panes, a state snapshot and test signals.
 */
public interface Automation {

    /** Capture the screen to {@code out}. */
    File captureScreen(File out);

    /** Capture the window whose title matches {@code titleSubstring} to {@code out}. */
    File captureWindow(String titleSubstring, File out);

    /** Names of the configuration panes. */
    List<String> configPaneNames();

    /** Make the named configuration pane current. */
    void showConfigPane(String paneName);

    /** Capture the configuration panes into {@code outDir}. */
    void captureConfigPanes(File outDir);

    /** A text snapshot of live app state for debugging. */
    String diagnostics();

    /** Play a test tone. */
    void playTestTone(double frequencyHz, double durationSeconds);

    /** Play a test frequency sweep. */
    void playTestSweep(double startHz, double endHz, double durationSeconds);

    /** Play test noise. */
    void playTestNoise(double durationSeconds);

    /** Stop any playing test signal. */
    void stopTestSignal();
}
