/*
 * Exercises the app's local storage functions against a real SQLite file and the test
 * application's SharedPreferences under Robolectric. Before each test, setUp opens a fresh
 * database through DatabaseFileProcs, and tearDown closes whatever handle db holds at the end. The
 * version test reopens the file, so it reassigns db and tearDown still closes the latest handle.
 * The wall and climb helpers build rows with fixed ids that the assertions depend on. summaries
 * leaves every climb filter wide open except name, wall, sort and paging, and returns only the
 * climb names, in order.
 */
package com.galvira.auroraboard

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.local.sharedPreferencesReadSession
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.local.sqliteExpungeWall
import com.galvira.auroraboard.local.sqliteReadClimbSummaries
import com.galvira.auroraboard.local.sqliteReadHoldSets
import com.galvira.auroraboard.local.sqliteReadListedWalls
import com.galvira.auroraboard.local.sqliteReadWall
import com.galvira.auroraboard.local.sqliteReadWallExpungementsForSync
import com.galvira.auroraboard.local.sqliteReadWallsForSync
import com.galvira.auroraboard.local.sqliteSaveClimbs
import com.galvira.auroraboard.local.sqliteSaveHoldSets
import com.galvira.auroraboard.local.sqliteSaveProductSizes
import com.galvira.auroraboard.local.sqliteSaveWall
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.util.DatabaseFileProcs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The local database file and SharedPreferences, through the local/ functions the app calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: SQLiteDatabase

    /**
     * Asks DatabaseFileProcs for the file named "db" with extension "sqlite3" at the given
     * version, then opens it read-write. The !! fails the test at once if no file comes back. A
     * version lower than the file's own makes open replace the file, which the version test relies
     * on.
     */
    private fun open(version: Int = 242): SQLiteDatabase {
        val file = DatabaseFileProcs.createOrUpgradeDatabaseFile(context, "db", version, "sqlite3")!!
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
    }

    /**
     * Every wall belongs to user 7, the user the listing and sync reads ask for. Every wall also
     * uses product size 10, the size the climb test saves, so climbs can be checked against that
     * size.
     */
    private fun wall(uuid: String, name: String, setIds: Set<Int> = setOf(1), hsm: Int = 1) =
        Wall(uuid = uuid, userId = 7, name = name, productId = 1, isAdjustable = true, angle = 40, layoutId = 1,
            productSizeId = 10, hsm = hsm, serialNumber = null, createdAt = null, rejectionReasonCode = null,
            holdSetIds = setIds)

    /**
     * Builds one climb row as the server's JSON would carry it. Edges run from 10 to right
     * horizontally (90 unless given) and from 10 to 140 vertically. The hsm defaults to 1,
     * matching the default wall.
     */
    private fun climb(uuid: String, name: String, createdAt: String, right: Int = 90, hsm: Int = 1) =
        JSONObject().put("uuid", uuid).put("layout_id", 1).put("setter_id", 3).put("setter_username", "alex")
            .put("name", name).put("description", "").put("hsm", hsm).put("edge_left", 10).put("edge_right", right)
            .put("edge_bottom", 10).put("edge_top", 140).put("frames_count", 1).put("frames_pace", 0)
            .put("frames", "p1r2").put("is_draft", false).put("is_listed", true).put("created_at", createdAt)

    /**
     * Fixes user 7 and angle 40 and sets every include flag to true and every require flag to
     * false. Because of that, only the climb name, the wall's hsm and size, the sort and the page
     * decide the result.
     */
    private fun summaries(wall: Wall, name: String?, sort: String, limit: Int = 10, offset: Int = 0) =
        sqliteReadClimbSummaries(db, userID = 7, wall = wall, angle = 40, listed = true, climbName = name,
            setterName = null, difficultyMin = null, difficultyMax = null, includeBoulders = true,
            includeRoutes = true, includeEstablisheds = true, includeProjects = true, includeDrafts = false,
            includeClimbedClimbs = true, includeAttemptedClimbs = true, includeUnattemptedClimbs = true,
            requireLike = false, includeBlocked = true, requireBetaLinks = false, requireTall = false,
            requireBenchmark = false, anyOfCircuitUUIDs = listOf(), allOfCircuitUUIDs = listOf(),
            noneOfCircuitUUIDs = listOf(), sort = sort, limit = limit, offset = offset, displayBids = true)
            .map { it.name }

    @Before
    fun setUp() {
        db = open()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun wallIsReadBackWithItsHoldSetsAndASaveRewritesThem() {
        sqliteSaveHoldSets(db, listOf(HoldSet(1, "Mainline", 1), HoldSet(3, "Auxiliary", 4)))
        sqliteSaveWall(db, wall("w1", "Home", setOf(1, 3), hsm = 5))
        val read = sqliteReadWall(db, "w1")!!
        // Turns the three fields into strings so that one assertion compares them all.
        assertEquals(listOf("Home", "5", "40"), listOf(read.name, "${read.hsm}", "${read.angle}"))
        assertEquals(setOf("Mainline", "Auxiliary"), sqliteReadHoldSets(db, read.holdSetIds).map { it.name }.toSet())

        // Saving the same uuid again with only set 3 leaves just {3}, so a save replaces the
        // wall's hold sets rather than adding to them.
        sqliteSaveWall(db, wall("w1", "Home", setOf(3)))
        assertEquals(setOf(3), sqliteReadWall(db, "w1")!!.holdSetIds)
    }

    @Test
    fun climbsAreFilteredByNameEdgesAndHoldSetsAndSortedAndPaged() {
        // The one product size, id 10, that the walls reference. Against it, climb d's right edge
        // of 120 falls outside while the default of 90 stays in.
        sqliteSaveProductSizes(db, listOf(ProductSize(10, 1, 0, 100, 0, 150, "12 x 12", "", "s.png", 1, true)))
        sqliteSaveClimbs(db, JSONArray(listOf(
            climb("a", "Crimp One", "2024-01-01 10:00:00"),
            climb("b", "Crimp Two", "2024-02-01 10:00:00"),
            climb("c", "Jug Haul", "2024-03-01 10:00:00"),
            climb("d", "Crimp Too Wide", "2024-04-01 10:00:00", right = 120),
            climb("e", "Crimp Other Holds", "2024-05-01 10:00:00", hsm = 2))))
        val home = wall("w1", "Home")

        // The lower-case "crimp" still matches "Crimp …", and "Jug Haul" drops out on its name. d
        // drops out on its edge, and e on its hsm of 2 against the wall's 1. Newest first puts b
        // (February) before a (January).
        assertEquals(listOf("Crimp Two", "Crimp One"), summaries(home, "crimp", "newest"))
        // With offset 1 and limit 1, "Crimp Two" is skipped and only the second of the two matches
        // comes back.
        assertEquals(listOf("Crimp One"), summaries(home, "crimp", "newest", limit = 1, offset = 1))
        // A wall with hsm 3 lists climb e (hsm 2) as well as the hsm 1 climbs. Being newest, e
        // comes first.
        assertEquals(listOf("Crimp Other Holds", "Crimp Two", "Crimp One"), summaries(wall("w2", "Both", hsm = 3), "crimp", "newest"))
    }

    @Test
    fun expungedWallLeavesTheListButStaysInWhatIsSentForSync() {
        sqliteSaveWall(db, wall("w1", "Attic"))
        sqliteSaveWall(db, wall("w2", "Basement"))
        // Expunging hides w1 from the wall list but keeps its row, and records an expungement to
        // send.
        sqliteExpungeWall(db, "w1")

        assertEquals(listOf("w2"), sqliteReadListedWalls(db, 7).map { it.uuid })
        assertEquals(setOf("w1", "w2"), sqliteReadWallsForSync(db, 7).map { it.uuid }.toSet())
        assertEquals(listOf("w1"), sqliteReadWallExpungementsForSync(db, 7).map { it.wallUUID })
    }

    @Test
    fun fileOfTheSameVersionIsKeptAndAnOlderOneIsMadeAnew() {
        sqliteSaveWall(db, wall("w1", "Attic"))
        db.close()
        db = open()
        assertEquals("Attic", sqliteReadWall(db, "w1")?.name)

        // Marking the file as 241 makes it older than the 242 that open asks for. The reopen
        // therefore builds a new file without w1 and at version 242.
        db.version = 241
        db.close()
        db = open()
        assertNull(sqliteReadWall(db, "w1"))
        assertEquals(242, db.version)
    }

    @Test
    fun sessionIsReadBackFromSharedPreferences() {
        // The preferences start empty in each test, so reading before any save yields null.
        val preferences = context.getSharedPreferences("aurora_board_app", Context.MODE_PRIVATE)
        assertNull(sharedPreferencesReadSession(preferences))
        sharedPreferencesSaveSession(preferences, Session("token-1", 7))
        val session = sharedPreferencesReadSession(preferences)!!
        assertEquals("token-1" to 7, session.token to session.userId)
    }
}
