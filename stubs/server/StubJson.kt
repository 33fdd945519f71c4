// Stand-in replacement for the app's central API server: how store rows are written as the JSON
// the app parses (sync rows, events, profiles, explore/feed items). Not part of the app.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/** A JSON object of the given pairs; pairs whose value is null are left out (omitted, not null). */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((key, value) in pairs) if (value != null) o.put(key, value)
    return o
}

internal fun arr(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    for (item in items) a.put(item ?: JSONObject.NULL)
    return a
}

internal object StubJson {
    private val store = StubStore

    fun climb(c: ClimbRow) = obj(
        "uuid" to c.uuid, "layout_id" to c.layoutId, "setter_id" to c.setterId,
        "setter_username" to (store.users[c.setterId]?.username ?: "unknown"),
        "name" to c.name, "description" to c.description, "hsm" to c.hsm,
        "edge_left" to c.edgeLeft, "edge_right" to c.edgeRight, "edge_bottom" to c.edgeBottom, "edge_top" to c.edgeTop,
        "angle" to c.angle, "frames_count" to c.framesCount, "frames_pace" to c.framesPace, "frames" to c.frames,
        "is_draft" to c.isDraft, "is_listed" to c.isListed, "created_at" to c.createdAt,
    )

    /** Null stats are sent as JSON null: the app then deletes its (climb, angle) row. */
    fun climbStat(s: ClimbStatRow): JSONObject {
        val o = obj("climb_uuid" to s.climbUuid, "angle" to s.angle)
        o.put("ascensionist_count", s.ascensionistCount ?: JSONObject.NULL)
        o.put("difficulty_average", s.difficultyAverage ?: JSONObject.NULL)
        o.put("quality_average", s.qualityAverage ?: JSONObject.NULL)
        o.put("benchmark_difficulty", s.benchmarkDifficulty ?: JSONObject.NULL)
        o.put("fa_username", s.faUsername ?: JSONObject.NULL)
        o.put("fa_at", s.faAt ?: JSONObject.NULL)
        return o
    }

    /** A thumbnail stored as "/img/..." is made absolute on the host the app called. */
    fun betaLink(b: BetaLinkRow, host: String) = obj(
        "climb_uuid" to b.climbUuid, "link" to b.link, "foreign_username" to b.foreignUsername, "angle" to b.angle,
        "thumbnail" to b.thumbnail?.let { if (it.startsWith("/")) "https://$host$it" else it },
        "is_listed" to b.isListed, "created_at" to b.createdAt,
    )

    fun ascent(a: AscentRow) = obj(
        "uuid" to a.uuid, "climb_uuid" to a.climbUuid, "angle" to a.angle, "is_mirror" to a.isMirror,
        "user_id" to a.userId, "attempt_id" to a.attemptId, "bid_count" to a.bidCount, "quality" to a.quality,
        "difficulty" to a.difficulty, "is_benchmark" to a.isBenchmark, "comment" to a.comment,
        "climbed_at" to a.climbedAt, "created_at" to a.createdAt, "is_listed" to a.isListed,
    )

    fun bid(b: BidRow) = obj(
        "uuid" to b.uuid, "user_id" to b.userId, "climb_uuid" to b.climbUuid, "angle" to b.angle,
        "is_mirror" to b.isMirror, "bid_count" to b.bidCount, "comment" to b.comment, "climbed_at" to b.climbedAt,
        "created_at" to b.createdAt, "is_listed" to b.isListed,
    )

    fun tag(t: TagRow) = obj("entity_uuid" to t.entityUuid, "user_id" to t.userId, "name" to t.name, "is_listed" to t.isListed)

    fun circuitClimbs(c: CircuitRow) = arr(c.climbs.mapIndexed { i, uuid -> obj("uuid" to uuid, "position" to i) })

    /** The sync row (also the circuit_saved event payload). */
    fun circuit(c: CircuitRow) = obj(
        "uuid" to c.uuid, "name" to c.name, "description" to c.description, "color" to c.color,
        "user_id" to c.userId, "is_public" to c.isPublic, "is_listed" to c.isListed,
        "created_at" to c.createdAt, "updated_at" to c.updatedAt, "climbs" to circuitClimbs(c),
    )

    fun wall(w: WallRow) = obj(
        "uuid" to w.uuid, "user_id" to w.userId, "name" to w.name, "product_id" to w.productId,
        "is_adjustable" to w.isAdjustable, "angle" to w.angle, "layout_id" to w.layoutId,
        "product_size_id" to w.productSizeId, "hsm" to w.hsm, "serial_number" to w.serialNumber,
        "set_ids" to arr(w.setIds), "created_at" to w.createdAt,
    )

    fun wallExpungement(e: WallExpungementRow) = obj("wall_uuid" to e.wallUuid, "created_at" to e.createdAt)

    fun userRow(u: UserRow) = obj(
        "id" to u.id, "username" to u.username, "created_at" to u.createdAt, "permissions" to arr(u.permissions),
    )

    /** The short profile used inside other objects; states are relative to the viewer. */
    fun profile(u: UserRow, viewer: UserRow?): JSONObject {
        val o = obj(
            "id" to u.id, "username" to u.username, "name" to u.name, "avatar_image" to u.avatarImage,
            "is_public" to u.isPublic, "is_verified" to u.isVerified, "instagram_username" to u.instagramUsername,
            "created_at" to u.createdAt,
        )
        if (viewer != null && viewer.id == u.id) o.put("email_address", u.emailAddress)
        if (viewer != null && viewer.id != u.id) {
            o.put("followee_state", store.followState(viewer.id, u.id))
            o.put("follower_state", store.followState(u.id, viewer.id))
        }
        return o
    }

    /** The full profile of GET /v2/users/{id}. */
    fun fullProfile(u: UserRow, viewer: UserRow?): JSONObject {
        val o = profile(u, viewer)
        val self = viewer?.id == u.id
        if (store.canSee(viewer, u)) {
            o.put("logbook", obj("count" to store.ascents.values.count { it.userId == u.id && it.isListed }))
        }
        u.instagramUsername?.let { insta ->
            val count = store.betaLinks.count { it.isListed && it.foreignUsername == insta && it.link.contains("instagram") }
            o.put("beta_links", obj("count" to count))
        }
        o.put("circuits", arr(store.circuits.values
            .filter { it.userId == u.id && it.isListed && (self || it.isPublic) }
            .map { profileCircuit(it) }))
        u.gym?.let { o.put("gym", gym(u, it)) }
        if (self || u.gym != null) {
            o.put("walls", arr(store.walls.values
                .filter { it.userId == u.id && it.uuid !in store.wallExpungements }
                .map { wall(it) }))
        }
        o.put("social", obj(
            "followees_accepted" to store.follows.count { it.followerId == u.id && it.state == "accepted" },
            "followers_accepted" to store.follows.count { it.followeeId == u.id && it.state == "accepted" },
            "followers_pending" to store.follows.count { it.followeeId == u.id && it.state == "pending" },
        ))
        return o
    }

    fun gym(u: UserRow, g: GymRow) = obj(
        "user_id" to u.id, "address1" to g.address1, "address2" to g.address2, "city" to g.city,
        "province" to g.province, "country" to g.country, "postal_code" to g.postalCode,
        "phone_number" to g.phoneNumber, "email_address" to g.emailAddress, "homepage_url" to g.homepageUrl,
        "latitude" to g.latitude, "longitude" to g.longitude,
    )

    fun listedClimbCount(c: CircuitRow) = c.climbs.count { store.climbs[it]?.isListed == true }

    fun profileCircuit(c: CircuitRow) = obj(
        "uuid" to c.uuid, "name" to c.name, "description" to c.description, "color" to c.color,
        "count" to listedClimbCount(c), "is_public" to c.isPublic, "is_listed" to c.isListed,
        "user_id" to c.userId, "created_at" to c.createdAt,
    )

    fun exploreClimb(c: ClimbRow, viewer: UserRow?) = obj(
        "uuid" to c.uuid, "name" to c.name, "created_at" to c.createdAt,
        "user" to store.users[c.setterId]?.let { profile(it, viewer) },
    )

    fun exploreCircuit(c: CircuitRow, viewer: UserRow?) = obj(
        "_type" to "circuit", "uuid" to c.uuid, "name" to c.name, "description" to c.description,
        "color" to c.color, "count" to listedClimbCount(c), "created_at" to c.createdAt,
        "user" to store.users[c.userId]?.let { profile(it, viewer) },
    )
}
