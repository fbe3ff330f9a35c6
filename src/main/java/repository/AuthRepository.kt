/*
 * Posts the one-time-code request through the shared apiCall helper on the IO dispatcher. The
 * empty decode block discards any 2xx body, so success carries Unit, while other statuses and
 * exceptions become Failure.
 */
package repository

import api.ApiResult
import com.selvario.models.OtpRequest
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import search2.apiCall

/** Sign-up and password requests: a one-time code to a phone or email. */
class AuthRepository(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    suspend fun requestOtp(request: OtpRequest): ApiResult<Unit> =
        errorMapper.apiCall({
            client.post("v1/app/auth/otp") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }) { }
}
