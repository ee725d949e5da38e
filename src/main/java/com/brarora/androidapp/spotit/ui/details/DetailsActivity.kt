/*
 * Shows one spot, the one held in GlobalFields.selectedSpot: its address, its photo loaded with
 * Glide, a net rating and a live list of comments. Comments flow from viewModel.currentCommentRef
 * through childListener into CommentsAdapter, but only between onStart and onStop. The like and
 * dislike state starts from the spot's likes and dislikes maps, keyed by the current user's uid.
 * After that it lives in viewModel.isLiked and isDisliked, which like() and dislike() toggle
 * before calling the view model. onCreate needs both selectedSpot and currentUser to be non-null.
 */
package com.brarora.androidapp.spotit.ui.details

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

import hari.bounceview.BounceView
import kotlinx.android.synthetic.main.activity_details.*

class DetailsActivity : AppCompatActivity() {

    lateinit var viewModel: DetailsViewModel
    private lateinit var adapter: CommentsAdapter

    // Each callback reads the snapshot as a Comment. The !! turns a null result into an exception,
    // which is caught and logged with the snapshot key, so a malformed entry is skipped instead of
    // crashing the screen. Cancellation and moves are ignored.
    private val childListener = object : ChildEventListener {
        override fun onCancelled(error: DatabaseError) {}

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            try {
                val comment = dataSnapshot.getValue(Comment::class.java)!!
                adapter.updateComment(comment)
            } catch (exception: Exception) {
                Log.e("Invalid Comment - UPD", dataSnapshot.key)
            }
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            try {
                val comment = dataSnapshot.getValue(Comment::class.java)!!
                // A timestamp of 0 is replaced with the time of arrival on this device before the
                // comment is shown.
                if (comment.timestamp == 0L) {
                    comment.timestamp = System.currentTimeMillis()
                }
                // Only a visible comment clears the empty-state view, so a list holding nothing
                // but hidden comments keeps showing it.
                if (!comment.hidden) {
                    cl_noData.visibility = View.GONE
                }
                adapter.addComment(comment)
            } catch (exception: Exception) {
                Log.e("Invalid Comment - ADD", dataSnapshot.key)
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            try {
                val comment = dataSnapshot.getValue(Comment::class.java)!!
                adapter.removeComment(comment)
            } catch (exception: Exception) {
                Log.e("Invalid Comment - DEL", dataSnapshot.key)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        viewModel = ViewModelProviders.of(this).get(DetailsViewModel::class.java)
        adapter = CommentsAdapter(this)
        rv_comments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_comments.adapter = adapter
        // An address that is empty or only whitespace hides the view instead of showing a blank
        // line.
        if (GlobalFields.selectedSpot!!.address.trim() != "") {
            tv_address.text = GlobalFields.selectedSpot!!.address
        } else {
            tv_address.visibility = View.GONE
        }

        // Both this observer and onChildAdded write cl_noData. A null or zero count shows the
        // empty state.
        viewModel.commentCountLiveData.observe(this, Observer { count ->
            if (count != null && count != 0) cl_noData.visibility = View.GONE
            else cl_noData.visibility = View.VISIBLE
        })

        BounceView.addAnimTo(iv_like)
        BounceView.addAnimTo(iv_dislike)

        // Likes are checked before dislikes. If the uid is in neither map, the flags and icons are
        // left as they were.
        if (GlobalFields.selectedSpot!!.likes.keys.contains(GlobalFields.currentUser!!.uid)) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like_selected))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike))
            viewModel.isLiked = true
            viewModel.isDisliked = false
        } else if (GlobalFields.selectedSpot!!.dislikes.keys.contains(GlobalFields.currentUser!!.uid)) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike_selected))
            viewModel.isLiked = false
            viewModel.isDisliked = true
        }

        viewModel.spotLiveData.observe(this, Observer<Spot> {
            // The displayed score is likes minus dislikes. For example, 5 likes and 2 dislikes
            // shows 3, and 1 like with 4 dislikes shows -3.
            tv_likeCount.text = (it!!.likes.size - it.dislikes.size).toString()
        })

        if (GlobalFields.selectedSpot != null) {
            Glide.with(this)
                    .load(GlobalFields.selectedSpot!!.picture_url)
                    .listener(object : RequestListener<Drawable> {
                        // Returning true tells Glide the failure is handled, so the error image is
                        // shown in iv_placeholder by this code.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            iv_placeholder.visibility = View.VISIBLE
                            iv_placeholder.setImageDrawable(getDrawable(R.drawable.error_placeholder))
                            return true
                        }

                        // Returning false lets Glide put the loaded drawable into iv_photo itself.
                        // This code only hides the overlay.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            iv_placeholder.visibility = View.GONE
                            return false
                        }
                    })
                    .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder)
                            .centerCrop()
                            .error(R.drawable.error_placeholder))
                    .into(iv_photo)
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.currentCommentRef.addChildEventListener(childListener)
    }

    // The adapter is emptied before the listener is detached. Firebase calls onChildAdded for
    // every existing child when the listener is added again in onStart, which rebuilds the list.
    override fun onStop() {
        super.onStop()
        adapter.clear()
        viewModel.currentCommentRef.removeEventListener(childListener)
    }

    // Works as a three-state toggle. From disliked or unrated it becomes liked and calls like().
    // From liked it goes back to unrated and calls removeRating(). The icons and flags are updated
    // before the view model call.
    fun like(view: View) {
        if (viewModel.isDisliked) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like_selected))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike))
            viewModel.isLiked = true
            viewModel.isDisliked = false
            viewModel.like()
        } else if (!viewModel.isLiked && !viewModel.isDisliked) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like_selected))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike))
            viewModel.isLiked = true
            viewModel.isDisliked = false
            viewModel.like()
        } else if (viewModel.isLiked) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike))
            viewModel.isLiked = false
            viewModel.isDisliked = false
            viewModel.removeRating()
        }
    }

    // Mirror of like(). From liked or unrated it becomes disliked and calls dislike(). From
    // disliked it returns to unrated through removeRating().
    fun dislike(view: View) {
        if (viewModel.isLiked) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike_selected))
            viewModel.isLiked = false
            viewModel.isDisliked = true
            viewModel.dislike()
        } else if (!viewModel.isLiked && !viewModel.isDisliked) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike_selected))
            viewModel.isLiked = false
            viewModel.isDisliked = true
            viewModel.dislike()
        } else if (viewModel.isDisliked) {
            iv_like.setImageDrawable(getDrawable(R.drawable.ic_like))
            iv_dislike.setImageDrawable(getDrawable(R.drawable.ic_dislike))
            viewModel.isLiked = false
            viewModel.isDisliked = false
            viewModel.removeRating()
        }
    }

    // The text is trimmed before sending. Blank input does nothing, and the field is cleared only
    // after a comment is handed to the view model.
    fun comment(view: View) {
        if (et_comment.text.toString().trim() != "") {
            viewModel.createComment(et_comment.text.toString().trim())
            et_comment.setText("")
        }
    }

}
