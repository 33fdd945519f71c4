// Stand-in replacement for the app's central API server: POST /v1/sync (accepts or rejects the
// walls and wall expungements the app sends, then returns the rows changed since each table's
// cursor, with new cursors). Not part of the app.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

internal object StubSync {
    private val store = StubStore

    /** Tables scoped to the signed-in user (cursors in user_syncs). */
    val userTables = listOf("users", "walls", "wall_expungements", "draft_climbs", "ascents", "bids", "tags", "circuits")

    // Rejection codes sent in PATCH (the app stores them and stops re-sending the row).
    const val MALFORMED = 1
    const val NOT_YOURS = 2
    const val UNKNOWN_PRODUCT = 3
    const val SETS_NOT_OFFERED = 4
    const val NAME_BLANK = 5
    const val ANGLE_NOT_OFFERED = 6

    fun handle(r: StubRequest): StubResponse {
        val body = r.json() ?: return errorJson(400, "The body must be a JSON object.")
        val user = if (r.token != null) r.user ?: return errorJson(401, "Unknown or expired token.") else null
        val query = body.optJSONObject("GET")?.optJSONObject("query") ?: JSONObject()
        if (!query.isNull("user_id")) {
            if (user == null) return errorJson(401, "user_id needs a Bearer token.")
            if (query.getInt("user_id") != user.id) return errorJson(403, "user_id is not the token's user.")
        }

        val patchWalls = JSONArray()
        val patchExpungements = JSONArray()
        val put = body.optJSONObject("PUT")
        if (user != null && put != null) {
            put.optJSONArray("walls")?.objects()?.forEach { w ->
                val code = acceptWall(user, w)
                if (code != null && !w.isNull("uuid")) {
                    patchWalls.put(obj("uuid" to w.optString("uuid"), "rejection_reason_code" to code))
                }
            }
            put.optJSONArray("wall_expungements")?.objects()?.forEach { e ->
                val uuid = e.str("wall_uuid") ?: return@forEach
                val wall = store.walls[uuid]
                if (wall != null && wall.userId != user.id) {
                    patchExpungements.put(obj("wall_uuid" to uuid, "rejection_reason_code" to NOT_YOURS))
                } else {
                    val t = store.now()
                    val old = store.wallExpungements[uuid]
                    store.wallExpungements[uuid] = WallExpungementRow(uuid, user.id, old?.createdAt ?: t, t)
                }
            }
        }

        val now = store.now()
        val syncs = query.optJSONObject("syncs")
        val sharedCursors = syncs?.optJSONArray("shared_syncs")?.objects().orEmpty()
            .associate { it.optString("table_name") to it.str("last_synchronized_at") }
        val userCursors = syncs?.optJSONArray("user_syncs")?.objects().orEmpty()
            .filter { user != null && it.optInt("user_id", -1) == user.id }
            .associate { it.optString("table_name") to it.str("last_synchronized_at") }
        val tables = query.optJSONArray("tables")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val includeNullStats = query.optInt("include_null_climb_stats", 0) == 1

        val out = JSONObject()
        val sharedSyncs = JSONArray()
        val userSyncs = JSONArray()
        for (table in tables.distinct()) {
            val isUserTable = table in userTables
            if (isUserTable && user == null) continue
            val since = if (isUserTable) userCursors[table] else sharedCursors[table]
            fun fresh(changedAt: String) = since == null || changedAt > since
            val rows: List<JSONObject> = when (table) {
                in store.catalogueTables -> store.catalogue[table].orEmpty().filter { fresh(it.changedAt) }.map { it.data }
                "climbs" -> store.climbs.values.filter { !it.isDraft && fresh(it.changedAt) }.map(StubJson::climb)
                "climb_stats" -> store.climbStats.values
                    .filter { fresh(it.changedAt) && (includeNullStats || it.ascensionistCount != null) }
                    .map(StubJson::climbStat)
                "beta_links" -> store.betaLinks.filter { fresh(it.changedAt) }.map { StubJson.betaLink(it, r.host) }
                // The session user's row is always sent, so permission changes reach the app.
                "users" -> listOf(StubJson.userRow(user!!))
                "walls" -> store.walls.values.filter { it.userId == user!!.id && fresh(it.changedAt) }.map(StubJson::wall)
                "wall_expungements" -> store.wallExpungements.values
                    .filter { it.userId == user!!.id && fresh(it.changedAt) }.map(StubJson::wallExpungement)
                "draft_climbs" -> store.climbs.values
                    .filter { it.isDraft && it.setterId == user!!.id && fresh(it.changedAt) }.map(StubJson::climb)
                "ascents" -> store.ascents.values.filter { it.userId == user!!.id && fresh(it.changedAt) }.map(StubJson::ascent)
                "bids" -> store.bids.values.filter { it.userId == user!!.id && fresh(it.changedAt) }.map(StubJson::bid)
                "tags" -> store.tags.filter { it.userId == user!!.id && fresh(it.changedAt) }.map(StubJson::tag)
                "circuits" -> store.circuits.values.filter { it.userId == user!!.id && fresh(it.changedAt) }.map(StubJson::circuit)
                else -> continue // unknown table: no rows and no cursor
            }
            out.put(table, arr(rows))
            if (isUserTable) {
                userSyncs.put(obj("user_id" to user!!.id, "table_name" to table, "last_synchronized_at" to now))
            } else {
                sharedSyncs.put(obj("table_name" to table, "last_synchronized_at" to now))
            }
        }
        out.put("shared_syncs", sharedSyncs)
        if (user != null) out.put("user_syncs", userSyncs)

        val response = obj("PUT" to out)
        if (patchWalls.length() > 0 || patchExpungements.length() > 0) {
            response.put("PATCH", obj("walls" to patchWalls, "wall_expungements" to patchExpungements))
        }
        return json(200, response)
    }

    /** Stores a wall sent by the app; returns null when accepted, else a rejection code. */
    private fun acceptWall(user: UserRow, w: JSONObject): Int? {
        val uuid: String
        val userId: Int
        val name: String
        val productId: Int
        val isAdjustable: Boolean
        val angle: Int
        val layoutId: Int
        val sizeId: Int
        val setIds: List<Int>
        try {
            uuid = w.getString("uuid")
            userId = w.getInt("user_id")
            name = w.getString("name")
            productId = w.getInt("product_id")
            isAdjustable = w.getBoolean("is_adjustable")
            angle = w.getInt("angle")
            layoutId = w.getInt("layout_id")
            sizeId = w.getInt("product_size_id")
            setIds = w.getJSONArray("set_ids").let { a -> (0 until a.length()).map { a.getInt(it) } }.distinct()
        } catch (e: Exception) {
            return MALFORMED
        }
        if (userId != user.id) return NOT_YOURS
        val existing = store.walls[uuid]
        if (existing != null && existing.userId != user.id) return NOT_YOURS
        val layout = store.row("layouts", layoutId)
        val size = store.row("product_sizes", sizeId)
        if (store.row("products", productId) == null || layout == null || size == null ||
            layout.getInt("product_id") != productId || size.getInt("product_id") != productId
        ) return UNKNOWN_PRODUCT
        val offered = store.rows("product_sizes_layouts_sets")
            .filter { it.getInt("product_size_id") == sizeId && it.getInt("layout_id") == layoutId }
            .map { it.getInt("set_id") }.toSet()
        if (setIds.isEmpty() || !offered.containsAll(setIds)) return SETS_NOT_OFFERED
        if (name.isBlank()) return NAME_BLANK
        if (store.rows("products_angles").none { it.getInt("product_id") == productId && it.getInt("angle") == angle }) {
            return ANGLE_NOT_OFFERED
        }
        val t = store.now()
        store.walls[uuid] = WallRow(
            uuid, user.id, name, productId, isAdjustable, angle, layoutId, sizeId, store.hsmOfSets(setIds),
            w.str("serial_number"), setIds, existing?.createdAt ?: t, t,
        )
        return null
    }
}
