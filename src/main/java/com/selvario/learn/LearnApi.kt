/*
 * Declares the learning feature's suspending calls, each wrapping its payload in ApiResult;
 * makeTest and startAttempt both return LearnMade, so callers get the same result shape from
 * either.
 */
package com.selvario.learn

import api.ApiResult

interface LearnApi {
    suspend fun getHome(): ApiResult<LearnHome>

    suspend fun getChapters(courseIds: List<String>): ApiResult<LearnChapters>

    suspend fun makeTest(body: LearnMakeBody): ApiResult<LearnMade>

    suspend fun getHistory(before: String?): ApiResult<LearnHistory>

    suspend fun startAttempt(testId: String): ApiResult<LearnMade>

    suspend fun getDaily(): ApiResult<LearnDaily>

    suspend fun submitAnswer(
        questionId: String,
        selected: List<String>,
        typed: String,
        timeSec: Int
    ): ApiResult<LearnAnswerResult>

    suspend fun getTodayTest(): ApiResult<LearnTodayTest>

    /**
     * courseId is nullable, so progress can be requested without naming a course.
     */
    suspend fun getProgress(courseId: String?): ApiResult<LearnProgress>
}
