/*
 * A posted spot that is both a Room row and a Jackson-mapped object. Room stores the scalar fields
 * under the uuid key but drops the like and dislike maps, and equality follows that same key.
 */
package com.brarora.androidapp.spotit.model.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

/**
 * Jackson ignores photo and id when reading or writing, because Spot declares neither.
 */
@JsonIgnoreProperties("photo", "id")
@Entity(tableName = "spotItems")
class Spot: Serializable {
    var address = ""
    var latitude = 0.0
    var longitude = 0.0
    var message = ""
    var timestamp: Long = 0
    var comment_count = 0
    var picture_url = ""
    var thumb_url = ""
    var hidden = false
    /**
     * A Spot keeps this non-empty default until a real poster uuid is assigned.
     */
    var poster_uuid = "poster_uuid_place_holder"
    /**
     * The insertItem REPLACE rule keys on this column, so reusing a uuid overwrites the stored
     * spot.
     */
    @PrimaryKey
    var uuid = ""

    // Not persisted by Room
    @Ignore
    var likes = HashMap<String, Boolean>()

    /**
     * A Spot read back from Room has empty likes and dislikes maps.
     */
    @Ignore
    var dislikes = HashMap<String, Boolean>()

    /**
     * Matches the primary key, so a row and a freshly fetched copy count as the same spot.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Spot

        return uuid == other.uuid
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
