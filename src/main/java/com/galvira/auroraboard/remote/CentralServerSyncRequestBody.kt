/*
 * Builds the JSON text of a sync request when toString is called. The result has a "client" object
 * of fixed capability flags. It has a "GET" object whose query lists the tables to download and
 * the sync cursors. It has a "PUT" object carrying walls and wall expungements to upload. A
 * session adds the user id and user-specific tables, null lists count as empty, and empty arrays
 * or objects are left out.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.jsonDataFromWall

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the inputs only; the JSON is rebuilt from scratch on every toString call.
 */
internal class CentralServerSyncRequestBody(
    private val sharedSyncs: List<SharedSync>,
    private val session: Session?,
    private val walls: List<Wall>?,
    private val wallExpungements: List<WallExpungement>?,
    private val userSyncs: List<UserSync>?): SyncRequestBody {
    /**
     * Each cursor becomes {"table_name", "last_synchronized_at"}; sharedSyncs is non-null, so no
     * null check is needed here.
     */
    private fun sharedSyncsToJSONArray(): JSONArray {
        val sharedSyncsJSONArray = JSONArray()

        for (sharedSync in sharedSyncs) {
            val sharedSyncJSONData = JSONObject()
            sharedSyncJSONData.put("table_name", sharedSync.tableName)
            sharedSyncJSONData.put("last_synchronized_at", sharedSync.lastSynchronizedAt)
            sharedSyncsJSONArray.put(sharedSyncJSONData)
        }

        return sharedSyncsJSONArray
    }

    /**
     * A null or empty walls list gives an empty array; the per-wall fields come from
     * jsonDataFromWall.
     */
    private fun wallsToJSONArray(): JSONArray {
        val wallsJSONArray = JSONArray()

        walls?.forEach { wall ->
            wallsJSONArray.put(jsonDataFromWall(wall))
        }

        return wallsJSONArray
    }

    /**
     * Only the wall UUID is sent for each expungement.
     */
    private fun wallExpungementsToJSONArray(): JSONArray {
        val wallExpungementsJSONArray = JSONArray()

        wallExpungements?.forEach { wallExpungement ->
            val wallExpungementJSONData = JSONObject()
            wallExpungementJSONData.put("wall_uuid", wallExpungement.wallUUID)
            wallExpungementsJSONArray.put(wallExpungementJSONData)
        }

        return wallExpungementsJSONArray
    }

    /**
     * Each entry carries its own user_id alongside the table name and cursor.
     */
    private fun userSyncsToJSONArray(): JSONArray {
        val userSyncsJSONArray = JSONArray()

        userSyncs?.forEach { userSync ->
            val userSyncJSONData = JSONObject()
            userSyncJSONData.put("user_id", userSync.userId)
            userSyncJSONData.put("table_name", userSync.tableName)
            userSyncJSONData.put("last_synchronized_at", userSync.lastSynchronizedAt)
            userSyncsJSONArray.put(userSyncJSONData)
        }

        return userSyncsJSONArray
    }

    /**
     * The sync call sends the return value of this method as the HTTP body, so changing it changes
     * the wire format.
     */
    override fun toString(): String {
        val requestJSONData = JSONObject()

        run {
            val clientJSONData = JSONObject()
            // The same flag values are sent on every request, whatever the inputs.
            clientJSONData.put("enforces_product_passwords", 1)
            clientJSONData.put("enforces_layout_passwords", 1)
            clientJSONData.put("manages_power_responsibly", 1)
            clientJSONData.put("ufd", 1)

            requestJSONData.put("client", clientJSONData)
        }

        run {
            val getRequestJSONData = JSONObject()

            run {
                val queryJSONData = JSONObject()
                // These query flags are also fixed and do not depend on the session or the
                // cursors.
                queryJSONData.put("include_multiframe_climbs", 1)
                queryJSONData.put("include_all_beta_links", 1)
                queryJSONData.put("include_null_climb_stats", 1)

                // Mutable so the session block below can append to it; 17 shared tables are always
                // requested.
                val tableNames = arrayListOf(
                    "products",
                    "product_sizes",
                    "holes",
                    "leds",
                    "products_angles",
                    "layouts",
                    "product_sizes_layouts_sets",
                    "placements",
                    "holds",
                    "shapes",
                    "sets",
                    "placement_roles",
                    "climbs",
                    "climb_stats",
                    "beta_links",
                    "attempts",
                    "kits")

                // User-specific tables are only requested for a signed-in session.
                session?.let {
                    // Signed in, the list grows from 17 to 25 names; signed out, neither user_id
                    // nor these tables are sent.
                    queryJSONData.put("user_id", it.userId)
                    tableNames.add("users")
                    tableNames.add("walls")
                    tableNames.add("wall_expungements")
                    tableNames.add("draft_climbs")
                    tableNames.add("ascents")
                    tableNames.add("bids")
                    tableNames.add("tags")
                    tableNames.add("circuits")
                }

                // The list always starts with 17 names, so "tables" is present in every request.
                if (tableNames.size > 0) {
                    queryJSONData.put("tables", JSONArray(tableNames))
                }

                run {
                    val syncsJSONData = JSONObject()
                    val sharedSyncsJSONArray = sharedSyncsToJSONArray()

                    // An empty cursor list is omitted rather than sent as [], e.g. a first sync
                    // with no sharedSyncs has no "shared_syncs" key.
                    if (sharedSyncsJSONArray.length() > 0) {
                        syncsJSONData.put("shared_syncs", sharedSyncsJSONArray)
                    }

                    val userSyncsJSONArray = userSyncsToJSONArray()

                    if (userSyncsJSONArray.length() > 0) {
                        syncsJSONData.put("user_syncs", userSyncsJSONArray)
                    }

                    // "syncs" appears only when at least one of the two cursor arrays is
                    // non-empty.
                    if (syncsJSONData.length() > 0) {
                        queryJSONData.put("syncs", syncsJSONData)
                    }
                }

                // The fixed flags make the query non-empty, so "query" and therefore "GET" are
                // always included.
                if (queryJSONData.length() > 0) {
                    getRequestJSONData.put("query", queryJSONData)
                }
            }

            if (getRequestJSONData.length() > 0) {
                requestJSONData.put("GET", getRequestJSONData)
            }
        }

        run {
            val putRequestJSONData = JSONObject()
            // Tracks whether either upload array was added, so that "PUT" is left out when there
            // is nothing to upload.
            var putRequestHasData = false

            val wallsJSONArray = wallsToJSONArray()

            if (wallsJSONArray.length() > 0) {
                putRequestJSONData.put("walls", wallsJSONArray)
                putRequestHasData = true
            }

            val wallExpungementsJSONArray = wallExpungementsToJSONArray()

            if (wallExpungementsJSONArray.length() > 0) {
                putRequestJSONData.put("wall_expungements", wallExpungementsJSONArray)
                putRequestHasData = true
            }

            // For example, a signed-out request with null walls and expungements has no "PUT" key
            // at all.
            if (putRequestHasData) {
                requestJSONData.put("PUT", putRequestJSONData)
            }
        }

        val requestJSONString = requestJSONData.toString()

        return requestJSONString
    }
}
