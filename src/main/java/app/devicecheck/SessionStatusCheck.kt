package app.devicecheck

import api.ApiResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import repository.SessionStatus

@Serializable
data class StatusResponse(val success: Boolean = false, val data: SessionStatus? = null, val message: String? = null)

/** The status request the startup gate runs with a saved token: whose token it is. */
class SessionStatusCheck(private val client: HttpClient) {
    suspend fun runStatusCheck(): ApiResult<StatusResponse> = try {
        val response = client.get("v1/student/session") {
            // Longer than the startup gate's own 180 s rule, so that rule decides, not the client.
            timeout { requestTimeoutMillis = 240_000; socketTimeoutMillis = 240_000 }
        }
        if (response.status.isSuccess()) ApiResult.Success(response.body<StatusResponse>())
        else ApiResult.Failure("status", response.status.description, response.status.value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.Failure("network", e.message ?: "No connection")
    }
}
