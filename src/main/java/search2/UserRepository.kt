/*
 * Three calls go through apiCall on the IO dispatcher. The profile and deletion replies decode
 * whole into their wrapper types, while logout ignores any 2xx body and succeeds with Unit.
 * Non-2xx statuses become a Failure with the server's code, message and status.
 */
package search2

import api.ApiResult
import com.selvario.models.AccountDeletionResponseWrapper
import com.selvario.models.StudentProfileResponseWrapper
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The signed-in user's profile, sign-out and account deletion. */
class UserRepository(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    suspend fun getStudentProfile(): ApiResult<StudentProfileResponseWrapper?> =
        errorMapper.apiCall({ client.get("v1/app/user/profile") }) { it.body<StudentProfileResponseWrapper>() }

    suspend fun logout(): ApiResult<Unit> =
        errorMapper.apiCall({ client.post("v1/app/user/logout") }) { }

    suspend fun requestAccountDeletion(password: String, reason: String?): ApiResult<AccountDeletionResponseWrapper?> =
        errorMapper.apiCall({
            client.post("v1/app/user/account-deletion") {
                contentType(ContentType.Application.Json)
                // A null reason is written as JSON null rather than left out, because put with a
                // null String stores JsonNull.
                setBody(buildJsonObject { put("password", password); put("reason", reason) })
            }
        }) { it.body<AccountDeletionResponseWrapper>() }
}
