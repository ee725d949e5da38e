/*
 * A comment on a spot, read and written through Jackson. It sorts by time but compares equal by
 * uuid.
 */
package com.brarora.androidapp.spotit.model.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Jackson skips these two flags when reading and writing, so they are never part of the stored
 * comment.
 */
@JsonIgnoreProperties("isLiked", "isDisliked")
class Comment: Comparable<Comment> {
    var content = ""
    var timestamp: Long = 0
    var likes = HashMap<String, Boolean>()
    var dislikes = HashMap<String, Boolean>()
    var poster_uuid = ""
    var spot_uuid = ""
    var hidden = false
    var original_post = false
    var uuid = ""
    var isLiked = false
    var isDisliked = false

    /**
     * Ascending order puts the oldest comment first; two comments with the same timestamp compare
     * as 0 even if their uuids differ.
     */
    override fun compareTo(other: Comment): Int {
        return timestamp.compareTo(other.timestamp)
    }

    /**
     * Identity rests on uuid alone, so two copies with different likes or content are still equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Comment

        return uuid == other.uuid
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
