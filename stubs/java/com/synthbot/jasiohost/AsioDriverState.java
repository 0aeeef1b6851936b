/*
 * Stand-in for JAsioHost's com.synthbot.jasiohost.AsioDriverState (Windows ASIO host, not served).
 */
package com.synthbot.jasiohost;

/**
 * JAsioHost also has states such as PREPARED and RUNNING; this stub has two.
 */
public enum AsioDriverState { LOADED, INITIALIZED }
