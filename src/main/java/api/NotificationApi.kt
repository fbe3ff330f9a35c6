/*
 * Fetches the user's notifications a page at a time, plus their unread count; both requests go
 * through ErrorMapper.apiCall and return the data field of a DataEnvelope body.
 */
package api

import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable
import search2.DataEnvelope
import search2.apiCall

/**
 * Only id is required when decoding; missing text fields become empty and isRead false.
 */
@Serializable
data class NotificationItem(
    val id: String,
    val title: String = "",
    val message: String = "",
    val createdAt: String? = null,
    val isRead: Boolean = false,
)

/** One page of the user's notifications, newest first; [nextCursor] is null on the last page. */
@Serializable
data class NotificationPage(val items: List<NotificationItem> = emptyList(), val nextCursor: String? = null)

/**
 * Count defaults to zero when the body omits it.
 */
@Serializable
data class UnreadCount(val count: Int = 0)

/** The signed-in user's notifications (`v1/app/notifications`). */
class NotificationApi(private val client: HttpClient, private val errorMapper: ErrorMapper) {
    suspend fun getNotifications(cursor: String?, limit: Int): ApiResult<NotificationPage?> =
        errorMapper.apiCall({
            client.get("v1/app/notifications") {
                // A null cursor adds no cursor parameter, so the request carries the limit alone.
                if (cursor != null) parameter("cursor", cursor)
                parameter("limit", limit)
            }
        }) { it.body<DataEnvelope<NotificationPage>>().data }

    suspend fun getUnreadCount(): ApiResult<UnreadCount?> =
        errorMapper.apiCall({ client.get("v1/app/notifications/unread-count") }) { it.body<DataEnvelope<UnreadCount>>().data }
}
