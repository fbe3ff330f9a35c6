package com.selvario.payroll

import api.ApiResult

/** The teacher payroll read API. */
interface PayrollApi {
    suspend fun getStatus(): ApiResult<PayStatus>
    suspend fun getPaySlipPage(page: Int): ApiResult<PaySlipPage>
    /**
     * Link is a separate call, keyed by the same slipId as the slip; incentive and teaching take a
     * period, null for the current month.
     */
    suspend fun getPaySlip(slipId: String): ApiResult<PaySlip>
    suspend fun getPayLink(slipId: String): ApiResult<PayLink>
    suspend fun getIncentive(period: String?): ApiResult<PayIncentive>
    suspend fun getTeaching(period: String?): ApiResult<PayTeaching>
    suspend fun getAdvances(): ApiResult<PayAdvances>
}
