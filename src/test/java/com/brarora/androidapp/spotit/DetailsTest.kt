/*
 * Drives the spot details screen under Robolectric: each test selects a spot with two likes and
 * one dislike, writes comments where the app reads them, launches DetailsActivity and checks what
 * it shows and writes back. The tests cover the header and live comment list, the empty state, the
 * three-state like and dislike toggles on the spot and on a comment, and how CommentsAdapter
 * orders comments and labels their age.
 */
package com.brarora.androidapp.spotit

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.details.CommentsAdapter
import com.brarora.androidapp.spotit.ui.details.DetailsActivity
import net.danlew.android.joda.JodaTimeAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp")
class DetailsTest {
    private lateinit var uid: String
    private lateinit var spot: Spot

    @Before
    fun setUp() {
        newProcess()
        JodaTimeAndroid.init(app)
        uid = signIn()
        // Two likes against one dislike give the shown count of 1; liking raises it to 2.
        spot = spot("Harbour").apply {
            address = "Quay 3, Oslo"
            poster_uuid = "poster"
            likes = hashMapOf("a" to true, "b" to true)
            dislikes = hashMapOf("c" to true)
        }
        // The screen is launched with no extras, so the spot it shows comes from here.
        GlobalFields.selectedSpot = spot
    }

    /** Writes the spot and its comments as the app posts them. */
    private fun store(vararg comments: Comment) {
        database().child("spots/${spot.uuid}").setValue(spot)
        // Written after the spot so it overrides the spot's own comment_count with the number of
        // comments passed.
        database().child("spots/${spot.uuid}/comment_count").setValue(comments.size)
        for (comment in comments) database().child("comments/${spot.uuid}/${comment.uuid}").setValue(comment)
    }

    /**
     * The content doubles as the uuid, so a comment can be removed or rated by its text; 50
     * minutes ago puts the timestamp 3,000,000 ms before now.
     */
    private fun comment(content: String, minutesAgo: Long, poster: String = "someone") = Comment().apply {
        this.content = content
        uuid = content
        poster_uuid = poster
        spot_uuid = spot.uuid
        timestamp = System.currentTimeMillis() - minutesAgo * 60_000
    }

    /**
     * Only rows whose view is shown count, so tv_op yields an entry just for rows showing the OP
     * badge.
     */
    private fun texts(activity: DetailsActivity, id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_comments)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id) }
                .filter { it.isShown }.map { it.text.toString() }
    }

    @Test
    fun showsTheSpotAndItsLiveCommentsAndPostsNewOnes() {
        // Stored newest first to show the list orders by time; only First's poster matches the
        // spot's, so only it gets OP.
        store(comment("Second", 5), comment("First", 50, poster = "poster"))
        val activity = launch(DetailsActivity::class.java).get()
        runUntil("the photo to fail") { activity.findViewById<View>(R.id.iv_placeholder).isShown }

        assertEquals("Quay 3, Oslo", activity.findViewById<TextView>(R.id.tv_address).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_likeCount).text.toString())
        assertEquals(listOf("First", "Second"), texts(activity, R.id.tv_content))
        assertEquals(listOf("OP"), texts(activity, R.id.tv_op))
        assertTrue(!activity.findViewById<View>(R.id.cl_noData).isShown)

        val input = activity.findViewById<EditText>(R.id.et_comment)
        // The later count of 3 proves the blank comment was not posted, and " Third " coming back
        // as "Third" shows text is trimmed.
        input.setText("   ")
        tap(activity, "Send")
        input.setText(" Third ")
        tap(activity, "Send")
        runUntil("the new comment") { texts(activity, R.id.tv_content).size == 3 }

        assertEquals("Third", texts(activity, R.id.tv_content)[2])
        assertEquals("", input.text.toString())
        @Suppress("UNCHECKED_CAST")
        val stored = (valueAt("comments/${spot.uuid}") as Map<String, Map<String, Any>>).values.single { it["content"] == "Third" }
        assertEquals(uid, stored["poster_uuid"])
        assertTrue(stored["timestamp"] as Long > 0)

        // Deleting in the database removes the row without a relaunch, so the list listens live.
        database().child("comments/${spot.uuid}/Second").removeValue()
        idle()
        assertEquals(listOf("First", "Third"), texts(activity, R.id.tv_content))
    }

    @Test
    fun withoutCommentsShowsTheEmptyState() {
        store()
        // Changed after store, so only the in-memory selected spot has a blank address, which must
        // hide tv_address.
        spot.address = " "
        val activity = launch(DetailsActivity::class.java).get()

        assertTrue(activity.findViewById<View>(R.id.cl_noData).isShown)
        assertTrue(!activity.findViewById<View>(R.id.tv_address).isShown)
    }

    @Test
    fun likeAndDislikeToggleThroughThreeStatesAndWriteEachOne() {
        store(comment("Rated", 5))
        val activity = launch(DetailsActivity::class.java).get()
        val likes = "spots/${spot.uuid}/likes/$uid"
        val dislikes = "spots/${spot.uuid}/dislikes/$uid"
        fun rating() = listOf(valueAt(likes), valueAt(dislikes))

        val like = activity.findViewById<View>(R.id.iv_like)
        val dislike = activity.findViewById<View>(R.id.iv_dislike)
        // Like sets the user's likes entry and raises the count to 2, dislike moves the vote
        // across, tapping the active one again clears it, and each change is written at once.
        like.performClick()
        assertEquals(listOf(true, null), rating())
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_likeCount).text.toString())
        dislike.performClick()
        assertEquals(listOf(null, true), rating())
        dislike.performClick()
        assertEquals(listOf(null, null), rating())
        // From neutral, dislike then like ends liked: the other button replaces the vote rather
        // than adding to it.
        dislike.performClick()
        like.performClick()
        assertEquals(listOf(true, null), rating())
        like.performClick()
        assertEquals(listOf(null, null), rating())

        val item = activity.findViewById<RecyclerView>(R.id.rv_comments).getChildAt(0)
        val path = "comments/${spot.uuid}/Rated"
        fun commentRating() = listOf(valueAt("$path/likes/$uid"), valueAt("$path/dislikes/$uid"))
        // A comment's rating follows the same three states, stored under the comment's own likes
        // and dislikes.
        item.findViewById<View>(R.id.iv_like).performClick()
        assertEquals(listOf(true, null), commentRating())
        activity.findViewById<RecyclerView>(R.id.rv_comments).getChildAt(0).findViewById<View>(R.id.iv_dislike).performClick()
        assertEquals(listOf(null, true), commentRating())
        activity.findViewById<RecyclerView>(R.id.rv_comments).getChildAt(0).findViewById<View>(R.id.iv_dislike).performClick()
        assertEquals(listOf(null, null), commentRating())
    }

    @Test
    fun commentsStaySortedByTimeAndTellTheirAge() {
        store()
        val activity = launch(DetailsActivity::class.java).get()
        val adapter = CommentsAdapter(activity)
        // Minutes chosen to land in each unit: 3*366 days gives 3y, 40 days 1m, 15 days 2w, 3 days
        // 3d, 5 hours 5h, and 10 minutes, under an hour, shows a clock time.
        val ages = linkedMapOf("3y" to 3 * 366 * 24 * 60L, "1m" to 40 * 24 * 60L, "2w" to 15 * 24 * 60L,
                "3d" to 3 * 24 * 60L, "5h" to 5 * 60L, "clock" to 10L)
        for ((label, minutes) in ages.entries.shuffled()) adapter.addComment(comment(label, minutes))
        val opening = comment("opening", 0).apply {
            // An original post shows "Spotted on" with its date instead of an age.
            original_post = true
            timestamp = LocalDate.of(2019, 3, 5).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        adapter.addComment(opening)

        val parent = FrameLayout(activity)
        val shown = (0 until adapter.itemCount).map { position ->
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, position)
            val view = holder.itemView
            view.findViewById<TextView>(R.id.tv_content).text.toString() to
                    listOf(R.id.tv_timeAgo, R.id.tv_spottedOn).map { view.findViewById<TextView>(it) }.single { it.visibility == View.VISIBLE }.text.toString()
        }

        // The expected clock text is computed the same way, as HH:mm in the device zone, from a
        // fresh 10-minute-old timestamp.
        val clock = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(comment("", 10L).timestamp).atZone(ZoneId.systemDefault()))
        assertEquals(listOf("opening" to "Spotted on 5 March 2019", "3y" to "3y", "1m" to "1m", "2w" to "2w", "3d" to "3d",
                "5h" to "5h", "clock" to clock), shown)
    }
}
