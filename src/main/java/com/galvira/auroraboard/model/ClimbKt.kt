package com.galvira.auroraboard.model

import android.util.Log

/**
 * Convert a non-compressed climb placement set, containing multiple frames, into a list of frames.
 */
fun framesFromClimbPlacements(climbPlacements: Set<ClimbPlacement>): MutableList<Frame> {
    // An empty set still yields one empty frame, because maxFrame starts at 0.
    var maxFrame = 0
    val dict = mutableMapOf<Int, Frame>()
    climbPlacements.forEach { climbPlacement ->
        // Step 1: Work out the highest frame number amongst the climb placements.
        if (climbPlacement.frame > maxFrame) {
            maxFrame = climbPlacement.frame
        }
        // Step 2: Get existing frame from dictionary for this frame. If no frame exists for this
        // frame number, create a new one.
        var frame = dict[climbPlacement.frame]
        if (frame == null) {
            frame = Frame()
        }
        // Step 3: Append this climb placement to the frame's placements.
        frame.placements.add(climbPlacement)
        // Step 4: Now update the dictionary with the updated frame.
        dict[climbPlacement.frame] = frame
    }
    // Step 5: Convert the frame dictionary into a list of frames in order of frame number.
    // Frame numbers without placements get an empty frame.
    val frames = mutableListOf<Frame>()
    // Frame numbers become list indices starting at 0. For example, frames {0, 2} give three
    // frames, with frame 1 empty. Negative frame numbers are never reached.
    for (frameNumber in 0..maxFrame) {
        frames.add(dict[frameNumber] ?: Frame())
    }
    return frames
}

/**
 * Compress a sequence of frames into a single string.
 */
fun compressFrames(frames: MutableList<Frame>): String {
    // The passed frames get independentFrame, placementIndex and dittoFrame overwritten as working
    // state. An empty list encodes to an empty string.
    if (frames.size < 1) {
        return ""
    }
    // Step 1: Get independent of each frame.
    frames.forEach { frame ->
        frame.independentFrame = ""
        // Sorting by placement ID makes equal placement sets produce equal strings, e.g.
        // "p3r1p7r2", which the ditto check below relies on.
        val frameClimbPlacements = frame.placements.sortedBy { it.placementId }
        frameClimbPlacements.forEach { frameClimbPlacement ->
            frame.independentFrame += "p${frameClimbPlacement.placementId}r${frameClimbPlacement.roleId}"
        }
    }

    // Step 2: Construct placement ID dictionary of each frame.
    frames.forEach { frame ->
        val frameClimbPlacementIndex = mutableMapOf<Int, ClimbPlacement>()
        frame.placements.forEach { frameClimbPlacement->
            frameClimbPlacementIndex[frameClimbPlacement.placementId] = frameClimbPlacement
        }
        frame.placementIndex = frameClimbPlacementIndex
        frame.dittoFrame = null
    }
    // Step 3: Compute how each frame differs from its preceding frame.
    if (frames.size > 1) {
        for (frameNumber in 1..(frames.size-1)) {
            // An unchanged frame encodes as a bare ditto mark.
            if (frames[frameNumber-1].independentFrame == frames[frameNumber].independentFrame) {
                // If frame is going to be directly replaced with ditto, we can skip the rest of
                // the steps for this frame.
                frames[frameNumber].dittoFrame = "\""
                continue
            }
            var dittoFrameClimbPlacements = mutableListOf<DiffClimbPlacement>()
            // Removals are IDs present only in the previous frame. Additions and role changes are
            // IDs new to this frame or carrying a different role.
            frames[frameNumber-1].placementIndex.forEach { (frameId, _) ->
                // Removal.
                if (!frames[frameNumber].placementIndex.containsKey(frameId)) {
                    dittoFrameClimbPlacements.add(DiffClimbPlacement(frameId, null))
                }
            }
            frames[frameNumber].placementIndex.forEach { (frameId, _) ->
                if (!frames[frameNumber-1].placementIndex.containsKey(frameId) ||
                    frames[frameNumber-1].placementIndex[frameId]!!.roleId != frames[frameNumber].placementIndex[frameId]!!.roleId
                ) {
                    dittoFrameClimbPlacements.add(DiffClimbPlacement(frameId, frames[frameNumber].placementIndex[frameId]!!.roleId))
                }
            }
            // Removals and additions merge into one list ordered by placement ID, e.g. "\"x4p9r2".
            dittoFrameClimbPlacements = dittoFrameClimbPlacements.sortedBy { it.placementId }.toMutableList()
            // A ditto frame starts with the ditto mark followed by the changes.
            frames[frameNumber].dittoFrame = "\""
            dittoFrameClimbPlacements.forEach { diffClimbPlacement ->
                if (diffClimbPlacement.roleId != null) {
                    // Addition/Modification - Placement and Role
                    frames[frameNumber].dittoFrame += "p${diffClimbPlacement.placementId}r${diffClimbPlacement.roleId}"
                } else {
                    // Removal - Placement only
                    frames[frameNumber].dittoFrame += "x${diffClimbPlacement.placementId}"
                }
            }
        }
    }
    // Step 4: Convert frames sequence to a string and return it. When inserting each frame into
    // the list, determine whether to use the independent or dittoFrame string based on their size
    // comparison.
    val fullFrames = mutableListOf<String>()
    // The first frame keeps a null dittoFrame, so it is always written in full. Later frames use
    // the ditto form only when it is strictly shorter. For example, "p1r2p3r4" followed by
    // "p1r2p3r5" gives "\"p3r5" (5 chars against 8). An empty frame stays empty, since the bare
    // ditto mark is not shorter.
    frames.forEach { frame ->
        if (frame.dittoFrame != null && frame.dittoFrame!!.length < frame.independentFrame.length) {
            fullFrames.add(frame.dittoFrame!!)
        } else {
            fullFrames.add(frame.independentFrame)
        }
    }
    // Frames are comma-separated, matching the split in parseFrames.
    return fullFrames.joinToString(",")
}

/**
 * Parse a string of frames into a list.
 */
fun parseFrames(climbUUID: String, frames: String): MutableList<Frame>? {
    // Returns null on any malformed frame; otherwise one frame per comma-separated part.
    val fullFrames = frames.split(",")
    var returnSequence = mutableListOf<Frame>()
    for (frame in fullFrames) {
        var start = 0
        val length = frame.length
        val newFrame = Frame()
        // A ditto frame starts from the previous frame's placements, renumbered to this frame's
        // index, then applies its own changes.
        if (frame.getOrNull(0) == '"') {
            if (returnSequence.size <= 0) {
                Log.d("<AuroraBoard>", "<parseFrames> The first frame cannot be a ditto frame.")
                return null
            }
            start = 1
            returnSequence[returnSequence.size-1].placementIndex.forEach { (placementId, placement) ->
                newFrame.placementIndex[placementId] = ClimbPlacement(
                    climbUUID,
                    placementId,
                    returnSequence.size,
                    placement.roleId
                )
            }
        }
        var i = start
        while (i < length) {
            if (frame[i] == 'x') {
                var rawPlacementId = ""
                // Digits are read ahead via i+1, so i ends on the last digit and the increment at
                // the loop end steps past it.
                while (i+1 < length && frame[i+1] in '0'..'9') {
                    rawPlacementId += frame[i+1]
                    i += 1
                }
                if (rawPlacementId.length < 1) {
                    Log.d("<AuroraBoard>", "<parseFrames> Removal placement ID value missing.")
                    return null
                }
                // toInt throws NumberFormatException for a digit run beyond Int range.
                val placementId = rawPlacementId.toInt()
                // Removing an ID absent from the frame changes nothing.
                newFrame.placementIndex.remove(placementId)
            } else if (frame[i] == 'p') {
                var rawPlacementId = ""
                // This loop moves i onto the digits, leaving i on the character after them, which
                // must be 'r'; the role digits are then read ahead from there.
                i += 1
                while (i < length && frame[i] in '0'..'9') {
                    rawPlacementId += frame[i]
                    i += 1
                }
                if (rawPlacementId.length < 1) {
                    Log.d("<AuroraBoard>", "<parseFrames> Addition placement ID value missing.")
                    return null
                }
                val placementId = rawPlacementId.toInt()
                if (i >= length || frame[i] != 'r') {
                    Log.d("<AuroraBoard>", "<parseFrames> Addition placement ID must be followed by role ID.")
                    return null
                }
                var rawRoleId = ""
                while (i+1 < length && frame[i+1] in '0'..'9') {
                    rawRoleId += frame[i+1]
                    i += 1
                }
                if (rawRoleId.length < 1) {
                    Log.d("<AuroraBoard>", "<parseFrames> Addition role ID value missing.")
                    return null
                }
                val roleId = rawRoleId.toInt()
                // returnSequence.size is the index of the frame being built. Adding an existing ID
                // replaces its role.
                newFrame.placementIndex[placementId] = ClimbPlacement(climbUUID, placementId, returnSequence.size, roleId)
            } else {
                Log.d("<AuroraBoard>", "<parseFrames> Unexpected character ${frame[i]}.")
                return null
            }
            i += 1
        }
        returnSequence.add(newFrame)
    }
    // Only placements are filled in the returned frames.
    val retSeq = mutableListOf<Frame>()
    returnSequence.forEach { returnedFrame ->
        val retFrame = Frame()
        retFrame.placements = returnedFrame.placementIndex.values.toMutableList()
        retSeq.add(retFrame)
    }
    return retSeq
}
