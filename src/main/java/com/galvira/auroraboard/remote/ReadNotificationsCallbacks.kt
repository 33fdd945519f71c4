/*
 * Success receives the feed events and failure receives nothing else; both are passed the
 * NotificationsFilter, so the receiver can tell which read answered.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter

interface ReadNotificationsCallbacks {
    fun onReadNotificationsSuccess(feedEvents: List<FeedEvent>, parameters: NotificationsFilter)
    fun onReadNotificationsFailure(parameters: NotificationsFilter)
}
