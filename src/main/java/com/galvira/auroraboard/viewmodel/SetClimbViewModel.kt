/*
 * Holds the editable state of one climb being created or edited on a wall: its name, description,
 * frames and the list of placed holds with their roles. The UI reads `title` and the cancel
 * strings, moves between frames via `frame`, and sends taps to `addPlacement`, which maps a touch
 * point to the closest placement and adds the hold or cycles its role. `duplicateFrame` and
 * `deleteFrame` rewrite the placement list and frame count together, and `frame` is clamped
 * against that count, so the count must be changed before the current frame moves.
 * `validationErrorsOnHolds`, `validationErrorsOnDetails` and `isReadyToSave` gate saving, and
 * `getClimbDetails` packs the state into a `ClimbDetails` for storage.
 */
package com.galvira.auroraboard.viewmodel

import android.util.Log
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import java.util.UUID
import kotlin.math.min

/**
 * Every hold lookup goes through `AllServices` using this wall's productId, productSizeId and
 * layoutId; `minHoldsPerFrame` and `maxHoldsPerFrame` may be null, in which case no per-frame
 * limit is enforced.
 */
class SetClimbViewModel(uuid: String?,
                        val type: ClimbType,
                        name: String,
                        description: String,
                        climbPlacements: MutableList<ClimbPlacement>,
                        framesCount: Int, framesPace: Int,
                        isDraft: Boolean, val setterId: Int,
                        val wall: Wall,
                        private val minHoldsPerFrame: Int?,
                        private val maxHoldsPerFrame: Int?) {
    /**
     * A null uuid passed in means a new climb; the generated uuid below does not change the mode.
     */
    val mode: SetClimbMode = if (uuid == null) { SetClimbMode.CREATE } else { SetClimbMode.EDIT }
    /**
     * The setter clamps to 0..framesCount-1, e.g. with framesCount 3 setting 5 gives 2 and setting
     * -1 gives 0.
     */
    var frame: Int = 0
        set(value) { field = if (value < 0) 0 else min(framesCount - 1, value) }
    @get:JvmName("getUUID")
    val uuid: String = uuid ?: UUID.randomUUID().toString().replace("-", "")
    var name: String = name
    var description: String = description
    /**
     * Entries are matched to frames by their `frame` field; the list order matters because the
     * mirror group is taken from the first entry.
     */
    private var climbPlacements: MutableList<ClimbPlacement> = climbPlacements
    /**
     * Changed only by `duplicateFrame` and `deleteFrame`, which keep it consistent with the frames
     * used in `climbPlacements`.
     */
    var framesCount: Int = framesCount
        private set
    /**
     * Writes are ignored unless the climb is a route, so a boulder keeps the pace it was
     * constructed with.
     */
    var framesPace: Int = framesPace
        set(value) { if (type == ClimbType.Route) { field = value } }
    @get:JvmName("getIsDraft")
    @set:JvmName("setIsDraft")
    var isDraft: Boolean = isDraft
        set(value) {
            Log.d("<AuroraBoard>", "<SetClimbViewModel><setIsDraft> BEGIN isDraft $value")
            field = value
        }
    /**
     * Read once from the wall's current angle when the view model is built and saved as-is by
     * `getClimbDetails`.
     */
    var angle: Int = AllServices.readCurrentAngle(wall = wall)

    /**
     * The text properties return string resource IDs: edit wording in EDIT mode, set wording
     * otherwise, each split by boulder or route.
     */
    val title: Int get() = if (mode == SetClimbMode.EDIT) {
        if (type == ClimbType.Boulder) { R.string.edit_boulder } else { R.string.edit_route } } else {
        if (type == ClimbType.Boulder) { R.string.set_boulder } else { R.string.set_route } }

    /**
     * In EDIT mode the same question is used for boulders and routes; only CREATE mode
     * distinguishes them.
     */
    val cancelQuestion: Int get() = if (mode == SetClimbMode.EDIT) {
        R.string.edit_climb_cancel_question } else {
            if (type == ClimbType.Boulder) {
                R.string.set_boulder_cancel_question
            } else {
                R.string.set_route_cancel_question
            }
        }

    val cancelConfirm: Int get() = if (mode == SetClimbMode.EDIT) {
        R.string.edit_climb_cancel_confirm } else {
        if (type == ClimbType.Boulder) { R.string.set_boulder_cancel_confirm } else { R.string.set_route_cancel_confirm } }

    val cancelDeny: Int get() = if (mode == SetClimbMode.EDIT) {
        R.string.edit_climb_cancel_deny } else {
        if (type == ClimbType.Boulder) { R.string.set_boulder_cancel_deny } else { R.string.set_route_cancel_deny } }

    val youCanEditYourDraft: Int get() = if (type == ClimbType.Boulder) { R.string.you_can_edit_your_draft_boulders } else { R.string.you_can_edit_your_draft_routes }

    private fun previousFrame() { frame -= 1 }
    private fun nextFrame() { frame += 1 }

    /**
     * A frame can be duplicated only while fewer than 100 frames exist and the current frame holds
     * at least one placement.
     */
    internal fun canDuplicateFrame(): Boolean {
        if (framesCount >= 100) { return false }

        val filteredClimbPlacements = climbPlacements.filter {
            it.frame == frame
        }.toMutableList()

        return filteredClimbPlacements.size > 0
    }

    /**
     * Example with frames 0, 1, 2 and current frame 1: frame-0 holds are kept, frame-1 holds are
     * kept and copied to frame 2, and old frame-2 holds move to frame 3, so the copy sits right
     * after the original.
     */
    internal fun duplicateFrame() {
        if (!canDuplicateFrame()) { return }

        val newClimbPlacements: MutableList<ClimbPlacement> = mutableListOf()

        climbPlacements.forEach { climbPlacement ->
            if (climbPlacement.frame <= frame) {
                newClimbPlacements.add(climbPlacement)
            }

            if (climbPlacement.frame >= frame) {
                newClimbPlacements.add(ClimbPlacement(
                    climbUUID = climbPlacement.climbUUID,
                    placementId = climbPlacement.placementId,
                    frame = climbPlacement.frame + 1,
                    roleId = climbPlacement.roleId,
                ))
            }
        }

        climbPlacements = newClimbPlacements

        // The count grows before `nextFrame` so the clamp in the `frame` setter allows moving onto
        // the new frame; in the other order, duplicating the last frame would leave the cursor on
        // the original.
        framesCount += 1

        nextFrame()
    }

    /**
     * At least one frame always remains.
     */
    internal fun canDeleteFrame(): Boolean { return framesCount > 1 }

    /**
     * Holds on the current frame are dropped and every later frame shifts down by one; e.g. with 3
     * frames and current frame 2, the count becomes 2 and the cursor moves to frame 1.
     */
    internal fun deleteFrame() {
        if (!canDeleteFrame()) { return }

        val newClimbPlacements: MutableList<ClimbPlacement> = mutableListOf()

        climbPlacements.forEach { climbPlacement ->
            if (climbPlacement.frame < frame) {
                newClimbPlacements.add(climbPlacement)
            }

            if (climbPlacement.frame > frame) {
                newClimbPlacements.add(ClimbPlacement(
                    climbUUID = climbPlacement.climbUUID,
                    placementId = climbPlacement.placementId,
                    frame = climbPlacement.frame - 1,
                    roleId = climbPlacement.roleId,
                ))
            }
        }

        climbPlacements = newClimbPlacements

        framesCount -= 1

        // Deleting frame 0 asks for frame -1, which the setter turns into 0, so the frame after
        // the deleted one becomes current.
        previousFrame()

        if (frame < 0) { frame = 0 }
    }

    /**
     * Builds drawable data only for holds on the current frame, resolving each placement to its
     * hole and to the LED for this wall's product size.
     */
    fun getClimbPlacementMinimalData(): MutableList<ClimbPlacementMinimalData> {
        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> BEGIN.")

        val climbPlacementsMinimalData: MutableList<ClimbPlacementMinimalData> = mutableListOf()

        climbPlacements.forEach { climbPlacement ->
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> Iterating over a climb placement." )
            if (climbPlacement.frame != frame) { return@forEach }

            val placement = AllServices.readPlacement(climbPlacement.placementId)
            val productSizeId: Int = wall.productSizeId

            // A placement whose placement, hole or LED lookup fails is skipped and the loop
            // continues with the next one.
            if (placement != null) {
                val hole = AllServices.readHole(placement.holeId)
                if (hole != null) {
                    val led = AllServices.readLed(productSizeId, hole.id)
                    if (led != null) {
                        val climbPlacementMinimalData: ClimbPlacementMinimalData = ClimbPlacementMinimalData(
                            x = hole.x,
                            y = hole.y,
                            position = led.position,
                            frame = climbPlacement.frame,
                            roleId = climbPlacement.roleId,
                        )

                        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> Adding ClimbPlacementMinimalData(x = ${climbPlacementMinimalData.x}, y = ${climbPlacementMinimalData.y}, position = ${climbPlacementMinimalData.position}, frame = ${climbPlacementMinimalData.frame}, roleId = ${climbPlacementMinimalData.roleId})." )
                        climbPlacementsMinimalData.add(climbPlacementMinimalData)
                    } else {
                        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END led is null. Bailing out." )
                    }
                } else {
                    Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END hole is null. Bailing out." )
                }
            } else {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END placement is null. Bailing out." )
            }
        }

        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END" )
        return climbPlacementsMinimalData
    }

    /**
     * Takes the mirror group of the hole behind the first placement in the list, whatever its
     * frame; null when the climb has no holds or a lookup fails.
     */
    private fun getMirroGroup(): Int? {
        if (climbPlacements.size < 1) { return null }

        val somePlacement: ClimbPlacement = climbPlacements[0]
        val placement = AllServices.readPlacement(somePlacement.placementId) ?: return null
        val hole = AllServices.readHole(placement.holeId) ?: return null
        return hole.mirrorGroup
    }

    private fun getHoleForClimbPlacement(climbPlacement: ClimbPlacement): Hole? {
        val placement = AllServices.readPlacement(climbPlacement.placementId) ?: return null
        return getHoleForPlacement(placement)
    }

    private fun getHoleForPlacement(placement: Placement): Hole? {
        return AllServices.readHole(placement.holeId)
    }

    /**
     * Maps a touch at (x, y) to the closest placement and either adds a new hold, cycles the role
     * of a hold already on that spot in the current frame, or removes it; returns the hold's new
     * draw data, or null when nothing was added or the hold was removed.
     */
    fun addPlacement(x: Float, y: Float): ClimbPlacementMinimalData? {
        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> BEGIN x = $x, y = $y")
        val mirrorGroup = getMirroGroup()

        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> mirror group = $mirrorGroup")

        // The mirror group of the existing holds is passed with the touch point to the
        // closest-placement query.
        val closestPlacement = AllServices.readClosestPlacement(wall, mirrorGroup, x, y)
            ?: run {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END There is no closest placement. Bailing out.")
                return null
            }

        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> There is a closest placement! closestPlacement.id = ${closestPlacement.id}")

        var placementRoles: MutableList<PlacementRole> = AllServices.readPlacementRoles(wall.productId).toMutableList()

        // Rotate the roles so that the placement's default role comes first.
        if (closestPlacement.defaultPlacementRoleId != null) {
            var index: Int? = null
            placementRoles.forEachIndexed { index0, placementRole ->
                if (index != null) return@forEachIndexed
                if (placementRole.id == closestPlacement.defaultPlacementRoleId) { index = index0 }
            }
            if (index != null) {
                val placementRoles0 = mutableListOf<PlacementRole>()
                for (i0 in 0..(placementRoles.size - 1)) {
                    placementRoles0.add(placementRoles[(index!! + i0) % placementRoles.size])
                }
                placementRoles = placementRoles0
            }
        }

        val closestHole = getHoleForPlacement(closestPlacement)
            ?: run {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END There is no hole for the closest placement. Bailing out.")
                return null
            }

        val closestLed = AllServices.readLed(wall.productSizeId, closestHole.id)
            ?: run {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END closest led is null. Bailing out.")
                return null
            }

        // A hold already set on this frame cycles to its next allowed role, or is removed when none is left.
        for (i in 0..(climbPlacements.size - 1)) {
            val climbPlacement0 = climbPlacements[i]

            val hole0 = getHoleForClimbPlacement(climbPlacement0)

            if (hole0 == null) {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END There is no hole for the climb placement. Continue next iteration.")
                continue
            }

            // An existing hold matches by hole coordinates rather than placement id, and only on
            // the current frame.
            if (hole0.x == closestHole.x && hole0.y == closestHole.y && climbPlacement0.frame == frame) {
                // If the hold's current role is not in the rotated list the index stays -1, and
                // the increment below starts the search at the first role.
                var placementRoleIndex: Int = -1
                placementRoles.forEachIndexed { bestIndex, placementRole0 ->
                    if (placementRoleIndex >= 0) return@forEachIndexed
                    if (placementRole0.id == climbPlacement0.roleId) { placementRoleIndex = bestIndex }
                }

                placementRoleIndex += 1

                for (j in placementRoleIndex..(placementRoles.size - 1)) {
                    val placementRole = placementRoles[j]

                    // On boulders, start and finish roles are skipped once the count of that role
                    // across all frames reaches `magicStartFinishMax`; routes have no such cap
                    // here.
                    if (type != ClimbType.Route && (placementRole.name == "start" || placementRole.name == "finish") && countOfPlacementRole(placementRole.name) >= magicStartFinishMax) {
                        continue
                    }

                    val climbPlacement = ClimbPlacement(
                        climbUUID = uuid,
                        placementId = closestPlacement.id,
                        frame = frame,
                        roleId = placementRole.id,
                    )

                    Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> Updating ClimbPlacement(climbUUID = ${climbPlacement.climbUUID}, placementId = ${climbPlacement.placementId}, frame = ${climbPlacement.frame}, roleId = ${climbPlacement.roleId}).")
                    // The old entry is removed and the new one appended, so a cycled hold moves to
                    // the end of the list; this can change which hold decides the mirror group.
                    climbPlacements.removeAt(i)
                    climbPlacements.add(climbPlacement)

                    return ClimbPlacementMinimalData(
                        x = closestHole.x,
                        y = closestHole.y,
                        position = closestLed.position,
                        frame = frame,
                        roleId = placementRole.id,
                    )
                }

                // Reached when no later role is acceptable, so one tap past the last role clears
                // the hold.
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> removing climb placement.")
                climbPlacements.removeAt(i)
                return null
            }
        }

        // The per-frame maximum applies only to new holds; cycling an existing hold was handled
        // above and never hits this limit.
        if (maxHoldsPerFrame != null) {
            val climbPlacementsForCurrentFrame = climbPlacements.filter {
                it.frame == frame
            }.toMutableList()
            if (climbPlacementsForCurrentFrame.size >= maxHoldsPerFrame) {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> Max number of placement already reached. Ignoring request to add another placement to this climb." )
                return null
            }
        }

        // Picks the first acceptable role in rotated order, i.e. the placement's default role
        // unless a start or finish cap excludes it on a boulder.
        var i3: Int = 0
        while (i3 < placementRoles.size) {
            val placementRole0 = placementRoles[i3]

            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> placement role candidate = ${placementRole0.name}" )

            if (type == ClimbType.Route || (placementRole0.name != "start" && placementRole0.name != "finish") || countOfPlacementRole(placementRole0.name) < magicStartFinishMax) {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> placement role candidate = ${placementRole0.name} is acceptable!" )
                val climbPlacement = ClimbPlacement(
                    climbUUID = uuid,
                    placementId = closestPlacement.id,
                    frame = frame,
                    roleId = placementRole0.id,
                )

                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> Adding ClimbPlacement(climbUUID = ${climbPlacement.climbUUID}, placementId = ${climbPlacement.placementId}, frame = ${climbPlacement.frame}, roleId = ${climbPlacement.roleId}).")
                climbPlacements.add(climbPlacement)

                return ClimbPlacementMinimalData(
                    x = closestHole.x,
                    y = closestHole.y,
                    position = closestLed.position,
                    frame = frame,
                    roleId = placementRole0.id,
                )
            }

            // Stops after the last role; together with the loop condition this ends the search and
            // falls through to returning null when no role is acceptable.
            if (i3 == (placementRoles.size - 1)) {
                break
            }

            i3++
        }

        return null
    }

    /**
     * Counts holds on every frame whose role resolves to the given name; holds whose role lookup
     * fails are not counted.
     */
    private fun countOfPlacementRole(name: String): Int {
        val climbPlacementsForPlacementRole = climbPlacements.filter {
            val placementRole = AllServices.readPlacementRole(it.roleId) ?: return@filter false
            return@filter placementRole.name == name
        }.toMutableList()

        return climbPlacementsForPlacementRole.size
    }

    /**
     * Returns human-readable messages; an empty list means the holds pass every check below.
     */
    fun validationErrorsOnHolds(): MutableList<String> {
        val errors: MutableList<String> = mutableListOf()

        if (type == ClimbType.Boulder) {
            if (framesCount != 1) { errors.add("A boulder must have exactly 1 frame.") }
        } else if (type == ClimbType.Route) {
            if (framesCount < magicMinNumberOfFramesInRoute) { errors.add("A route must have at least $magicMinNumberOfFramesInRoute frames.") }
            if (framesCount > magicMaxNumberOfFramesInRoute) { errors.add("A route must have at most $magicMaxNumberOfFramesInRoute frames.") }
        }

        // One counter per frame, indexed by each placement's `frame` value.
        val placementCountByFrame = IntArray(framesCount){0}

        climbPlacements.forEach { climbPlacement ->
            placementCountByFrame[climbPlacement.frame] += 1
        }

        val framesOfFun = if (type == ClimbType.Route) { " in each frame of the route" } else { "" }

        // At most one "too few" message and one "too many" message are added, however many frames
        // break the limit.
        if (minHoldsPerFrame != null) {
            for (i in 0..(placementCountByFrame.size - 1)) {
                if (placementCountByFrame[i] < minHoldsPerFrame) {
                    errors.add("There must be at least ${minHoldsPerFrame} ${if (minHoldsPerFrame == 1) "hold" else "holds" }${framesOfFun}.")
                    break
                }
            }
        }

        if (maxHoldsPerFrame != null) {
            for (i in 0..(placementCountByFrame.size - 1)) {
                if (placementCountByFrame[i] > maxHoldsPerFrame) {
                    errors.add("There must be at most ${maxHoldsPerFrame} ${if (maxHoldsPerFrame == 1) "hold" else "holds" }${framesOfFun}.")
                    break
                }
            }
        }

        // Start and finish role ids come from the product's roles by name; if a name is absent,
        // the matching start or finish checks are skipped.
        var startPlacementRoleId: Int? = null
        var finishPlacementRoleId: Int? = null
        val placementRoles = AllServices.readPlacementRoles(wall.productId)
        placementRoles.forEach { placementRole ->
            if (placementRole.name == "start") {
                startPlacementRoleId = placementRole.id
            }
            if (placementRole.name == "finish") {
                finishPlacementRoleId = placementRole.id
            }
        }
        // Start and finish counts are taken on the compressed placements, each carrying a role id
        // and a set of frames.
        val compressedClimbPlacements = compressClimbPlacements(climbPlacements)
        val startCompressedClimbPlacements = mutableListOf<CompressedClimbPlacement>()
        val finishCompressedClimbPlacements = mutableListOf<CompressedClimbPlacement>()
        compressedClimbPlacements.forEach { compressedClimbPlacement ->
            if (startPlacementRoleId != null && compressedClimbPlacement.roleId == startPlacementRoleId) {
                startCompressedClimbPlacements.add(compressedClimbPlacement)
            }
            if (finishPlacementRoleId != null && compressedClimbPlacement.roleId == finishPlacementRoleId) {
                finishCompressedClimbPlacements.add(compressedClimbPlacement)
            }
        }

        if (startPlacementRoleId != null){
            if (startCompressedClimbPlacements.size < magicStartFinishMin) { errors.add("There must be at least $magicStartFinishMin start ${if (magicStartFinishMin == 1) "hold" else "holds" }.") }
            if (startCompressedClimbPlacements.size > magicStartFinishMax) { errors.add("There must be at most $magicStartFinishMax start ${if (magicStartFinishMax == 1) "hold" else "holds" }.") }
        }

        if (finishPlacementRoleId != null){
            if (finishCompressedClimbPlacements.size < magicStartFinishMin) { errors.add("There must be at least $magicStartFinishMin finish ${if (magicStartFinishMin == 1) "hold" else "holds" }.") }
            if (finishCompressedClimbPlacements.size > magicStartFinishMax) { errors.add("There must be at most $magicStartFinishMax finish ${if (magicStartFinishMax == 1) "hold" else "holds" }.") }
        }

        if (type == ClimbType.Route) {
            // For a start hold the largest frame is tracked; the hold passes only if the number of
            // its frames equals that largest frame plus one, e.g. frames 0, 1, 2 give 3 == 2 + 1,
            // while frames 1, 2 give 2 != 3.
            for (startCompressedClimbPlacement in startCompressedClimbPlacements) {
                val decompressedFrames = decompressFrames(startCompressedClimbPlacement.frames)
                var lastDecompressedFrame: Int? = null
                decompressedFrames.forEach { decompressedFrame ->
                    val i1 = decompressedFrame.toInt()
                    if (lastDecompressedFrame == null) { lastDecompressedFrame = i1 }
                    else if (lastDecompressedFrame!! < i1) { lastDecompressedFrame = i1 }
                }
                if (lastDecompressedFrame == null) {
                    errors.add("A start hold is on no frames.")
                    break
                }
                if (decompressedFrames.size != lastDecompressedFrame!! + 1) {
                    errors.add("Start holds must be on the first frame.")
                    break
                }
            }

            // For a finish hold the smallest frame is tracked; with 5 frames, a hold on frames 3
            // and 4 passes because 2 == 5 - 3, while one on frame 2 only fails because 1 != 3.
            for (finishCompressedClimbPlacement in finishCompressedClimbPlacements) {
                val decompressedFrames = decompressFrames(finishCompressedClimbPlacement.frames)
                var lastDecompressedFrame: Int? = null
                decompressedFrames.forEach { decompressedFrame ->
                    val i1 = decompressedFrame.toInt()
                    if (lastDecompressedFrame == null) { lastDecompressedFrame = i1 }
                    else if (lastDecompressedFrame!! > i1) { lastDecompressedFrame = i1 }
                }
                if (lastDecompressedFrame == null) {
                    errors.add("A finish hold is on no frames.")
                    break
                }
                if (decompressedFrames.size != framesCount - lastDecompressedFrame!!) {
                    errors.add("Finish holds must be on the last frame.")
                    break
                }
            }
        }

        return errors
    }

    /**
     * Name checks are exclusive: a blank name stops there, and otherwise only the first of the
     * content, length or duplicate checks that fails is reported.
     */
    fun validationErrorsOnDetails(): MutableList<String> {
        val errors: MutableList<String> = mutableListOf()

        if (name.isBlank()) {
            errors.add("The name cannot be blank.")
        } else {
            if (name.isVulgar()) {
                errors.add("The name \"$name\" is not allowed.")
            } else if (name.toByteArray().size > 100) {
                errors.add("The name is too long.")
            } else if (AllServices.climbExistsWithName(name = name, excludingClimbUUID = uuid)) {
                errors.add("The name \"$name\" is already in use.")
            }
        }

        // The length check comes first, so an overlong description is never content-checked.
        if (description.toByteArray().size > 255) {
            errors.add("The description is too long.")
        } else if (description.isVulgar()) {
            errors.add("The description is not allowed.")
        }

        return errors
    }

    /**
     * True only when name and description are blank and no holds are placed on any frame.
     */
    fun isBlank(): Boolean {
        return name.isBlank() && description.isBlank() && climbPlacements.size < 1
    }

    /**
     * Requires a non-blank name and valid holds only; the other detail checks run separately in
     * `validationErrorsOnDetails`.
     */
    fun isReadyToSave(): Boolean {
        if (name.isBlank()) { return false }

        return validationErrorsOnHolds().size < 1
    }

    /**
     * Placements are copied into a new set, so entries that compare equal under `ClimbPlacement`
     * equality are stored once.
     */
    fun getClimbDetails(): ClimbDetails {
        val climbPlacements: MutableSet<ClimbPlacement> = mutableSetOf()
        this.climbPlacements.forEach { climbPlacement ->
            climbPlacements.add(climbPlacement)
        }
        return ClimbDetails(
            uuid = uuid,
            layoutId = wall.layoutId,
            setterId = setterId,
            name = name,
            description = description,
            placements = climbPlacements,
            angle = angle,
            framesCount = framesCount,
            framesPace = framesPace,
            isDraft = isDraft,
        )
    }
}
