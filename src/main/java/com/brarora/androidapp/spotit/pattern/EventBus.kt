package com.brarora.androidapp.spotit.pattern

/**
 * Event bus that dispatches published events to all subscribed observers
 */
class EventBus {
    private val observers = mutableListOf<EventObserver>()

    fun subscribe(observer: EventObserver) {
        // Duplicates are not checked; an observer added twice receives each event twice.
        observers.add(observer)
    }

    fun unsubscribe(observer: EventObserver) {
        observers.remove(observer)
    }

    fun publishEvent(event: Event) {
        // Observers run synchronously, in subscription order, on the publishing thread.
        observers.forEach { it.onReceive(event) }
    }
}
