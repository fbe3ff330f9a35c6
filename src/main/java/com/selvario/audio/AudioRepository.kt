/*
 * Suspending data access for the audio screens, where each call wraps its response type in an
 * ApiResult.
 */
package com.selvario.audio

import api.ApiResult

interface AudioRepository {
    suspend fun getConfig(): ApiResult<AudioConfig>
    suspend fun getHome(): ApiResult<AudioHome>
    /**
     * Takes kind, sort, query and page, while getPageByIndex takes only kind and page.
     */
    suspend fun getPage(kind: String, sort: String, query: String, page: Int): ApiResult<AudioPage>
    suspend fun getFound(query: String): ApiResult<AudioFound>
    suspend fun getPageByIndex(kind: String, page: Int): ApiResult<AudioPage>
    suspend fun getBookView(bookId: String, itemId: String?): ApiResult<AudioBookView>
    suspend fun getItemView(itemId: String): ApiResult<AudioItemView>
    suspend fun getPlay(trackId: String, itemId: String?): ApiResult<AudioPlay>
    /**
     * Sends a list of progress items in a single call.
     */
    suspend fun saveProgress(items: List<AudioProgressItem>): ApiResult<AudioSaved>
    suspend fun setFavorite(trackId: String, on: Boolean): ApiResult<AudioFav>
}
