/*
 * Keeps a per-user list of walls, most recent first, as a JSON array string. Caching a wall puts
 * it at the front and then appends the older stored walls whose UUIDs are not yet present, up to a
 * cap. Reading rebuilds Wall objects from the array.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.jsonDataFromWall
import com.galvira.auroraboard.model.wallFromJSONData

import org.json.JSONArray
import org.json.JSONObject

private fun computeKey(userId: Int) : String {
	return "recent_walls_for_user_id_$userId"
}

/**
 * An absent key yields an empty array, so both callers treat "nothing cached" as zero walls.
 */
private fun sharedPreferencesReadData(sharedPreferences: SharedPreferences, key: String): JSONArray {
	val string = sharedPreferences.getString(key, null)
	if (string != null) {
		return JSONArray(string)
	}
	return JSONArray()
}

fun sharedPreferencesReadRecentlyUsedWalls(sharedPreferences: SharedPreferences, userId: Int): List<Wall>? {
	Log.d("<AuroraBoard>", "<sharedPreferencesReadRecentlyUsedWalls> BEGIN")
	val data = sharedPreferencesReadData(sharedPreferences, computeKey(userId = userId))
	val walls = mutableListOf<Wall>()
	repeat(data.length()) { index ->
		val wallData = data.getJSONObject(index)
		// Elements that wallFromJSONData cannot turn into a Wall are skipped, so the result can be
		// shorter than the stored array.
		val wall = wallFromJSONData(wallData)
		if (wall != null) {
			walls.add(wall)
		}
	}
	Log.d("<AuroraBoard>", "<sharedPreferencesReadRecentlyUsedWalls> END walls.count = ${walls.count()}")
	return walls
}

fun sharedPreferencesCacheRecentlyUsedWall(sharedPreferences: SharedPreferences, wall: Wall, userId: Int) {
	Log.d("<AuroraBoard>", "<sharedPreferencesCacheRecentlyUsedWall> BEGIN")
	val key = computeKey(userId)
	// The set starts with the new wall's UUID, so the older copy of that wall is dropped and the
	// wall moves to the front.
	val wallUUIDs = mutableSetOf<String>()
	val data = JSONArray()
	data.put(jsonDataFromWall(wall))
	wallUUIDs.add(wall.uuid)

	val oldData = sharedPreferencesReadData(sharedPreferences, key)
	for (index in 0 until oldData.length()) {
		val oldWallData = oldData.getJSONObject(index)
		// Stored entries without a "uuid" field are dropped during the merge.
		if (oldWallData.has("uuid")) {
			val uuid = oldWallData.getString("uuid")
			if (!wallUUIDs.contains(uuid)) {
				data.put(oldWallData)
				wallUUIDs.add(uuid)
			}
		}
		// The check runs after each append, so the list stops at 100 entries: the new wall plus at
		// most 99 older ones.
		if (data.length() > 99) {
			break
		}
	}
	Log.d("<AuroraBoard>", "<sharedPreferencesCacheRecentlyUsedWall> Will cache ${data.length()} walls.")
	val newData = data.toString()
	with(sharedPreferences.edit()) {
		putString(key, newData)
		commit()
	}
	Log.d("<AuroraBoard>", "<sharedPreferencesCacheRecentlyUsedWall> END")
}
