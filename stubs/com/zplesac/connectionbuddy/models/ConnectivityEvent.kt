/*
 * Stand-in for ConnectionBuddy (not served here): a connectivity change; state.value 1 is connected.
 */
package com.zplesac.connectionbuddy.models

class ConnectivityEvent(val state: ConnectivityState)

enum class ConnectivityState(val value: Int) {
    CONNECTED(1),
    DISCONNECTED(0)
}
