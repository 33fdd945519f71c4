/*
 * Checks two model rules without any screens. First, a climb's placements, grouped by frame,
 * compress to the frames string and parse back to the same placements, while malformed strings
 * parse to null. Second, a ClimbFilter survives a round trip through toData and
 * climbFilterFromJSON, and reports whether any filter beyond the climb name is set. placements
 * turns the given lists into frames, with the list's index as the frame number.
 */
package com.galvira.auroraboard

import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.climbFilterFromJSON
import com.galvira.auroraboard.model.compressFrames
import com.galvira.auroraboard.model.framesFromClimbPlacements
import com.galvira.auroraboard.model.parseFrames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The frames grammar of a climb and the climb filter's stored form. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ModelTest {
    /**
     * Each pair is a placement id and a role id, and every placement belongs to climb "c".
     */
    private fun placements(vararg frames: List<Pair<Int, Int>>) =
        frames.flatMapIndexed { frame, ps -> ps.map { (p, r) -> ClimbPlacement("c", p, frame, r) } }.toSet()

    @Test
    fun framesCompressToIndependentAndDittoFramesAndParseBack() {
        val set = placements(listOf(3 to 4, 1 to 2), listOf(1 to 2, 3 to 5), listOf(), listOf(9 to 1))
        val frames = compressFrames(framesFromClimbPlacements(set))
        // Frame 0 is written in placement order as p1r2p3r4. Frame 1 is written as a ditto (the
        // quote mark) of frame 0 that changes only placement 3 to role 5. The empty frame 2
        // becomes an empty field, and frame 3 stands alone as p9r1.
        assertEquals("p1r2p3r4,\"p3r5,,p9r1", frames)
        val parsed = parseFrames("c", frames)!!
        assertEquals(set.map { Triple(it.placementId, it.frame, it.roleId) }.toSet(),
            parsed.flatMap { f -> f.placements.map { Triple(it.placementId, it.frame, it.roleId) } }.toSet())
        // In a ditto frame, x3 removes placement 3 from the copy of the frame before, so only p1r2
        // remains in frame 1.
        assertEquals(listOf(1 to 2), parseFrames("c", "p1r2p3r4,\"x3")!![1].placements.map { it.placementId to it.roleId })
    }

    @Test
    fun malformedFramesAreRejected() {
        // Rejected inputs: a stray letter, a ditto with no earlier frame to copy, and a placement
        // with no role.
        assertNull(parseFrames("c", "p1r2q"))
        assertNull(parseFrames("c", "\"p1r2"))
        assertNull(parseFrames("c", "p1p2"))
    }

    @Test
    fun climbFilterReadsBackWhatItWritesAndTellsAdvancedFromName() {
        val filter = ClimbFilter(climbName = "crimp", setterName = "alex", includeRoutes = false, requireLike = true,
            anyOfCircuitUUIDs = listOf("a", "b"), minDifficulty = 12, sort = "random")
        // A filter with several fields set, and the default filter, both read back equal to what
        // was written.
        assertEquals(filter, climbFilterFromJSON(filter.toData()))
        assertEquals(ClimbFilter(), climbFilterFromJSON(ClimbFilter().toData()))
        // A climb name alone does not count as an advanced filter, while setter, route, like,
        // circuit, difficulty or sort settings do.
        assertFalse(ClimbFilter().newChangingClimbName("x").isActiveAdvanced())
        assertTrue(filter.isActiveAdvanced())
        // Resetting to advanced defaults keeps only the climb name.
        assertEquals(ClimbFilter(climbName = "crimp"), filter.newWithAdvancedDefaults())
    }
}
