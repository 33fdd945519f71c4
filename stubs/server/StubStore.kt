// Stand-in replacement for the app's central API server: the in-memory store (rows, seed loading,
// clock) and the rules the real server would use to derive fields (climb geometry, climb stats,
// follow states, privacy). Not part of the app.
package stubs.server

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class GymRow(
    var address1: String? = null,
    var address2: String? = null,
    var city: String? = null,
    var province: String? = null,
    var country: String? = null,
    var postalCode: String? = null,
    var phoneNumber: String? = null,
    var emailAddress: String? = null,
    var homepageUrl: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
)

class UserRow(
    val id: Int,
    var username: String,
    var password: String,
    var emailAddress: String,
    var name: String? = null,
    var avatarImage: String? = null,
    var isPublic: Boolean = true,
    var isVerified: Boolean = false,
    var instagramUsername: String? = null,
    val permissions: MutableSet<String> = linkedSetOf(),
    var gym: GymRow? = null,
    val createdAt: String,
)

class LoginRow(val token: String, val userId: Int, val createdAt: String)

class WallRow(
    val uuid: String,
    val userId: Int,
    var name: String,
    var productId: Int,
    var isAdjustable: Boolean,
    var angle: Int,
    var layoutId: Int,
    var productSizeId: Int,
    var hsm: Int,
    var serialNumber: String?,
    var setIds: List<Int>,
    val createdAt: String,
    var changedAt: String,
)

class WallExpungementRow(val wallUuid: String, val userId: Int, val createdAt: String, var changedAt: String)

class ClimbRow(
    val uuid: String,
    var layoutId: Int,
    val setterId: Int,
    var name: String,
    var description: String,
    var isDraft: Boolean,
    var isListed: Boolean,
    var angle: Int?,
    var framesCount: Int,
    var framesPace: Int,
    var frames: String,
    var hsm: Int,
    var edgeLeft: Int,
    var edgeRight: Int,
    var edgeBottom: Int,
    var edgeTop: Int,
    val createdAt: String,
    var changedAt: String,
)

/** Derived from the listed ascents of (climbUuid, angle); all-null stats mean "delete it locally". */
class ClimbStatRow(
    val climbUuid: String,
    val angle: Int,
    val ascensionistCount: Int?,
    val difficultyAverage: Double?,
    val qualityAverage: Double?,
    val benchmarkDifficulty: Double?,
    val faUsername: String?,
    val faAt: String?,
    var changedAt: String,
)

class BetaLinkRow(
    val climbUuid: String,
    val link: String,
    var foreignUsername: String?,
    var angle: Int?,
    var thumbnail: String?,
    var isListed: Boolean,
    val createdAt: String,
    var changedAt: String,
)

class AscentRow(
    val uuid: String,
    var climbUuid: String,
    var angle: Int,
    var isMirror: Boolean,
    val userId: Int,
    var attemptId: Int,
    var bidCount: Int,
    var quality: Int,
    var difficulty: Int,
    var isBenchmark: Boolean,
    var comment: String,
    var climbedAt: String,
    val createdAt: String,
    var isListed: Boolean,
    var changedAt: String,
)

class BidRow(
    val uuid: String,
    val userId: Int,
    var climbUuid: String,
    var angle: Int,
    var isMirror: Boolean,
    var bidCount: Int,
    var comment: String,
    var climbedAt: String,
    val createdAt: String,
    var isListed: Boolean,
    var changedAt: String,
)

class TagRow(
    val entityUuid: String,
    val userId: Int,
    val name: String,
    var isListed: Boolean,
    val createdAt: String,
    var changedAt: String,
)

class CircuitRow(
    val uuid: String,
    val userId: Int,
    var name: String,
    var description: String,
    var color: String,
    var isPublic: Boolean,
    var isListed: Boolean,
    val createdAt: String,
    var updatedAt: String,
    val climbs: MutableList<String>,
    var changedAt: String,
)

/** state is one of none, pending, accepted, declined, blocked, unfollowed. */
class FollowRow(
    val uuid: String,
    val followerId: Int,
    val followeeId: Int,
    var state: String,
    val createdAt: String,
    var updatedAt: String,
)

class ExhibitRow(val climbUuid: String, val serialNumber: String, val userId: Int?, val createdAt: String)

/** kind is "climb" (subject = climb uuid) or "beta_link" (subject = link). */
class ReportRow(val kind: String, val userId: Int, val subject: String, val message: String, val createdAt: String)

/** A news article points at a climb or a circuit (deep link), or at any other link, and names an image under /img/. */
class ArticleRow(val climbUuid: String?, val circuitUuid: String?, val image: String, val width: Int, val height: Int, val link: String? = null)

/** A catalogue row exactly as sent in sync, plus the time it last changed (for cursors). */
class CatalogueRow(var data: JSONObject, var changedAt: String)

/**
 * Makes matching requests fail: method null matches any method; the path is matched by prefix
 * (e.g. "/v1/ascents/"); remaining counts down and the rule is dropped at 0.
 */
class ForcedFailure(
    val method: String?,
    val pathPrefix: String,
    val status: Int = 500,
    val body: String? = null,
    var remaining: Int = Int.MAX_VALUE,
)

/**
 * All server data, in memory. Requests are served while holding this object's monitor, so tests
 * that change rows while the server runs can do so inside synchronized(StubStore) { ... }.
 * After changing a row, set its changedAt = StubStore.now() so the next sync delivers it.
 */
object StubStore {
    val users = linkedMapOf<Int, UserRow>()
    val logins = linkedMapOf<String, LoginRow>()
    /** Shared catalogue tables by sync table name (products, product_sizes, holes, leds, ...). */
    val catalogue = linkedMapOf<String, MutableList<CatalogueRow>>()
    val walls = linkedMapOf<String, WallRow>()
    val wallExpungements = linkedMapOf<String, WallExpungementRow>()
    val climbs = linkedMapOf<String, ClimbRow>()
    val climbStats = linkedMapOf<Pair<String, Int>, ClimbStatRow>()
    val betaLinks = mutableListOf<BetaLinkRow>()
    val ascents = linkedMapOf<String, AscentRow>()
    val bids = linkedMapOf<String, BidRow>()
    val tags = mutableListOf<TagRow>()
    val circuits = linkedMapOf<String, CircuitRow>()
    val follows = mutableListOf<FollowRow>()
    val exhibits = mutableListOf<ExhibitRow>()
    val reports = mutableListOf<ReportRow>()
    /** Uploaded files served under /img/ (path relative to /img/ -> bytes), e.g. avatars. */
    val images = linkedMapOf<String, ByteArray>()
    val articles = mutableListOf<ArticleRow>()
    val forcedFailures = mutableListOf<ForcedFailure>()
    /** "METHOD /path" of every request served, oldest first (kept to the last 500). */
    val requestLog = mutableListOf<String>()
    /** Host used in share links (news articles), as the app's deep_link_host. */
    var deepLinkHost = "localhost"

    /** The table names the sync protocol treats as shared catalogue tables. */
    val catalogueTables = listOf(
        "products", "product_sizes", "holes", "leds", "products_angles", "layouts",
        "product_sizes_layouts_sets", "placements", "holds", "shapes", "sets", "placement_roles",
        "attempts", "kits",
    )

    private var loaded = false
    private var lastMicros = 0L
    private val random = SecureRandom()
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC)

    /** Directory holding seed/ and img/ (system property stubs.server.dir, default stubs/server). */
    val baseDir: File get() = File(System.getProperty("stubs.server.dir", "stubs/server"))

    /** A strictly increasing UTC timestamp "yyyy-MM-dd HH:mm:ss.SSSSSS" (microseconds). */
    @Synchronized
    fun now(): String {
        val instant = Instant.now()
        val micros = maxOf(instant.epochSecond * 1_000_000 + instant.nano / 1000, lastMicros + 1)
        lastMicros = micros
        return format.format(Instant.ofEpochSecond(micros / 1_000_000, (micros % 1_000_000) * 1000))
    }

    fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun newUuid(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    fun ensureLoaded() = synchronized(this) { if (!loaded) reset() }

    /** Drops everything and reloads the seed files from baseDir/seed. */
    fun reset() = synchronized(this) {
        listOf(users, logins, catalogue, walls, wallExpungements, climbs, climbStats, ascents, bids, circuits, images)
            .forEach { (it as MutableMap<*, *>).clear() }
        listOf(betaLinks, tags, follows, exhibits, reports, articles, forcedFailures, requestLog).forEach { it.clear() }
        val seed = File(baseDir, "seed")
        require(seed.isDirectory) { "Stub server seed directory not found: ${seed.absolutePath}" }
        fun read(name: String) = JSONObject(File(seed, name).readText())
        val t = now()

        val cat = read("catalogue.json")
        for (table in catalogueTables) {
            catalogue[table] = cat.getJSONArray(table).objects().map { CatalogueRow(it, t) }.toMutableList()
        }
        for (u in read("users.json").getJSONArray("users").objects()) {
            val user = UserRow(
                id = u.getInt("id"), username = u.getString("username"), password = u.getString("password"),
                emailAddress = u.getString("email_address"), name = u.str("name"),
                avatarImage = u.str("avatar_image"), isPublic = u.getBoolean("is_public"),
                isVerified = u.getBoolean("is_verified"), instagramUsername = u.str("instagram_username"),
                createdAt = u.getString("created_at"),
            )
            u.optJSONArray("permissions")?.let { p -> for (i in 0 until p.length()) user.permissions.add(p.getString(i)) }
            u.optJSONObject("gym")?.let { g ->
                user.gym = GymRow(
                    g.str("address1"), g.str("address2"), g.str("city"), g.str("province"), g.str("country"),
                    g.str("postal_code"), g.str("phone_number"), g.str("email_address"), g.str("homepage_url"),
                    g.dbl("latitude"), g.dbl("longitude"),
                )
            }
            users[user.id] = user
        }
        val climbData = read("climbs.json")
        for (c in climbData.getJSONArray("climbs").objects()) {
            val frames = c.getString("frames")
            val layoutId = c.getInt("layout_id")
            val geometry = climbGeometry(layoutId, frames)
                ?: error("Seed climb ${c.getString("uuid")} has frames that do not fit layout $layoutId")
            val climb = ClimbRow(
                c.getString("uuid"), layoutId, c.getInt("setter_id"), c.getString("name"),
                c.getString("description"), c.getBoolean("is_draft"), c.getBoolean("is_listed"), c.int("angle"),
                c.getInt("frames_count"), c.getInt("frames_pace"), frames, geometry.hsm, geometry.left,
                geometry.right, geometry.bottom, geometry.top, c.getString("created_at"), t,
            )
            climbs[climb.uuid] = climb
        }
        for (b in climbData.getJSONArray("beta_links").objects()) {
            betaLinks += BetaLinkRow(
                b.getString("climb_uuid"), b.getString("link"), b.str("foreign_username"), b.int("angle"),
                b.str("thumbnail"), b.getBoolean("is_listed"), b.getString("created_at"), t,
            )
        }
        val activity = read("activity.json")
        for (w in activity.getJSONArray("walls").objects()) {
            val setIds = w.getJSONArray("set_ids").let { a -> (0 until a.length()).map { a.getInt(it) } }
            val wall = WallRow(
                w.getString("uuid"), w.getInt("user_id"), w.getString("name"), w.getInt("product_id"),
                w.getBoolean("is_adjustable"), w.getInt("angle"), w.getInt("layout_id"),
                w.getInt("product_size_id"), hsmOfSets(setIds), w.str("serial_number"), setIds,
                w.getString("created_at"), t,
            )
            walls[wall.uuid] = wall
        }
        for (a in activity.getJSONArray("ascents").objects()) {
            val ascent = AscentRow(
                a.getString("uuid"), a.getString("climb_uuid"), a.getInt("angle"), a.getBoolean("is_mirror"),
                a.getInt("user_id"), a.getInt("attempt_id"), a.optInt("bid_count", 1), a.getInt("quality"),
                a.getInt("difficulty"), a.getBoolean("is_benchmark"), a.getString("comment"),
                a.getString("climbed_at"), a.getString("climbed_at"), true, t,
            )
            ascents[ascent.uuid] = ascent
        }
        for (b in activity.getJSONArray("bids").objects()) {
            val bid = BidRow(
                b.getString("uuid"), b.getInt("user_id"), b.getString("climb_uuid"), b.getInt("angle"),
                b.getBoolean("is_mirror"), b.optInt("bid_count", 1), b.str("comment") ?: "",
                b.getString("climbed_at"), b.getString("climbed_at"), true, t,
            )
            bids[bid.uuid] = bid
        }
        for (g in activity.getJSONArray("tags").objects()) {
            tags += TagRow(g.getString("entity_uuid"), g.getInt("user_id"), g.getString("name"), g.getBoolean("is_listed"), g.getString("created_at"), t)
        }
        for (c in activity.getJSONArray("circuits").objects()) {
            val list = c.getJSONArray("climbs").let { a -> (0 until a.length()).map { a.getString(it) } }
            val circuit = CircuitRow(
                c.getString("uuid"), c.getInt("user_id"), c.getString("name"), c.getString("description"),
                c.getString("color"), c.getBoolean("is_public"), c.getBoolean("is_listed"),
                c.getString("created_at"), c.getString("created_at"), list.distinct().toMutableList(), t,
            )
            circuits[circuit.uuid] = circuit
        }
        for (f in activity.getJSONArray("follows").objects()) {
            follows += FollowRow(newUuid(), f.getInt("follower_id"), f.getInt("followee_id"), f.getString("state"), f.getString("created_at"), f.getString("created_at"))
        }
        for (e in activity.getJSONArray("exhibits").objects()) {
            exhibits += ExhibitRow(e.getString("climb_uuid"), e.getString("serial_number"), e.int("user_id"), e.getString("created_at"))
        }
        for (a in read("news.json").getJSONArray("articles").objects()) {
            articles += ArticleRow(a.str("climb_uuid"), a.str("circuit_uuid"), a.getString("image"), a.getInt("width"), a.getInt("height"))
        }
        ascents.values.map { it.climbUuid to it.angle }.distinct().forEach { (c, a) -> recomputeStat(c, a) }
        loaded = true
    }

    // ---- catalogue look-ups ------------------------------------------------------------------

    fun rows(table: String): List<JSONObject> = catalogue[table].orEmpty().map { it.data }

    fun row(table: String, id: Int): JSONObject? = rows(table).firstOrNull { it.optInt("id", -1) == id }

    /** Adds or replaces a catalogue row (matched by "id", or serial_number for kits) and dates it now. */
    fun putCatalogueRow(table: String, data: JSONObject) = synchronized(this) {
        val list = catalogue.getOrPut(table) { mutableListOf() }
        val key = if (table == "kits") "serial_number" else "id"
        val existing = list.firstOrNull { data.has(key) && it.data.opt(key)?.toString() == data.opt(key)?.toString() }
        if (existing != null) { existing.data = data; existing.changedAt = now() } else list += CatalogueRow(data, now())
    }

    fun hsmOfSets(setIds: Collection<Int>): Int = setIds.fold(0) { acc, id -> acc or (row("sets", id)?.optInt("hsm") ?: 0) }

    class Geometry(val hsm: Int, val left: Int, val right: Int, val bottom: Int, val top: Int)

    /**
     * Parses a frames string (p{placement}r{role} tokens, frames joined by ",", a leading '"' marks
     * a ditto frame, x{placement} removes) and checks every placement belongs to the layout and
     * every role to its product. Returns null when anything is wrong; otherwise the climb's hsm
     * (OR of the sets of the holds used) and edges (min/max hole x/y).
     */
    fun climbGeometry(layoutId: Int, frames: String): Geometry? {
        val layout = row("layouts", layoutId) ?: return null
        val productId = layout.getInt("product_id")
        val roles = rows("placement_roles").filter { it.getInt("product_id") == productId }.map { it.getInt("id") }.toSet()
        val used = mutableSetOf<Int>()
        for ((index, frame) in frames.split(",").withIndex()) {
            if (frame.isEmpty() || (index == 0 && frame.startsWith("\""))) return null
            val body = frame.removePrefix("\"")
            if (!Regex("""(p\d+r\d+|x\d+)*""").matches(body)) return null
            for (m in Regex("""p(\d+)r(\d+)""").findAll(body)) {
                val placementId = m.groupValues[1].toIntOrNull() ?: return null
                val roleId = m.groupValues[2].toIntOrNull() ?: return null
                if (roleId !in roles) return null
                used += placementId
            }
        }
        if (used.isEmpty()) return null
        var hsm = 0
        val xs = mutableListOf<Int>()
        val ys = mutableListOf<Int>()
        for (placementId in used) {
            val placement = row("placements", placementId) ?: return null
            if (placement.getInt("layout_id") != layoutId) return null
            val hold = row("holds", placement.getInt("hold_id")) ?: return null
            hsm = hsm or (row("sets", hold.getInt("set_id"))?.optInt("hsm") ?: 0)
            val hole = row("holes", placement.getInt("hole_id")) ?: return null
            xs += hole.getInt("x")
            ys += hole.getInt("y")
        }
        return Geometry(hsm, xs.min(), xs.max(), ys.min(), ys.max())
    }

    // ---- users, sessions, follows ------------------------------------------------------------

    fun userByName(username: String): UserRow? = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    fun userByToken(token: String?): UserRow? = token?.let { logins[it] }?.let { users[it.userId] }

    fun createLogin(user: UserRow): LoginRow = LoginRow(newToken(), user.id, now()).also { logins[it.token] = it }

    fun follow(followerId: Int, followeeId: Int): FollowRow? =
        follows.firstOrNull { it.followerId == followerId && it.followeeId == followeeId }

    fun followState(followerId: Int, followeeId: Int): String = follow(followerId, followeeId)?.state ?: "none"

    /** Whether viewer may see owner's logbook, walls and lists: self, public, or an accepted follower. */
    fun canSee(viewer: UserRow?, owner: UserRow): Boolean =
        viewer?.id == owner.id || owner.isPublic || (viewer != null && followState(viewer.id, owner.id) == "accepted")

    // ---- climb stats ---------------------------------------------------------------------------

    /**
     * Recomputes the stat of (climb, angle) from its listed ascents and stores it with a new
     * change time. With no ascents left the stored row becomes all-null (the app deletes it).
     */
    fun recomputeStat(climbUuid: String, angle: Int): ClimbStatRow {
        val list = ascents.values.filter { it.isListed && it.climbUuid == climbUuid && it.angle == angle }
        val stat = if (list.isEmpty()) {
            ClimbStatRow(climbUuid, angle, null, null, null, null, null, null, now())
        } else {
            val first = list.minBy { it.climbedAt }
            val benchmarks = list.filter { it.isBenchmark }
            ClimbStatRow(
                climbUuid, angle, list.map { it.userId }.distinct().size,
                list.map { it.difficulty }.average(), list.map { it.quality }.average(),
                if (benchmarks.isEmpty()) null else benchmarks.map { it.difficulty }.average(),
                users[first.userId]?.username ?: "unknown", first.climbedAt, now(),
            )
        }
        climbStats[climbUuid to angle] = stat
        return stat
    }
}

// ---- small org.json helpers (only calls that Android's org.json also has) -----------------------

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** The string at key, or null when absent or JSON null. */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

internal fun JSONObject.int(key: String): Int? = if (isNull(key)) null else getInt(key)

internal fun JSONObject.dbl(key: String): Double? = if (isNull(key)) null else getDouble(key)
