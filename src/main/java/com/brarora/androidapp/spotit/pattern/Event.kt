/*
 * Lists the kinds of events sent through the shared EventBus.
 */
package com.brarora.androidapp.spotit.pattern

enum class Event {
    SPOT_PUBLISHED,
    SPOT_SUCCESS,
    SPOT_SAVE_FOR_REPUBLISH
}
