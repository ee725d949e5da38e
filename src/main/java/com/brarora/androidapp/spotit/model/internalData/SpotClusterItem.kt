/*
 * Adapts a Spot into a map cluster marker. Position and title are read from the spot on every
 * call, so editing the wrapped spot moves or retitles the marker. Equality goes through the spot's
 * uuid.
 */
package com.brarora.androidapp.spotit.model.internalData

import android.content.Context

import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.util.location.BitmapUtils
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class SpotClusterItem(var spot: Spot) : ClusterItem {
    /**
     * A new LatLng is built on each call from the current coordinates, so reassigning spot takes
     * effect without rebuilding the item.
     */
    override fun getPosition(): LatLng {
        return LatLng(spot.latitude, spot.longitude)
    }

    override fun getTitle(): String {
        return spot.message
    }

    /**
     * Every marker gets the same fixed snippet.
     */
    override fun getSnippet(): String {
        return ":')"
    }

    /**
     * Delegates to Spot equality, so two items wrapping spots with the same uuid are equal even if
     * their positions differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpotClusterItem

        return spot == other.spot
    }

    override fun hashCode(): Int {
        return spot.hashCode()
    }

    /**
     * A Context is needed to resolve the vector drawable; the same pin is built anew on each call.
     */
    fun getIcon(context: Context): BitmapDescriptor {
        return BitmapUtils.bitmapDescriptorFromVector(context, R.drawable.ic_pin)
    }
}
