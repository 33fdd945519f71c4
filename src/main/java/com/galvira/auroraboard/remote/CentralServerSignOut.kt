/*
 * Ends a session by sending a DELETE for its token, authorized with that same token.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.net.APIServer

fun centralServerSignOut(apiServer: APIServer, session: Session) {
    apiServer.delete("/v1/logins/${session.token}", session.token)
}
