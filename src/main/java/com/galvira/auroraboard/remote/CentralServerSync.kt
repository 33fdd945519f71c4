/*
 * Posts a prepared sync request to the server's sync endpoint and hands the raw reply text to the
 * injected factory, which builds the SyncResponseBody. The session is optional: its token is sent
 * when present, and omitted otherwise. Debug log lines mark the start and end of each call.
 */
package com.galvira.auroraboard.remote

import android.annotation.SuppressLint
import android.util.Log

import com.galvira.auroraboard.bizop.RemoteSync
import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.bizop.SyncResponseBody
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.net.APIServer

internal class CentralServerSync(
    private val apiServer: APIServer,
    private val syncResponseBodyFactory: SyncResponseBodyFactory) : RemoteSync {

    @SuppressLint("LogNotTimber")
    override fun execute(session: Session?, requestBody: SyncRequestBody): SyncResponseBody {
        Log.d("<AuroraBoard>", "<sync> BEGIN CentralServerSync")
        if (session != null) {
            // Only the presence of a token is logged, not its value.
            Log.d("<AuroraBoard>", "<sync> A token is present.")
        }
        Log.d("<AuroraBoard>", "<sync> The following is the JSON request body for sync.")
        Log.d("<AuroraBoard>", "<sync>$requestBody")

        // Only the body half of the pair is used here; interpreting the reply is left entirely to
        // syncResponseBodyFactory.
        val pair = apiServer.post("/v1/sync", session?.token, "application/json", requestBody.toString())
        val responseJSONString = pair.second

        val responseBody = syncResponseBodyFactory.execute(responseJSONString)

        Log.d("<AuroraBoard>", "<sync> END CentralServerSync")

        return responseBody
    }
}
