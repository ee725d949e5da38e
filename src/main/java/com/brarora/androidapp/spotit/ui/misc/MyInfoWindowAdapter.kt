package com.brarora.androidapp.spotit.ui.misc

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Renders the info window for the selected spot. One inflated view is reused for every marker, and
 * its data comes from GlobalFields.selectedSpot, not from the marker argument.
 */
class MyInfoWindowAdapter(var activity: Activity) : GoogleMap.InfoWindowAdapter {

    companion object {
        /**
         * Shared by every adapter instance. It holds the last spot whose image finished loading
         * and triggered a refresh. It starts as an empty Spot and is compared by equality.
         */
        var previousSpot: Spot = Spot()
    }

    /** This is the view that holds the custom window view */
    internal val myContentsView: View = activity.layoutInflater.inflate(R.layout.info_window, null)

    /**
     * Returning null keeps the default window frame and makes the map call getInfoContents.
     */
    override fun getInfoWindow(marker: Marker): View? = null

    /**
     * The map draws the returned view as a still image, so a photo that arrives later only appears
     * after showInfoWindow runs this method again.
     */
    override fun getInfoContents(marker: Marker): View {
        // the spot associated with the marker
        val selectedSpot = GlobalFields.selectedSpot!!

        // getting comment count and like count
        val tvComments = myContentsView.findViewById<TextView>(R.id.tv_comments)
        tvComments.text = selectedSpot.comment_count.toString()
        val tvLikes = myContentsView.findViewById<TextView>(R.id.tv_likes)
        // Net score, which can be negative: 5 likes and 2 dislikes shows "3".
        tvLikes.text = (selectedSpot.likes.size - selectedSpot.dislikes.size).toString()

        // determine if we already loaded the image for the new marker by comparing to the previous marker
        if(selectedSpot != previousSpot){
            // make placeholder visible
            val ivPlaceholder = myContentsView.findViewById<ImageView>(R.id.iv_placeholder)
            // Only a spot that differs from the last loaded one gets the placeholder. On the
            // refresh pass the photo is already in place.
            ivPlaceholder.visibility = View.VISIBLE
        }

        // depending on the existence of a downsized picture url, we choose that for the download since
        // it is much faster
        val pictureUrl = if(selectedSpot.thumb_url != "") selectedSpot.thumb_url
        else selectedSpot.picture_url

        // handler needed to actually execute Glide on the UI Thread
        val handler = Handler()
        // Handler() uses the calling thread's looper, so the load starts after this view has been
        // returned.
        handler.post {
            Glide
                    .with(activity)
                    .load(pictureUrl)
                    .apply(RequestOptions()
                            // set the placeholder
                            .placeholder(R.drawable.placeholder)
                            // we want to scale the image, so it fills it's container entirely
                            .centerCrop()
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                        ): Boolean {
                            // False lets Glide update the image view as usual. The placeholder
                            // overlay stays visible.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // The previousSpot check stops the refresh pass, which calls this
                            // method again, from triggering another refresh. A closed window is
                            // not reopened.
                            if (marker.isInfoWindowShown && selectedSpot != previousSpot) {

                                // we delay the refresh of the window a little so that it doesn't flicker
                                val handler = Handler()
                                val runnableCode: Runnable = object : Runnable {
                                    override fun run() {
                                        // make placeholder invisible again
                                        val ivPlaceholder = myContentsView.findViewById<ImageView>(R.id.iv_placeholder)
                                        ivPlaceholder.visibility = View.GONE

                                        // Calls getInfoContents again so the map redraws the view
                                        // with the photo in it.
                                        marker.showInfoWindow()
                                    }
                                }
                                handler.postDelayed(runnableCode, 200)

                                // Set right away rather than in the delayed runnable, so a second
                                // ready callback within the 200 ms does not queue another refresh.
                                previousSpot = selectedSpot
                            }
                            // False lets Glide put the drawable into iv_photo.
                            return false
                        }
                    })
                    .into(myContentsView.findViewById(R.id.iv_photo))
        }

        return myContentsView
    }
}
