package com.garvatec.android;

/**
 * Marker interface.
 */
public interface ClockMarker {
}
