package com.selvario.hr

import api.ApiResult

/**
 * HR calendar calls: config, today, agenda and plan views.
 */
interface CalendarApi {
    /** Client calendar config. */
    suspend fun fetchCalConfig(): ApiResult<CalConfig>

    /** The server's idea of today. */
    suspend fun fetchCalToday(): ApiResult<CalToday>

    /**
     * Day schedule for the range [from]..[to]. Null bounds are left out of the request entirely.
     */
    suspend fun fetchAgenda(from: String? = null, to: String? = null): ApiResult<Agenda>

    /** A published plan + its full day grid ([PlanView]). */
    suspend fun fetchPlanView(planId: String): ApiResult<PlanView>
}
