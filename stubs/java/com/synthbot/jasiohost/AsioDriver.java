/*
 * Stand-in for JAsioHost's com.synthbot.jasiohost.AsioDriver (Windows ASIO host, not served on
 * Maven Central). Only the members AsioOutput calls. Like the real class it needs the native
 * jasiohost64 library, which exists only on Windows: every entry point first loads it, so here
 * the load fails with UnsatisfiedLinkError and AsioOutput reports ASIO unavailable.
 */
package com.synthbot.jasiohost;

import java.util.List;
import java.util.Set;

public final class AsioDriver {

    private static void loadNative() {
        System.loadLibrary("jasiohost64");
        // Even where a library of that name loads, no Windows driver host stands behind it here.
        throw new UnsatisfiedLinkError("jasiohost64: no ASIO host on this platform");
    }

    private AsioDriver() {}

    public static List<String> getDriverNames() { loadNative(); return null; }
    public static AsioDriver getDriver(String name) { loadNative(); return null; }
    public static AsioDriver getCurrentDriver() { loadNative(); return null; }
    public static boolean isDriverLoaded() { loadNative(); return false; }

    public void addAsioDriverListener(AsioDriverListener l) { loadNative(); }
    public void removeAsioDriverListener(AsioDriverListener l) { loadNative(); }
    public void createBuffers(Set<AsioChannel> channels) { loadNative(); }
    public int getBufferPreferredSize() { loadNative(); return 0; }
    public AsioChannel getChannelOutput(int index) { loadNative(); return null; }
    public int getNumChannelsOutput() { loadNative(); return 0; }
    public double getSampleRate() { loadNative(); return 0; }
    public AsioDriverState getCurrentState() { loadNative(); return null; }
    public void returnToState(AsioDriverState state) { loadNative(); }
    public void start() { loadNative(); }
}
