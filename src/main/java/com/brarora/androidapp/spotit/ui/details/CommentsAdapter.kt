/*
 * Displays the comments of the currently selected spot in a RecyclerView and lets the user like or
 * dislike them. Callers add, remove, update or clear comments through the adapter's own methods,
 * which keep the backing list sorted and notify the RecyclerView. Binding reads
 * GlobalFields.selectedSpot and GlobalFields.currentUser, which must both be non-null by then.
 * Binding also copies the current user's rating from each comment's likes and dislikes maps into
 * its isLiked/isDisliked flags. The holder's click handlers read those flags to decide the toggle
 * and forward the change to DetailsActivity's viewModel.
 */
package com.brarora.androidapp.spotit.ui.details

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.util.MiscUtils

import hari.bounceview.BounceView

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.LocalDateTime
import org.joda.time.Months
import org.joda.time.Weeks
import org.joda.time.Years

class CommentsAdapter(internal var context: Context) : RecyclerView.Adapter<CommentsAdapter.ItemViewHolder>() {

    /**
     * Kept in Comment's natural order by the sort in addComment, so list indices equal adapter
     * positions.
     */
    private val data = ArrayList<Comment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = data[position]
        if (item.hidden)
            holder.itemView.findViewById<CardView>(R.id.cv_main).visibility = View.GONE
        else {
            // Marks comments whose poster also posted the spot; the non-null assertion throws if
            // no spot is selected.
            if (GlobalFields.selectedSpot!!.poster_uuid == item.poster_uuid)
                holder.itemView.findViewById<TextView>(R.id.tv_op).visibility = View.VISIBLE
            else
                holder.itemView.findViewById<TextView>(R.id.tv_op).visibility = View.GONE

            // The original post shows a fixed date and other comments show a relative age.
            // INVISIBLE, not GONE, keeps the unused label's space in the layout.
            if (item.original_post) {
                holder.itemView.findViewById<TextView>(R.id.tv_spottedOn).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_timeAgo).visibility = View.INVISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_spottedOn).text = getSpottedOnText(item)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_spottedOn).visibility = View.INVISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_timeAgo).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_timeAgo).text = timeAgo(item)
            }

            holder.itemView.findViewById<CardView>(R.id.cv_main).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_content).text = item.content
            // Net score, for example 5 likes and 2 dislikes gives "3"; it goes negative when
            // dislikes outnumber likes.
            holder.itemView.findViewById<TextView>(R.id.tv_likes).text = (item.likes.size - item.dislikes.size).toString()

            BounceView.addAnimTo(holder.itemView.findViewById<ImageView>(R.id.iv_like))
            BounceView.addAnimTo(holder.itemView.findViewById<ImageView>(R.id.iv_dislike))

            // Likes are checked first, so a uid present in both maps counts as a like. The flags
            // set here are what like() and dislike() rely on later.
            when {
                item.likes.keys.contains(GlobalFields.currentUser!!.uid) -> {
                    holder.itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like_selected_dark))
                    holder.itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike))
                    item.isLiked = true
                    item.isDisliked = false
                }
                item.dislikes.keys.contains(GlobalFields.currentUser!!.uid) -> {
                    holder.itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like))
                    holder.itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike_selected_dark))
                    item.isLiked = false
                    item.isDisliked = true
                }
                else -> {
                    holder.itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like))
                    holder.itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike))
                    item.isLiked = false
                    item.isDisliked = false
                }
            }

            Glide.with(context)
                    .load(getProfilePictureUrl(item))
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.itemView.findViewById<ImageView>(R.id.iv_photo))
        }
    }

    /**
     * Returns the largest whole unit that is at least one, for example 40 days gives years 0 and
     * months 1, so "1m". Under one hour it falls through and returns the comment's own clock time
     * instead of an age.
     */
    private fun timeAgo(comm: Comment): String {
        val localDateTime = LocalDateTime(comm.timestamp)
        val localDateTimeNow = LocalDateTime.now()
        val years = Years.yearsBetween(localDateTime, localDateTimeNow)
        if (years.years > 0)
            return years.years.toString() + "y"
        val months = Months.monthsBetween(localDateTime, localDateTimeNow)
        if (months.months > 0)
            return months.months.toString() + "m"
        val weeks = Weeks.weeksBetween(localDateTime, localDateTimeNow)
        if (weeks.weeks > 0)
            return weeks.weeks.toString() + "w"
        val days = Days.daysBetween(localDateTime, localDateTimeNow)
        if (days.days > 0)
            return days.days.toString() + "d"
        val hours = Hours.hoursBetween(localDateTime, localDateTimeNow)
        if (hours.hours > 0)
            return hours.hours.toString() + "h"
        // Zero-pads both fields of the 24-hour time, for example 9 and 5 become "09:05".
        var hour = localDateTime.hourOfDay().get().toString()
        var minute = localDateTime.minuteOfHour().get().toString()
        minute = if (Integer.parseInt(minute) < 10) "0$minute" else minute
        hour = if (Integer.parseInt(hour) < 10) "0$hour" else hour
        return "$hour:$minute"
    }

    /**
     * Builds day of month, month name from MiscUtils and year, separated by spaces, in the default
     * time zone.
     */
    private fun getSpottedOnText(comm: Comment): String {
        val localDateTime = DateTime(comm.timestamp)
        return "Spotted on " + localDateTime.dayOfMonth().get() + " " + MiscUtils.getMonthString(localDateTime.monthOfYear) + " " + localDateTime.year().get()
    }

    /**
     * Avatar path joins the spot uuid and poster uuid with an underscore, so the same poster gets
     * a different URL on each spot.
     */
    private fun getProfilePictureUrl(comment: Comment): String = "https://api.adorable.io/avatars/64/" + GlobalFields.selectedSpot!!.uuid + "_" + comment.poster_uuid

    override fun getItemCount() = data.size

    /**
     * The whole list is re-sorted after appending, and indexOf (Comment equality) then finds where
     * the item landed so only that row is animated in.
     */
    fun addComment(comm: Comment) {
        data.add(comm)
        data.sort()
        notifyItemInserted(data.indexOf(comm))
    }

    /**
     * Unknown comments are ignored. The index is taken before removal because notifyItemRemoved
     * needs the old position.
     */
    fun removeComment(comm: Comment) {
        val index = data.indexOf(comm)
        if (index == -1) return
        data.remove(comm)
        notifyItemRemoved(index)
    }

    /**
     * Full reset, used when the whole comment set is reloaded; no per-item animations.
     */
    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the equal element in place without re-sorting, so its position is unchanged and
     * only that row rebinds.
     */
    fun updateComment(comm: Comment) {
        val index = data.indexOf(comm)
        if (index == -1) return
        data[index] = comm
        notifyItemChanged(index)
    }

    /**
     * Inner so handlers can reach the adapter's data list and context.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Throws ClassCastException at holder creation if the adapter was built with any context
         * other than a DetailsActivity.
         */
        private val activity: DetailsActivity = context as DetailsActivity

        init {
            // adapterPosition is read at click time, so a recycled holder acts on the comment it
            // currently shows.
            itemView.findViewById<ImageView>(R.id.iv_like).setOnClickListener {
                like(data[adapterPosition])
            }

            itemView.findViewById<ImageView>(R.id.iv_dislike).setOnClickListener {
                dislike(data[adapterPosition])
            }
        }

        /**
         * Three transitions: disliked to liked, unrated to liked, liked to unrated (removes the
         * rating). Icons and flags change immediately. The likes map and score text are not
         * touched, so the count changes only when the row is rebound.
         */
        private fun like(comm: Comment) {
            when {
                comm.isDisliked -> {
                    itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like_selected_dark))
                    itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike))
                    comm.isLiked = true
                    comm.isDisliked = false
                    activity.viewModel.likeComment(comm)
                }
                !comm.isLiked && !comm.isDisliked -> {
                    itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like_selected_dark))
                    itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike))
                    comm.isLiked = true
                    comm.isDisliked = false
                    activity.viewModel.likeComment(comm)
                }
                comm.isLiked -> {
                    itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like))
                    itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike))
                    comm.isLiked = false
                    comm.isDisliked = false
                    activity.viewModel.removeCommentRating(comm)
                }
            }
        }

        /**
         * Mirror of like(): liked to disliked, unrated to disliked, disliked to unrated. Icons and
         * flags update locally before the viewModel call.
         */
        private fun dislike(comm: Comment) {
            when {
                comm.isLiked -> {
                    itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like))
                    itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike_selected_dark))
                    comm.isLiked = false
                    comm.isDisliked = true
                    activity.viewModel.dislikeComment(comm)
                }
                !comm.isDisliked && !comm.isLiked -> {
                    itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like))
                    itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike_selected_dark))
                    comm.isLiked = false
                    comm.isDisliked = true
                    activity.viewModel.dislikeComment(comm)
                }
                comm.isDisliked -> {
                    itemView.findViewById<ImageView>(R.id.iv_like).setImageDrawable(context.getDrawable(R.drawable.ic_like))
                    itemView.findViewById<ImageView>(R.id.iv_dislike).setImageDrawable(context.getDrawable(R.drawable.ic_dislike))
                    comm.isLiked = false
                    comm.isDisliked = false
                    activity.viewModel.removeCommentRating(comm)
                }
            }
        }
    }
}
