/*
 * Three GET calls that go through apiCall and read only the data field of the server's envelope,
 * so each success holds that field's value, which is null when the reply leaves it out. Course and
 * package details share one response type, and the chapter items path nests the chapter under its
 * course id.
 */
package search2

import api.ApiResult
import com.selvario.models.ChapterItemsResponse
import com.selvario.models.CourseDetailResponse
import errors.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/** Course and package detail pages and a chapter's items. */
class CourseRepository(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper,
) {
    suspend fun fetchCourseDetails(id: String): ApiResult<CourseDetailResponse?> =
        errorMapper.apiCall({ client.get("v1/app/courses/$id/details") }) { it.body<DataEnvelope<CourseDetailResponse>>().data }

    suspend fun fetchPackageDetails(id: String): ApiResult<CourseDetailResponse?> =
        errorMapper.apiCall({ client.get("v1/app/packages/$id/details") }) { it.body<DataEnvelope<CourseDetailResponse>>().data }

    suspend fun fetchChapterItems(courseId: String, chapterId: String): ApiResult<ChapterItemsResponse?> =
        errorMapper.apiCall({ client.get("v1/app/courses/$courseId/chapters/$chapterId/items") }) {
            it.body<DataEnvelope<ChapterItemsResponse>>().data
        }
}
