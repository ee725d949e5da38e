/*
 * Stand-in for ConnectionBuddy (not served here), written from the app's calls: a listener hears the
 * current connectivity when it registers, then each change, read from ConnectivityManager when its
 * connectivity broadcasts arrive.
 */
package com.zplesac.connectionbuddy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener
import com.zplesac.connectionbuddy.models.ConnectivityEvent
import com.zplesac.connectionbuddy.models.ConnectivityState

class ConnectionBuddy private constructor() {
    private lateinit var configuration: ConnectionBuddyConfiguration
    private val receivers = HashMap<Any, BroadcastReceiver>()

    fun init(configuration: ConnectionBuddyConfiguration) {
        this.configuration = configuration
    }

    fun registerForConnectivityEvents(owner: Any, listener: ConnectivityChangeListener) {
        unregisterFromConnectivityEvents(owner)
        val receiver = object : BroadcastReceiver() {
            private var lastState: ConnectivityState? = null

            override fun onReceive(context: Context, intent: Intent?) {
                val state = currentState(context)
                if (state != lastState) {
                    lastState = state
                    listener.onConnectionChange(ConnectivityEvent(state))
                }
            }
        }
        receivers[owner] = receiver
        receiver.onReceive(configuration.context, null)
        configuration.context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unregisterFromConnectivityEvents(owner: Any) {
        receivers.remove(owner)?.let { configuration.context.unregisterReceiver(it) }
    }

    private fun currentState(context: Context): ConnectivityState {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (connectivityManager.activeNetworkInfo?.isConnected == true) ConnectivityState.CONNECTED
        else ConnectivityState.DISCONNECTED
    }

    companion object {
        private val instance = ConnectionBuddy()

        @JvmStatic
        fun getInstance(): ConnectionBuddy = instance
    }
}

class ConnectionBuddyConfiguration private constructor(internal val context: Context) {
    class Builder(context: Context) {
        private val context = context.applicationContext

        fun build(): ConnectionBuddyConfiguration = ConnectionBuddyConfiguration(context)
    }
}
