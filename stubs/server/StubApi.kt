// Stand-in replacement for the app's central API server: routing and every endpoint other than
// sync (accounts, climbs, ascents, bids, circuits, tags, reports, profiles, follows, feed,
// explore, pins, exhibits, news, images). Every answer is computed from StubStore and the
// request. Not part of the app.
package stubs.server

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object StubApi {
    private val store = StubStore
    private val timestamp = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}(\.\d{1,6})?""")
    private val hexColor = Regex("[0-9A-Fa-f]{6}")
    private const val PAGE = 20

    fun dispatch(r: StubRequest): StubResponse {
        store.forcedFailures.firstOrNull { (it.method == null || it.method == r.method) && r.path.startsWith(it.pathPrefix) }
            ?.let { f ->
                if (--f.remaining <= 0) store.forcedFailures.remove(f)
                return StubResponse(f.status, (f.body ?: obj("error" to "Forced failure of ${r.method} ${r.path}").toString()).toByteArray())
            }
        if (r.method == "GET" && r.segments.firstOrNull() == "img") return image(r)
        r.match("POST", "v1/sync")?.let { return StubSync.handle(r) }
        r.match("POST", "v1/logins")?.let { return signIn(r) }
        r.match("DELETE", "v1/logins/*")?.let { return signOut(r, it[0]) }
        r.match("POST", "v1/users")?.let { return signUp(r) }
        r.match("GET", "v1/pins")?.let { return pins() }
        r.match("GET", "news")?.let { return news(r) }

        val u = r.user ?: return errorJson(401, "A valid Bearer token is required.")
        r.match("PUT", "v2/climbs/*")?.let { return saveClimb(r, u, it[0]) }
        r.match("PUT", "v1/climbs/*/is_listed")?.let { return delistClimb(r, u, it[0]) }
        r.match("GET", "v1/climbs/*/info")?.let { return climbInfo(r, u, it[0]) }
        r.match("PUT", "v1/climbs/*/circuits")?.let { return saveClimbCircuits(r, u, it[0]) }
        r.match("PUT", "v1/ascents/*")?.let { return saveAscent(r, u, it[0]) }
        r.match("DELETE", "v1/ascents/*")?.let { return delistAscent(u, it[0]) }
        r.match("PUT", "v1/bids/*")?.let { return saveBid(r, u, it[0]) }
        r.match("DELETE", "v1/bids/*")?.let { return delistBid(u, it[0]) }
        r.match("GET", "v1/circuits/*")?.let { return readCircuit(u, it[0]) }
        r.match("PUT", "v1/circuits/*")?.let { return saveCircuit(r, u, it[0]) }
        r.match("DELETE", "v1/circuits/*")?.let { return delistCircuit(u, it[0]) }
        r.match("PUT", "v1/circuits/*/climbs")?.let { return saveCircuitClimbs(r, u, it[0]) }
        r.match("POST", "v1/tags")?.let { return saveTag(r, u) }
        r.match("POST", "v1/climb_reports")?.let { return report(r, u, "climb", "climb_uuid") }
        r.match("POST", "v1/beta_link_reports")?.let { return report(r, u, "beta_link", "link") }
        r.match("GET", "v1/users/*/logbook")?.let { return logbook(r, u, it[0]) }
        r.match("GET", "v2/users/*")?.let { return profile(u, it[0]) }
        r.match("POST", "v2/users/*/profile")?.let { return saveProfile(r, u, it[0]) }
        r.match("GET", "v2/users/*/followers")?.let { return follows(u, it[0], followers = true) }
        r.match("GET", "v2/users/*/followees")?.let { return follows(u, it[0], followers = false) }
        r.match("POST", "v2/follows")?.let { return saveFollow(r, u) }
        r.match("GET", "v2/notifications")?.let { return notifications(r, u) }
        r.match("GET", "explore")?.let { return explore(r, u) }
        r.match("GET", "v1/exhibits")?.let { return readExhibits(r, u) }
        r.match("POST", "v1/exhibits")?.let { return saveExhibit(r, u) }
        return errorJson(404, "No such endpoint: ${r.method} ${r.path}")
    }

    private fun badBody() = errorJson(400, "The body must be a JSON object.")

    private fun events(vararg list: JSONObject) = json(200, obj("events" to arr(list.toList())))

    // ---- images and news (no token) -----------------------------------------------------------

    private fun image(r: StubRequest): StubResponse {
        val name = r.segments.drop(1).joinToString("/")
        if (name.isEmpty() || r.segments.drop(1).any { it == ".." || it == "." }) return errorJson(404, "No such image.")
        val bytes = store.images[name] ?: File(File(store.baseDir, "img"), name).takeIf { it.isFile }?.readBytes()
            ?: return errorJson(404, "No such image: $name")
        val type = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }
        return StubResponse(200, bytes, type)
    }

    private fun news(r: StubRequest): StubResponse {
        val articles = store.articles.mapNotNull { a ->
            val link = when {
                a.climbUuid != null -> store.climbs[a.climbUuid]?.takeIf { it.isListed && !it.isDraft }
                    ?.let { "https://${store.deepLinkHost}/climbs/${it.uuid}" }
                a.circuitUuid != null -> store.circuits[a.circuitUuid]?.takeIf { it.isListed && it.isPublic }
                    ?.let { "https://${store.deepLinkHost}/circuits/${it.uuid}" }
                else -> a.link
            } ?: return@mapNotNull null
            obj("link" to link, "image" to obj("url" to "https://${r.host}/img/${a.image}", "width" to a.width, "height" to a.height))
        }
        return json(200, obj("articles" to arr(articles)))
    }

    private fun pins(): StubResponse {
        val gyms = store.users.values.mapNotNull { u ->
            val g = u.gym ?: return@mapNotNull null
            if (g.latitude == null || g.longitude == null) return@mapNotNull null
            obj("_type" to "GymPin", "id" to u.id, "username" to u.username, "name" to u.name,
                "latitude" to g.latitude, "longitude" to g.longitude)
        }
        return json(200, obj("gyms" to arr(gyms)))
    }

    // ---- accounts ------------------------------------------------------------------------------

    private fun login(l: LoginRow) = obj("token" to l.token, "user_id" to l.userId, "created_at" to l.createdAt)

    private fun signIn(r: StubRequest): StubResponse {
        val b = r.json() ?: return badBody()
        val username = (b.str("username") ?: "").trim()
        val password = b.str("password") ?: ""
        val errors = mutableListOf<Pair<String, String>>()
        if (username.isEmpty()) errors += "username" to "Username is required."
        if (password.isEmpty()) errors += "password" to "Password is required."
        if (errors.isNotEmpty()) return fieldErrors(errors)
        val user = store.userByName(username) ?: return fieldError("username", "Unknown username.")
        if (user.password != password) return fieldError("password", "Incorrect password.")
        return json(200, obj("login" to login(store.createLogin(user))))
    }

    private fun signUp(r: StubRequest): StubResponse {
        val b = r.json() ?: return badBody()
        val username = b.str("username") ?: ""
        val password = b.str("password") ?: ""
        val email = (b.str("email_address") ?: "").trim()
        val errors = mutableListOf<Pair<String, String>>()
        when {
            username.isEmpty() -> "Username is required."
            username.length > 30 -> "Username too long. Maximum 30 characters."
            !Regex("[A-Za-z0-9_.]+").matches(username) -> "Only letters, numbers, underscores, and periods."
            username.startsWith(".") -> "Username cannot start with period."
            username.endsWith(".") -> "Username cannot end with period."
            store.userByName(username) != null -> "Username is not available."
            else -> null
        }?.let { errors += "username" to it }
        when {
            password.isEmpty() -> "Password is required."
            password.length < 6 -> "Create a password at least 6 characters long."
            password.length > 40 -> "Password too long. Maximum 40 characters."
            else -> null
        }?.let { errors += "password" to it }
        when {
            email.isEmpty() -> "Email address is required."
            email.length > 100 -> "Email address too long. Maximum 100 characters."
            !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) -> "Enter a valid email address."
            else -> null
        }?.let { errors += "email_address" to it }
        if (errors.isNotEmpty()) return fieldErrors(errors)
        val user = UserRow(
            id = (store.users.keys.maxOrNull() ?: 0) + 1, username = username, password = password,
            emailAddress = email, createdAt = store.now(),
        )
        store.users[user.id] = user
        val o = obj("user" to StubJson.profile(user, user))
        if (r.query["login"] == "1") o.put("login", login(store.createLogin(user)))
        return json(201, o)
    }

    /** Deleting an unknown (already deleted) token succeeds, so the app can always sign out. */
    private fun signOut(r: StubRequest, token: String): StubResponse {
        if (r.token == null) return errorJson(401, "A Bearer token is required.")
        val target = store.logins[token] ?: return json(200, obj("login" to obj("token" to token, "deleted" to true)))
        if (r.user?.id != target.userId) return errorJson(403, "That login belongs to someone else.")
        store.logins.remove(token)
        return json(200, obj("login" to obj("token" to token, "user_id" to target.userId, "deleted" to true)))
    }

    // ---- climbs -------------------------------------------------------------------------------

    private fun saveClimb(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        val existing = store.climbs[uuid]
        val errors = mutableListOf<Pair<String, String>>()
        if ((b.str("uuid") ?: uuid) != uuid) errors += "uuid" to "The uuid does not match the path."
        if (b.int("setter_id") != u.id) errors += "setter_id" to "You can only save your own climbs."
        if (existing != null && existing.setterId != u.id) errors += "uuid" to "This climb belongs to someone else."
        val name = b.str("name")?.trim() ?: ""
        if (name.isEmpty()) errors += "name" to "Name is required."
        if (name.length > 100) errors += "name" to "Name too long."
        val description = b.str("description") ?: ""
        if (description.length > 255) errors += "description" to "Description too long."
        val layoutId = b.int("layout_id")
        val frames = b.str("frames") ?: ""
        val framesCount = b.int("frames_count") ?: frames.split(",").size
        val geometry = layoutId?.let { store.climbGeometry(it, frames) }
        if (geometry == null) errors += "frames" to "The holds do not fit the layout."
        if (framesCount != frames.split(",").size) errors += "frames_count" to "frames_count does not match the frames."
        if (errors.isNotEmpty()) return fieldErrors(errors)
        val g = geometry!!
        val climb = ClimbRow(
            uuid, layoutId!!, u.id, name, description, b.optBoolean("is_draft", false), true, b.int("angle"),
            framesCount, b.optInt("frames_pace", 0), frames, g.hsm, g.left, g.right, g.bottom, g.top,
            existing?.createdAt ?: store.now(), store.now(),
        )
        store.climbs[uuid] = climb
        return json(200, StubJson.climb(climb))
    }

    private fun delistClimb(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        val climb = store.climbs[uuid] ?: return errorJson(404, "No such climb.")
        if (climb.setterId != u.id && "delist_climb" !in u.permissions) {
            return fieldError("climb", "You may not delist this climb.")
        }
        climb.isListed = b.optBoolean("is_listed", false)
        climb.changedAt = store.now()
        return json(200, obj("climb" to StubJson.climb(climb)))
    }

    private fun climbInfo(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        store.climbs[uuid] ?: return errorJson(404, "No such climb.")
        val angle = r.query["angle"]?.toIntOrNull() ?: return errorJson(400, "angle must be an integer.")
        val list = store.ascents.values
            .filter { it.isListed && it.climbUuid == uuid && it.angle == angle }
            .filter { a -> store.users[a.userId]?.let { store.canSee(u, it) } == true }
            .sortedByDescending { it.climbedAt }
        val quality = list.groupingBy { it.quality }.eachCount().toSortedMap()
            .map { (q, n) -> obj("quality" to q, "count" to n) }
        val difficulty = list.groupingBy { it.difficulty }.eachCount().toSortedMap()
            .map { (d, n) -> obj("difficulty" to d, "count" to n) }
        val ascents = list.map { a ->
            val user = store.users.getValue(a.userId)
            obj("user_id" to a.userId, "user_username" to user.username, "user_avatar_image" to user.avatarImage,
                "angle" to a.angle, "is_mirror" to a.isMirror, "attempt_id" to a.attemptId, "quality" to a.quality,
                "difficulty" to a.difficulty, "is_benchmark" to a.isBenchmark, "comment" to a.comment,
                "climbed_at" to a.climbedAt)
        }
        return json(200, obj("quality" to arr(quality), "difficulty" to arr(difficulty), "ascents" to arr(ascents)))
    }

    /** The body names every circuit of the user that should hold the climb; others lose it. */
    private fun saveClimbCircuits(r: StubRequest, u: UserRow, climbUuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        store.climbs[climbUuid] ?: return errorJson(404, "No such climb.")
        val wanted = b.optJSONArray("circuits").strings().toSet()
        val list = mutableListOf<JSONObject>()
        for (c in store.circuits.values.filter { it.userId == u.id }) {
            val has = climbUuid in c.climbs
            if (c.uuid in wanted && !has) {
                c.climbs += climbUuid
                list += obj("_type" to "climb_added_to_circuit", "circuit_uuid" to c.uuid, "climb_uuid" to climbUuid,
                    "position" to c.climbs.size - 1)
            } else if (c.uuid !in wanted && has) {
                c.climbs.remove(climbUuid)
                list += obj("_type" to "climb_removed_from_circuit", "circuit_uuid" to c.uuid, "climb_uuid" to climbUuid)
            } else continue
            c.updatedAt = store.now()
            c.changedAt = c.updatedAt
        }
        return events(*list.toTypedArray())
    }

    // ---- ascents and bids ----------------------------------------------------------------------

    private fun climbedAtError(value: String?) = if (value == null || !timestamp.matches(value)) "climbed_at must look like yyyy-MM-dd HH:mm:ss.SSSSSS." else null

    private fun saveAscent(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        val existing = store.ascents[uuid]
        val climb = b.str("climb_uuid")?.let { store.climbs[it] }
        val errors = mutableListOf<Pair<String, String>>()
        try {
            if ((b.str("uuid") ?: uuid) != uuid) errors += "uuid" to "The uuid does not match the path."
            if (b.getInt("user_id") != u.id) errors += "user_id" to "You can only log your own ascents."
            if (existing != null && existing.userId != u.id) errors += "uuid" to "This ascent belongs to someone else."
            if (climb == null) errors += "climb_uuid" to "No such climb."
            if (b.getInt("quality") !in 1..5) errors += "quality" to "Quality must be 1 to 5."
            if (b.getInt("difficulty") < 1) errors += "difficulty" to "Difficulty is required."
            if (b.optInt("bid_count", 1) < 1) errors += "bid_count" to "bid_count must be at least 1."
            if ((b.str("comment") ?: "").length > 255) errors += "comment" to "Comment too long."
            climbedAtError(b.str("climbed_at"))?.let { errors += "climbed_at" to it }
            if (b.getBoolean("is_mirror") && climb != null && store.row("layouts", climb.layoutId)?.optBoolean("is_mirrored") != true) {
                errors += "is_mirror" to "This layout cannot be mirrored."
            }
            b.getInt("angle"); b.getInt("attempt_id"); b.getBoolean("is_benchmark")
        } catch (e: Exception) {
            errors += "ascent" to "Missing or invalid field: ${e.message}"
        }
        if (errors.isNotEmpty()) return fieldErrors(errors)
        val t = store.now()
        val ascent = AscentRow(
            uuid, climb!!.uuid, b.getInt("angle"), b.getBoolean("is_mirror"), u.id, b.getInt("attempt_id"),
            b.optInt("bid_count", 1), b.getInt("quality"), b.getInt("difficulty"), b.getBoolean("is_benchmark"),
            b.str("comment") ?: "", b.getString("climbed_at"), existing?.createdAt ?: t, true, t,
        )
        store.ascents[uuid] = ascent
        val stats = linkedSetOf(ascent.climbUuid to ascent.angle)
        if (existing != null) stats += existing.climbUuid to existing.angle
        val statEvents = stats.map { (c, a) -> obj("_type" to "climb_stat_saved", "climb_stat" to StubJson.climbStat(store.recomputeStat(c, a))) }
        return events(obj("_type" to "ascent_saved", "ascent" to StubJson.ascent(ascent)), *statEvents.toTypedArray())
    }

    private fun delistAscent(u: UserRow, uuid: String): StubResponse {
        val ascent = store.ascents[uuid] ?: return errorJson(404, "No such ascent.")
        if (ascent.userId != u.id) return errorJson(403, "This ascent belongs to someone else.")
        ascent.isListed = false
        ascent.changedAt = store.now()
        val stat = store.recomputeStat(ascent.climbUuid, ascent.angle)
        return events(
            obj("_type" to "ascent_delisted", "ascent_uuid" to uuid),
            obj("_type" to "climb_stat_saved", "climb_stat" to StubJson.climbStat(stat)),
        )
    }

    private fun saveBid(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        val existing = store.bids[uuid]
        val errors = mutableListOf<Pair<String, String>>()
        try {
            if ((b.str("uuid") ?: uuid) != uuid) errors += "uuid" to "The uuid does not match the path."
            if (b.getInt("user_id") != u.id) errors += "user_id" to "You can only log your own attempts."
            if (existing != null && existing.userId != u.id) errors += "uuid" to "This bid belongs to someone else."
            if (b.str("climb_uuid")?.let { store.climbs[it] } == null) errors += "climb_uuid" to "No such climb."
            if (b.optInt("bid_count", 1) < 1) errors += "bid_count" to "bid_count must be at least 1."
            if ((b.str("comment") ?: "").length > 255) errors += "comment" to "Comment too long."
            climbedAtError(b.str("climbed_at"))?.let { errors += "climbed_at" to it }
            b.getInt("angle"); b.getBoolean("is_mirror")
        } catch (e: Exception) {
            errors += "bid" to "Missing or invalid field: ${e.message}"
        }
        if (errors.isNotEmpty()) return fieldErrors(errors)
        val t = store.now()
        val bid = BidRow(
            uuid, u.id, b.getString("climb_uuid"), b.getInt("angle"), b.getBoolean("is_mirror"),
            b.optInt("bid_count", 1), b.str("comment") ?: "", b.getString("climbed_at"), existing?.createdAt ?: t, true, t,
        )
        store.bids[uuid] = bid
        return events(obj("_type" to "bid_saved", "bid" to StubJson.bid(bid)))
    }

    private fun delistBid(u: UserRow, uuid: String): StubResponse {
        val bid = store.bids[uuid] ?: return errorJson(404, "No such bid.")
        if (bid.userId != u.id) return errorJson(403, "This bid belongs to someone else.")
        bid.isListed = false
        bid.changedAt = store.now()
        return events(obj("_type" to "bid_delisted", "bid_uuid" to uuid))
    }

    // ---- circuits -----------------------------------------------------------------------------

    private fun readCircuit(u: UserRow, uuid: String): StubResponse {
        val c = store.circuits[uuid]
        if (c == null || !c.isListed || (!c.isPublic && c.userId != u.id)) return errorJson(404, "No such circuit.")
        val owner = store.users[c.userId] ?: return errorJson(404, "No such circuit.")
        val climbs = c.climbs.filter { id ->
            store.climbs[id]?.let { it.isListed && (!it.isDraft || it.setterId == u.id) } == true
        }
        return json(200, obj("circuit" to obj(
            "uuid" to c.uuid, "name" to c.name, "description" to c.description, "color" to c.color,
            "is_public" to c.isPublic, "is_listed" to c.isListed, "created_at" to c.createdAt,
            "user" to StubJson.profile(owner, u), "climbs" to arr(climbs.map { obj("uuid" to it) }),
        )))
    }

    private fun saveCircuit(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        val existing = store.circuits[uuid]
        val name = b.str("name")?.trim() ?: ""
        val description = b.str("description") ?: ""
        val color = b.str("color") ?: "FF0000"
        val errors = mutableListOf<Pair<String, String>>()
        if ((b.str("uuid") ?: uuid) != uuid) errors += "uuid" to "The uuid does not match the path."
        if (existing != null && existing.userId != u.id) errors += "uuid" to "This circuit belongs to someone else."
        if (name.isEmpty()) errors += "name" to "Name is required."
        if (name.length > 100) errors += "name" to "Name too long."
        if (description.length > 255) errors += "description" to "Description too long."
        if (!hexColor.matches(color)) errors += "color" to "Color must be 6 hex digits."
        if (errors.isNotEmpty()) return fieldErrors(errors)
        val t = store.now()
        val circuit = CircuitRow(
            uuid, u.id, name, description, color.uppercase(), b.optBoolean("is_public", true), true,
            existing?.createdAt ?: t, t, existing?.climbs ?: mutableListOf(), t,
        )
        store.circuits[uuid] = circuit
        return events(obj("_type" to "circuit_saved", "circuit" to StubJson.circuit(circuit)))
    }

    private fun delistCircuit(u: UserRow, uuid: String): StubResponse {
        val c = store.circuits[uuid] ?: return errorJson(404, "No such circuit.")
        if (c.userId != u.id) return errorJson(403, "This circuit belongs to someone else.")
        c.isListed = false
        c.updatedAt = store.now()
        c.changedAt = c.updatedAt
        return events(obj("_type" to "circuit_delisted", "circuit_uuid" to uuid))
    }

    /** Replaces the circuit's climbs in the given order; repeats and unknown climbs are dropped. */
    private fun saveCircuitClimbs(r: StubRequest, u: UserRow, uuid: String): StubResponse {
        val b = r.json() ?: return badBody()
        val c = store.circuits[uuid] ?: return errorJson(404, "No such circuit.")
        if (c.userId != u.id) return errorJson(403, "This circuit belongs to someone else.")
        val list = b.optJSONArray("climbs").strings().filter { it in store.climbs }.distinct()
        c.climbs.clear()
        c.climbs += list
        c.updatedAt = store.now()
        c.changedAt = c.updatedAt
        return events(obj("_type" to "circuit_climbs_saved", "circuit_uuid" to uuid, "climbs" to StubJson.circuitClimbs(c)))
    }

    // ---- tags and reports ----------------------------------------------------------------------

    private fun saveTag(r: StubRequest, u: UserRow): StubResponse {
        val b = r.json() ?: return badBody()
        val entity = b.str("entity_uuid") ?: return fieldError("entity_uuid", "entity_uuid is required.")
        val name = b.str("name") ?: return fieldError("name", "name is required.")
        if (b.optInt("user_id", -1) != u.id) return fieldError("user_id", "You can only tag as yourself.")
        val t = store.now()
        val old = store.tags.firstOrNull { it.entityUuid == entity && it.userId == u.id && it.name == name }
        val tag = TagRow(entity, u.id, name, b.optBoolean("is_listed", true), old?.createdAt ?: t, t)
        if (old != null) store.tags.remove(old)
        store.tags += tag
        return json(200, obj("tag" to StubJson.tag(tag)))
    }

    private fun report(r: StubRequest, u: UserRow, kind: String, subjectKey: String): StubResponse {
        val b = r.json() ?: return badBody()
        val subject = b.str(subjectKey) ?: return fieldError(subjectKey, "$subjectKey is required.")
        val message = b.str("message") ?: ""
        val report = ReportRow(kind, u.id, subject, message, store.now())
        store.reports += report
        return json(201, obj("report" to obj("kind" to kind, subjectKey to subject, "user_id" to u.id,
            "message" to message, "created_at" to report.createdAt)))
    }

    // ---- users, profiles, follows ---------------------------------------------------------------

    private fun userFromPath(id: String): UserRow? = id.toIntOrNull()?.let { store.users[it] }

    /** Another user's logbook; a private profile the viewer may not see gives an empty list. */
    private fun logbook(r: StubRequest, u: UserRow, id: String): StubResponse {
        val owner = userFromPath(id) ?: return errorJson(404, "No such user.")
        val types = (r.query["types"] ?: "ascent").split(',').map { it.trim() }.toSet()
        if (!store.canSee(u, owner)) return json(200, obj("logbook" to JSONArray()))
        val items = mutableListOf<Pair<String, JSONObject>>()
        if ("ascent" in types) store.ascents.values.filter { it.userId == owner.id && it.isListed }
            .forEach { items += it.climbedAt to StubJson.ascent(it).put("_type", "ascent") }
        if ("bid" in types) store.bids.values.filter { it.userId == owner.id && it.isListed }
            .forEach { items += it.climbedAt to StubJson.bid(it).put("_type", "bid") }
        return json(200, obj("logbook" to arr(items.sortedByDescending { it.first }.map { it.second })))
    }

    private fun profile(u: UserRow, id: String): StubResponse {
        val user = userFromPath(id) ?: return errorJson(404, "No such user.")
        return json(200, obj("user" to StubJson.fullProfile(user, u)))
    }

    private fun follows(u: UserRow, id: String, followers: Boolean): StubResponse {
        val user = userFromPath(id) ?: return errorJson(404, "No such user.")
        if (!store.canSee(u, user)) return json(200, obj("users" to JSONArray()))
        val shown = setOf("accepted") + (if (u.id == user.id) setOf("pending") else emptySet())
        val people = store.follows
            .filter { (if (followers) it.followeeId else it.followerId) == user.id && it.state in shown }
            .mapNotNull { store.users[if (followers) it.followerId else it.followeeId] }
        return json(200, obj("users" to arr(people.map { StubJson.profile(it, u) })))
    }

    /**
     * The follower may ask (pending, auto-accepted for public profiles), unfollow or reset to
     * none; the followee may accept, decline or block.
     */
    private fun saveFollow(r: StubRequest, u: UserRow): StubResponse {
        val b = r.json() ?: return badBody()
        val followeeId = b.optInt("followee_id", -1)
        val followerId = b.optInt("follower_id", -1)
        val state = b.str("state") ?: ""
        val followee = store.users[followeeId] ?: return errorJson(404, "No such followee.")
        store.users[followerId] ?: return errorJson(404, "No such follower.")
        if (followeeId == followerId) return fieldError("followee_id", "You cannot follow yourself.")
        val existing = store.follow(followerId, followeeId)
        val newState = when (u.id) {
            followerId -> when (state) {
                "pending" -> when (existing?.state) {
                    "blocked" -> return fieldError("state", "You cannot follow this user.")
                    "accepted" -> "accepted"
                    else -> if (followee.isPublic) "accepted" else "pending"
                }
                "unfollowed", "none" -> if (existing?.state == "blocked") return fieldError("state", "You cannot follow this user.") else state
                else -> return fieldError("state", "A follower may only ask or unfollow.")
            }
            followeeId -> when (state) {
                "accepted", "declined" -> if (existing?.state == "pending" || existing?.state == "accepted") state
                    else return fieldError("state", "There is no follow request to answer.")
                "blocked" -> state
                else -> return fieldError("state", "A followee may only accept, decline or block.")
            }
            else -> return errorJson(403, "You can only change your own follows.")
        }
        val t = store.now()
        val follow = existing ?: FollowRow(store.newUuid(), followerId, followeeId, newState, t, t).also { store.follows += it }
        follow.state = newState
        follow.updatedAt = t
        return json(200, obj("follow" to obj("uuid" to follow.uuid, "state" to follow.state,
            "followee_id" to follow.followeeId, "follower_id" to follow.followerId)))
    }

    private fun saveProfile(r: StubRequest, u: UserRow, id: String): StubResponse {
        val user = userFromPath(id) ?: return errorJson(404, "No such user.")
        if (user.id != u.id) return errorJson(403, "You can only edit your own profile.")
        val parts = parseMultipart(r.headers["content-type"] ?: "", r.body)
            ?: return errorJson(400, "Expected multipart/form-data.")
        fun text(name: String) = parts.firstOrNull { it.name == name && it.filename == null }?.text
        val errors = linkedMapOf<String, MutableList<String>>()
        fun err(key: String, message: String) { errors.getOrPut(key) { mutableListOf() } += message }

        val name = text("name")?.trim()
        if (name != null && name.length > 100) err("name", "too long")
        val email = text("email_address")?.trim() ?: user.emailAddress
        when {
            email.isEmpty() -> err("email_address", "required")
            email.length > 100 -> err("email_address", "too long")
            !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) -> err("email_address", "invalid")
        }
        val instagram = text("instagram_username")?.trim()?.removePrefix("@")?.ifEmpty { null }
        if (instagram != null) {
            if (instagram.length > 30) err("instagram_username", "too long")
            else if (!Regex("[A-Za-z0-9_.]+").matches(instagram)) err("instagram_username", "invalid")
        }
        val avatarFile = parts.firstOrNull { it.name == "avatar" && it.filename != null }
        val clearAvatar = avatarFile == null && text("avatar") == "null"
        if (avatarFile != null) {
            val d = avatarFile.data
            val isJpeg = d.size > 2 && d[0] == 0xFF.toByte() && d[1] == 0xD8.toByte()
            val isPng = d.size > 4 && d[0] == 0x89.toByte() && d[1] == 'P'.code.toByte()
            if (d.size > 2_000_000) err("avatar", "too large") else if (!isJpeg && !isPng) err("avatar", "invalid")
        }
        val updateGym = text("_update_gym") == "true" && user.gym != null
        val gymValues = linkedMapOf<String, String?>()
        var latitude: Double? = null
        var longitude: Double? = null
        if (updateGym) {
            for (key in listOf("address1", "address2", "city", "province", "country", "postal_code", "phone_number",
                "email_address", "homepage_url")) {
                val value = text("gym_$key")?.trim()?.ifEmpty { null }
                if (value != null && value.length > (if (key == "homepage_url") 255 else 100)) err("gym_$key", "too long")
                gymValues[key] = value
            }
            gymValues["email_address"]?.let { if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(it)) err("gym_email_address", "invalid") }
            fun coordinate(key: String, limit: Double): Double? {
                val raw = text("gym_$key")?.trim()?.ifEmpty { null } ?: return null
                val value = raw.toDoubleOrNull() ?: return null.also { err("gym_$key", "invalid") }
                if (value < -limit || value > limit) err("gym_$key", "out of range")
                return value
            }
            latitude = coordinate("latitude", 90.0)
            longitude = coordinate("longitude", 180.0)
        }
        if (errors.isNotEmpty()) {
            val o = JSONObject()
            errors.forEach { (k, v) -> o.put(k, arr(v)) }
            return json(400, obj("errors" to o))
        }
        if (text("name") != null) user.name = name?.ifEmpty { null }
        user.emailAddress = email
        user.instagramUsername = instagram
        text("is_public")?.let { user.isPublic = it.equals("true", ignoreCase = true) }
        if (avatarFile != null) {
            val ext = if (avatarFile.data[0] == 0x89.toByte()) "png" else "jpg"
            val path = "avatars/u${user.id}-${store.now().filter { it.isDigit() }}.$ext"
            store.images[path] = avatarFile.data
            user.avatarImage = path
        } else if (clearAvatar) {
            user.avatarImage = null
        }
        if (updateGym) {
            user.gym!!.apply {
                address1 = gymValues["address1"]; address2 = gymValues["address2"]; city = gymValues["city"]
                province = gymValues["province"]; country = gymValues["country"]; postalCode = gymValues["postal_code"]
                phoneNumber = gymValues["phone_number"]; emailAddress = gymValues["email_address"]
                homepageUrl = gymValues["homepage_url"]; this.latitude = latitude; this.longitude = longitude
            }
        }
        return json(200, obj("user" to StubJson.fullProfile(user, u)))
    }

    class Part(val name: String, val filename: String?, val data: ByteArray) {
        val text: String get() = String(data, Charsets.UTF_8)
    }

    /** Splits a multipart/form-data body into its parts (CRLF line ends, as the app writes). */
    fun parseMultipart(contentType: String, body: ByteArray): List<Part>? {
        val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1) ?: return null
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0)
        if (start < 0) return null
        while (true) {
            val afterDelimiter = start + delimiter.size
            if (afterDelimiter + 1 < body.size && body[afterDelimiter] == '-'.code.toByte() && body[afterDelimiter + 1] == '-'.code.toByte()) break
            val partStart = afterDelimiter + 2 // skip CRLF
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            val partEnd = maxOf(partStart, next - 2) // drop the CRLF before the delimiter
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
            if (headerEnd in partStart until partEnd + 1) {
                val headers = String(body, partStart, headerEnd - partStart, Charsets.UTF_8)
                val name = Regex("""name="([^"]*)"""").find(headers)?.groupValues?.get(1)
                val filename = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
                if (name != null) parts += Part(name, filename, body.copyOfRange(minOf(headerEnd + 4, partEnd), partEnd))
            }
            start = next
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in maxOf(from, 0)..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- feed, explore, exhibits ------------------------------------------------------------------

    private fun stableUuid(text: String) = UUID.nameUUIDFromBytes(text.toByteArray()).toString().replace("-", "")

    /**
     * Newest first, 20 a page, created_at before "before": ascents by people the viewer follows
     * and by others on the viewer's climbs; likes of the viewer's climbs; follows involving the
     * viewer; new users; climbs published by people the viewer follows.
     */
    private fun notifications(r: StubRequest, u: UserRow): StubResponse {
        val types = r.query["types"]?.split(',')?.map { it.trim() }?.toSet()
            ?: setOf("user", "climb", "ascent", "like", "follow")
        val before = r.query["before"]
        val followees = store.follows.filter { it.followerId == u.id && it.state == "accepted" }.map { it.followeeId }.toSet()
        val items = mutableListOf<JSONObject>()
        if ("ascent" in types) for (a in store.ascents.values) {
            val climb = store.climbs[a.climbUuid] ?: continue
            val user = store.users[a.userId] ?: continue
            if (!a.isListed || a.userId == u.id || (a.userId !in followees && climb.setterId != u.id)) continue
            items += obj("_type" to "ascent", "uuid" to a.uuid, "angle" to a.angle, "quality" to a.quality,
                "difficulty" to a.difficulty, "attempt_id" to a.attemptId, "created_at" to a.createdAt,
                "climb" to StubJson.exploreClimb(climb, u), "user" to StubJson.profile(user, u),
                "is_mirror" to a.isMirror, "comment" to a.comment)
        }
        if ("like" in types) for (t in store.tags) {
            val climb = store.climbs[t.entityUuid] ?: continue
            val user = store.users[t.userId] ?: continue
            if (t.name != "~flag" || !t.isListed || climb.setterId != u.id || t.userId == u.id) continue
            items += obj("_type" to "like", "uuid" to stableUuid("like:${t.entityUuid}:${t.userId}"),
                "created_at" to t.createdAt, "climb" to StubJson.exploreClimb(climb, u), "user" to StubJson.profile(user, u))
        }
        if ("follow" in types) for (f in store.follows) {
            val mine = (f.followeeId == u.id && f.state in setOf("pending", "accepted")) ||
                (f.followerId == u.id && f.state == "accepted")
            if (!mine) continue
            val followee = store.users[f.followeeId] ?: continue
            val follower = store.users[f.followerId] ?: continue
            items += obj("_type" to "follow", "uuid" to f.uuid, "created_at" to f.updatedAt, "state" to f.state,
                "followee" to StubJson.profile(followee, u), "follower" to StubJson.profile(follower, u))
        }
        if ("user" in types) for (other in store.users.values) {
            if (other.id == u.id) continue
            items += StubJson.profile(other, u).put("_type", "user")
        }
        if ("climb" in types) for (c in store.climbs.values) {
            if (!c.isListed || c.isDraft || c.setterId !in followees) continue
            items += StubJson.exploreClimb(c, u).put("_type", "climb")
        }
        val page = items.filter { before == null || it.getString("created_at") < before }
            .sortedByDescending { it.getString("created_at") }.take(PAGE)
        return json(200, obj("notifications" to arr(page)))
    }

    private fun explore(r: StubRequest, u: UserRow): StubResponse {
        val q = r.query["q"]?.trim()?.lowercase()?.ifEmpty { null }
        val t = r.query["t"]?.ifEmpty { null }
        fun hit(vararg texts: String?) = q == null || texts.any { it?.lowercase()?.contains(q) == true }
        val results = mutableListOf<JSONObject>()
        if (t == null || t == "user") store.users.values.filter { hit(it.username, it.name) }.sortedBy { it.username.lowercase() }
            .take(50).forEach { results += StubJson.profile(it, u).put("_type", "user") }
        if (t == null || t == "climb") store.climbs.values.filter { it.isListed && !it.isDraft && hit(it.name) }
            .sortedBy { it.name.lowercase() }.take(50).forEach { results += StubJson.exploreClimb(it, u).put("_type", "climb") }
        if (t == null || t == "circuit") store.circuits.values
            .filter { it.isListed && (it.isPublic || it.userId == u.id) && hit(it.name, it.description) }
            .sortedBy { it.name.lowercase() }.take(50).forEach { results += StubJson.exploreCircuit(it, u) }
        return json(200, obj("results" to arr(results)))
    }

    /** Needs permission view_recent_exhibits, or a wall of the viewer's with that serial number. */
    private fun readExhibits(r: StubRequest, u: UserRow): StubResponse {
        val serial = r.query["serial_number"] ?: return errorJson(400, "serial_number is required.")
        val ownsBoard = store.walls.values.any { it.userId == u.id && it.serialNumber == serial }
        if ("view_recent_exhibits" !in u.permissions && !ownsBoard) return errorJson(403, "Permission view_recent_exhibits is required.")
        val before = r.query["before"]
        val after = r.query["after"]
        val list = store.exhibits
            .filter { it.serialNumber == serial && (before == null || it.createdAt < before) && (after == null || it.createdAt > after) }
            .sortedByDescending { it.createdAt }.take(PAGE)
            .map { obj("climb_uuid" to it.climbUuid, "serial_number" to it.serialNumber, "created_at" to it.createdAt) }
        return json(200, obj("exhibits" to arr(list)))
    }

    private fun saveExhibit(r: StubRequest, u: UserRow): StubResponse {
        val b = r.json() ?: return badBody()
        val climbUuid = b.str("climb_uuid") ?: return fieldError("climb_uuid", "climb_uuid is required.")
        if (climbUuid !in store.climbs) return fieldError("climb_uuid", "No such climb.")
        val serial = b.str("serial_number") ?: return fieldError("serial_number", "serial_number is required.")
        val exhibit = ExhibitRow(climbUuid, serial, u.id, store.now())
        store.exhibits += exhibit
        return json(201, obj("exhibit" to obj("climb_uuid" to climbUuid, "serial_number" to serial, "created_at" to exhibit.createdAt)))
    }

    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { if (isNull(it)) null else optString(it) }
}
