package api

import com.selvario.models.HomeContent
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.Serializable
import search2.apiCall

/** The home feed's `{success, data, code, message}` answer, kept whole. */
@Serializable
data class HomeResponse(val success: Boolean = false, val data: HomePayload? = null)

/** The home feed: its content sections in order. */
@Serializable
data class HomePayload(val contents: List<HomeContent>? = null)

/** The student's home feed (`v1/app/home`). */
class HomeApi(private val client: HttpClient, private val errorMapper: ErrorMapper) {
    suspend fun getHome(): ApiResult<HomeResponse?> =
        errorMapper.apiCall({ client.get("v1/app/home") }) { it.body<HomeResponse>() }
}
