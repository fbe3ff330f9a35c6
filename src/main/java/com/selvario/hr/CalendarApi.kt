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

    /** Day schedule for the range [from]..[to]. */
    suspend fun fetchAgenda(from: String, to: String): ApiResult<Agenda>

    /** A published plan + its full day grid ([PlanView]). */
    suspend fun fetchPlanView(id: String): ApiResult<PlanView>
}
