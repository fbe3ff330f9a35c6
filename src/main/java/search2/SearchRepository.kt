/*
 * Wraps five GET search endpoints in suspend functions that move onto the IO dispatcher, build a
 * request from query parameters, and return an ApiResult. A non-2xx status becomes a Failure with
 * the mapped code, the message and the HTTP status. A 2xx body is decoded as a SearchEnvelope, and
 * its data field is returned, so data may be null. Any exception thrown while sending or decoding
 * becomes a Failure without a status. addFilters is shared by the suggestion and page calls, so
 * both drop empty filters the same way.
 */
package search2

import com.selvario.models.SearchCalendar
import com.selvario.models.SearchDay
import com.selvario.models.SearchEnvelope
import com.selvario.models.SearchPage
import com.selvario.models.SearchRecent
import com.selvario.models.SearchSuggestions
import dispatch.AppDispatchers
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import api.ApiResult

/**
 * Keeps no mutable state of its own; every call goes through the injected client and errorMapper.
 */
class SearchRepository(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    suspend fun fetchSuggestions(
        query: String,
        types: String?,
        courseId: String?,
        purchasedOnly: Boolean,
    ): ApiResult<SearchSuggestions?> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get {
                url("v1/app/search/suggest")
                parameter("q", query)
                // With types blank, courseId null and purchasedOnly false, addFilters adds
                // nothing, so the request carries only q.
                addFilters(types, courseId, purchasedOnly)
            }
            if (!response.status.isSuccess()) {
                // Non-2xx responses carry an error payload in the body
                val error = errorMapper.fromBody(response.bodyAsText())
                // The status code is passed as well, so callers can tell HTTP failures apart from
                // the transport failures caught below.
                ApiResult.Failure(error.code, error.message, response.status.value)
            } else {
                // The envelope's data field is nullable, so a successful response can still yield
                // Success(null).
                ApiResult.Success(response.body<SearchEnvelope<SearchSuggestions>>().data)
            }
        } catch (exception: Exception) {
            // This catches errors from the request and also from body decoding on the success
            // path, so malformed JSON in a 2xx response still ends up as a Failure.
            val error = errorMapper.fromException(exception)
            // No status is passed here, because an exception may occur before any response exists.
            ApiResult.Failure(error.code, error.message)
        }
    }

    suspend fun fetchSearchPage(
        query: String,
        types: String?,
        courseId: String?,
        purchasedOnly: Boolean,
        sort: String,
        from: String?,
        page: Int,
    ): ApiResult<SearchPage?> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get {
                url("v1/app/search")
                parameter("q", query)
                addFilters(types, courseId, purchasedOnly)
                parameter("sort", sort)
                // from is sent only when present, while sort and page are always sent, including
                // page 0.
                if (from != null) parameter("from", from)
                parameter("page", page)
            }
            if (!response.status.isSuccess()) {
                val error = errorMapper.fromBody(response.bodyAsText())
                ApiResult.Failure(error.code, error.message, response.status.value)
            } else {
                ApiResult.Success(response.body<SearchEnvelope<SearchPage>>().data)
            }
        } catch (exception: Exception) {
            val error = errorMapper.fromException(exception)
            ApiResult.Failure(error.code, error.message)
        }
    }

    suspend fun fetchRecent(days: Int): ApiResult<SearchRecent?> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get {
                url("v1/app/search/recent")
                // days is sent unchanged; no range check happens here.
                parameter("days", days)
            }
            if (!response.status.isSuccess()) {
                val error = errorMapper.fromBody(response.bodyAsText())
                ApiResult.Failure(error.code, error.message, response.status.value)
            } else {
                ApiResult.Success(response.body<SearchEnvelope<SearchRecent>>().data)
            }
        } catch (exception: Exception) {
            val error = errorMapper.fromException(exception)
            ApiResult.Failure(error.code, error.message)
        }
    }

    suspend fun fetchCalendar(
        month: String,
        courseId: String?,
        purchasedOnly: Boolean,
        tzOffsetMinutes: Int,
    ): ApiResult<SearchCalendar?> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get {
                url("v1/app/search/calendar")
                parameter("month", month)
                // The filters here are written inline, so they follow different rules from
                // addFilters.
                if (courseId != null) parameter("courseId", courseId)
                // purchasedOnly is sent even when false, as purchasedOnly=false, whereas
                // addFilters would leave it out.
                parameter("purchasedOnly", purchasedOnly)
                // The offset is always sent, including 0.
                parameter("tzOffsetMinutes", tzOffsetMinutes)
            }
            if (!response.status.isSuccess()) {
                val error = errorMapper.fromBody(response.bodyAsText())
                ApiResult.Failure(error.code, error.message, response.status.value)
            } else {
                ApiResult.Success(response.body<SearchEnvelope<SearchCalendar>>().data)
            }
        } catch (exception: Exception) {
            val error = errorMapper.fromException(exception)
            ApiResult.Failure(error.code, error.message)
        }
    }

    suspend fun fetchDay(
        date: String,
        courseId: String?,
        purchasedOnly: Boolean,
        types: String?,
        page: Int,
        tzOffsetMinutes: Int,
    ): ApiResult<SearchDay?> = withContext(AppDispatchers.io()) {
        try {
            val response = client.get {
                url("v1/app/search/day")
                parameter("date", date)
                if (courseId != null) parameter("courseId", courseId)
                parameter("purchasedOnly", purchasedOnly)
                // types follows the same blank check as addFilters, but purchasedOnly is still
                // always sent.
                if (!types.isNullOrBlank()) parameter("types", types)
                parameter("page", page)
                parameter("tzOffsetMinutes", tzOffsetMinutes)
            }
            if (!response.status.isSuccess()) {
                val error = errorMapper.fromBody(response.bodyAsText())
                ApiResult.Failure(error.code, error.message, response.status.value)
            } else {
                ApiResult.Success(response.body<SearchEnvelope<SearchDay>>().data)
            }
        } catch (exception: Exception) {
            val error = errorMapper.fromException(exception)
            ApiResult.Failure(error.code, error.message)
        }
    }

    /**
     * Extension on the request builder, so it can add parameters inside the client.get block that
     * the caller is building.
     */
    private fun HttpRequestBuilder.addFilters(
        types: String?,
        courseId: String?,
        purchasedOnly: Boolean,
    ) {
        // isNullOrBlank skips both null and whitespace-only values, such as "  ", so no empty
        // types parameter is sent.
        if (!types.isNullOrBlank()) {
            parameter("types", types)
        }
        if (courseId != null) {
            parameter("courseId", courseId)
        }
        // Only true is added; false leaves the parameter absent.
        if (purchasedOnly) {
            parameter("purchasedOnly", true)
        }
    }
}
