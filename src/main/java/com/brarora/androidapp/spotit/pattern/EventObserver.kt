/*
 * Base observer for the EventBus; onReceive does nothing unless overridden.
 */
package com.brarora.androidapp.spotit.pattern

import java.util.UUID

open class EventObserver {
    private val uuid : String = UUID.randomUUID().toString()

    open fun onReceive(event: Event) {

    }
}
