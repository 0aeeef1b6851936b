/*
 * Stand-in for JAsioHost's com.synthbot.jasiohost.AsioDriverListener (Windows ASIO host, not
 * served): the driver callbacks AsioOutput implements.
 */
package com.synthbot.jasiohost;

import java.util.Set;

public interface AsioDriverListener {
    void bufferSwitch(long sampleTime, long samplePosition, Set<AsioChannel> activeChannels);
    void sampleRateDidChange(double sampleRate);
    void resetRequest();
    void resyncRequest();
    void bufferSizeChanged(int bufferSize);
    void latenciesChanged(int inputLatency, int outputLatency);
}
