/*
 * Stand-in for JAsioHost's com.synthbot.jasiohost.AsioChannel (Windows ASIO host, not served).
 * Channels come only from an opened AsioDriver, which the stand-in never opens.
 */
package com.synthbot.jasiohost;

import java.nio.ByteBuffer;

public final class AsioChannel {

    private final String name;
    private final AsioSampleType type;
    private final ByteBuffer buffer;

    AsioChannel(String name, AsioSampleType type, ByteBuffer buffer) {
        this.name = name;
        this.type = type;
        this.buffer = buffer;
    }

    public ByteBuffer getByteBuffer() { return buffer; }
    public AsioSampleType getSampleType() { return type; }
    public String getChannelName() { return name; }
}
