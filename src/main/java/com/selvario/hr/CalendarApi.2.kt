package com.selvario.hr

import api.ApiResult

interface CalendarApi {
    suspend fun fetchCalConfig(): ApiResult<CalConfig>
    suspend fun fetchCalToday(): ApiResult<CalToday>
    /**
     * Null bounds are left out of the request entirely.
     */
    suspend fun fetchAgenda(from: String? = null, to: String? = null): ApiResult<Agenda>
    suspend fun fetchPlanView(planId: String): ApiResult<PlanView>
}
