/*
 * Stand-in for JAsioHost's com.synthbot.jasiohost.AsioSampleType (Windows ASIO host, not served):
 * the ASIO sample formats.
 */
package com.synthbot.jasiohost;

/**
 * JAsioHost lists more formats, the 24-bit and 64-bit ones among them.
 */
public enum AsioSampleType {
    ASIOSTInt16MSB, ASIOSTInt32MSB, ASIOSTFloat32MSB,
    ASIOSTInt16LSB, ASIOSTInt32LSB, ASIOSTFloat32LSB
}
