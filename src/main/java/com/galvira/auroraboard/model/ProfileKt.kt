/*
 * Parses server JSON into Profile and its nested parts, parses profile validation errors, and
 * square-crops avatars. profileFromJSONData is the entry point. It requires id and username, hands
 * each optional section to the smaller parsers here or to the gym and wall parsers, and assembles
 * the result. Absent sections become null and absent follow states become NONE. Every parser lets
 * JSONException propagate when a present key holds the wrong type.
 */
@file:JvmName("ProfileKt")

package com.galvira.auroraboard.model

import android.graphics.Bitmap
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun profileFromJSONData(data: JSONObject): Profile? {
    // Returns null rather than throwing when either required key is missing, so callers must
    // handle a null profile.
    if (data.has("id") && data.has("username")) {
        val logbook: ProfileLogbook? = if (data.has("logbook")) {
            profileLogbookFromJSONData(data.getJSONObject("logbook"))
        } else {
            null
        }

        val betaLinks: ProfileBetaLinks? = if (data.has("beta_links")) {
            profileBetaLinksFromJSONData(data.getJSONObject("beta_links"))
        } else {
            null
        }

        // An empty JSON array gives an empty list, while a missing key gives null, so the two
        // cases stay distinguishable.
        val circuits: List<ProfileCircuit>? = if (data.has("circuits")) {
            val circuits = ArrayList<ProfileCircuit>()
            val circuitsJSONData = data.getJSONArray("circuits")
            val circuitsJSONDataLen = circuitsJSONData.length()
            for (i in 0 until circuitsJSONDataLen) {
                val circuitJSONData = circuitsJSONData.getJSONObject(i)
                // The elvis continue drops any circuit that profileCircuitFromJSONData rejects, so
                // one incomplete entry does not discard the whole list.
                circuits.plusAssign(profileCircuitFromJSONData(circuitJSONData) ?: continue)
            }
            circuits
        } else {
            null
        }

        val gym: Gym? = if (data.has("gym")) gymFromJSONData(data.getJSONObject("gym")) else null

        val walls: List<Wall>? = if (data.has("walls")) {
            val walls = ArrayList<Wall>()
            val wallsJSONData = data.getJSONArray("walls")
            val wallsJSONDataLen = wallsJSONData.length()
            for (i in 0 until wallsJSONDataLen) {
                val wallJSONData = wallsJSONData.getJSONObject(i)
                // Same skipping rule as for circuits: walls the wall parser returns null for are
                // left out.
                walls.plusAssign(wallFromJSONData(wallJSONData) ?: continue)
            }
            walls
        } else {
            null
        }

        val social: ProfileSocial? = if (data.has("social")) {
            profileSocialFromJSONData(data.getJSONObject("social"))
        } else {
            null
        }

        // A present key must hold a string, because getString throws otherwise.
        val followeeState = if (data.has("followee_state")) {
            followStateFromString(data.getString("followee_state"))
        } else {
            Follow.State.NONE
        }

        val followerState = if (data.has("follower_state")) {
            followStateFromString(data.getString("follower_state"))
        } else {
            Follow.State.NONE
        }

        // org.json isNull is true both for a missing key and for a JSON null, so each optional
        // field becomes null in either case.
        return Profile(
            data.getInt("id"),
            data.getString("username"),
            if (data.isNull("name")) null else data.getString("name"),
            if (data.isNull("email_address")) null else data.getString("email_address"),
            if (data.isNull("avatar_image")) null else data.getString("avatar_image"),
            if (data.isNull("is_public")) null else data.getBoolean("is_public"),
            if (data.isNull("is_verified")) false else data.getBoolean("is_verified"),
            if (data.isNull("instagram_username")) null else data.getString("instagram_username"),
            if (data.isNull("created_at")) null else data.getString("created_at"),
            logbook,
            betaLinks,
            circuits,
            gym,
            walls,
            social,
            followeeState,
            followerState
        )
    } else {
        return null
    }
}

@Throws(JSONException::class)
fun profileSocialFromJSONData(data: JSONObject): ProfileSocial {
    // A missing or null count becomes 0. For example, an object holding only followers_pending 2
    // yields 0, 0, 2.
    return ProfileSocial(
        if (data.isNull("followees_accepted")) 0 else data.getInt("followees_accepted"),
        if (data.isNull("followers_accepted")) 0 else data.getInt("followers_accepted"),
            if (data.isNull("followers_pending")) 0 else data.getInt("followers_pending")
    )
}

@Throws(JSONException::class)
fun profileLogbookFromJSONData(data: JSONObject): ProfileLogbook? {
    // Returns null without a count, so profileFromJSONData can store a null logbook even when the
    // key is present.
    return if (data.has("count")) {
        ProfileLogbook(data.getInt("count"))
    } else {
        null
    }
}

@Throws(JSONException::class)
fun profileBetaLinksFromJSONData(data: JSONObject): ProfileBetaLinks? {
    return if (data.has("count")) {
        ProfileBetaLinks(data.getInt("count"))
    } else {
        null
    }
}

@Throws(JSONException::class)
fun profileCircuitFromJSONData(data: JSONObject): ProfileCircuit? {
    // All nine keys must be present, or the circuit is rejected with null and the list parser
    // skips it.
    return if (data.has("uuid") &&
        data.has("name") &&
        data.has("description") &&
        data.has("color") &&
        data.has("count") &&
        data.has("is_public") &&
        data.has("is_listed") &&
        data.has("user_id") &&
        data.has("created_at")
    ) {
        val color = data.getString("color")

        ProfileCircuit(
            data.getString("uuid"),
            data.getString("name"),
            data.getString("description"),
            // Pure black is replaced with gray
            if (color != "000000") {
                color
            } else {
                "808080"
            },
            data.getInt("count"),
            data.getBoolean("is_public"),
            data.getBoolean("is_listed"),
            data.getInt("user_id"),
            data.getString("created_at")
        )
    } else {
        null
    }
}

// Crops the image to a centered square, then scales it to the given size.
internal fun resizeAvatar(image: Bitmap, width: Int, height: Int): Bitmap {
    // For a landscape or square image, a centred square of side height is taken. For example, a
    // 400x300 image gives x = 200 - 150 = 50, keeping columns 50 to 349.
    val croppedImage = if (image.width >= image.height) {
        Bitmap.createBitmap(
            image, image.width / 2 - image.height / 2, 0, image.height, image.height
        )
    } else {
        // For a portrait image, a centred square of side width is taken the same way along the
        // vertical axis.
        Bitmap.createBitmap(
            image, 0, image.height / 2 - image.width / 2, image.width, image.width
        )
    }

    // Filtering is on, so the square is scaled smoothly. Width and height are not forced equal, so
    // unequal values stretch the square.
    return Bitmap.createScaledBitmap(croppedImage, width, height, true)
}

@Throws(JSONException::class)
fun profileValidationErrorsFromJSONData(data: JSONObject): ProfileValidationErrors {
    // Each field collects the server errors under its own key. A missing gym section falls back to
    // an empty GymValidationErrors, so gym is never null.
    return ProfileValidationErrors(
        serverValidationErrorsFromJSONDataHelper(data, "name"),
        serverValidationErrorsFromJSONDataHelper(data, "email_address"),
        serverValidationErrorsFromJSONDataHelper(data, "avatar"),
        serverValidationErrorsFromJSONDataHelper(data, "instagram_username"),
        gymValidationErrorsFromJSONData(data) ?: GymValidationErrors()
    )
}
