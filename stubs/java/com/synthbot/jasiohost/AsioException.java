/*
 * Stand-in for JAsioHost's com.synthbot.jasiohost.AsioException (Windows ASIO host, not served):
 * an ASIO driver error.
 */
package com.synthbot.jasiohost;

public class AsioException extends RuntimeException {
    public AsioException(String message) { super(message); }
}
