package com.selvario.payroll

import api.ApiResult

/** The teacher payroll read API. */
interface PayrollApi {
    suspend fun getStatus(): ApiResult<PayStatus>
    suspend fun getPaySlipPage(page: Int): ApiResult<PaySlipPage>
    /**
     * Link, incentive and teaching are each a separate call, keyed by the same slipId as the slip.
     */
    suspend fun getPaySlip(slipId: String): ApiResult<PaySlip>
    suspend fun getPayLink(slipId: String): ApiResult<PayLink>
    suspend fun getIncentive(slipId: String): ApiResult<PayIncentive>
    suspend fun getTeaching(slipId: String): ApiResult<PayTeaching>
    suspend fun getAdvances(): ApiResult<PayAdvances>
}
