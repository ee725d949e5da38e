/*
 * Stand-in for ConnectionBuddy (not served here): hears each change of the device's connectivity.
 * A Java interface, so that Kotlin callers may take the event as nullable or not.
 */
package com.zplesac.connectionbuddy.interfaces;

import com.zplesac.connectionbuddy.models.ConnectivityEvent;

public interface ConnectivityChangeListener {
    void onConnectionChange(ConnectivityEvent event);
}
