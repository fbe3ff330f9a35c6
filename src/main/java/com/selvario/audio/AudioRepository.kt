package com.selvario.audio

import api.ApiResult

interface AudioRepository {
    suspend fun getConfig(): ApiResult<AudioConfig>
    suspend fun getHome(): ApiResult<AudioHome>
    suspend fun getPage(courseId: String, sectionId: String, more: String, offset: Int): ApiResult<AudioPage>
    suspend fun getFound(courseId: String): ApiResult<AudioFound>
    suspend fun getPageByIndex(sectionId: String, index: Int): ApiResult<AudioPage>
    suspend fun getBookView(screenId: String, bookId: String): ApiResult<AudioBookView>
    suspend fun getItemView(itemId: String): ApiResult<AudioItemView>
    suspend fun getPlay(trackId: String, courseId: String): ApiResult<AudioPlay>
    /**
     * Progress is sent as a list, so several items can be saved in one call.
     */
    suspend fun saveProgress(items: List<AudioProgressItem>): ApiResult<AudioSaved>
    /**
     * The wanted state is passed explicitly rather than toggled.
     */
    suspend fun setFavorite(trackId: String, favorite: Boolean): ApiResult<AudioFav>
}
