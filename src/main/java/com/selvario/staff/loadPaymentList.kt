package com.selvario.staff

import api.ApiResult

// ----------------- Payments -----------------
suspend fun loadPaymentList(vm: StaffViewModel): ApiResult<List<StaffPayment>> {
    val r = vm.repository
    // Payments are requested without a year filter or a refresh option.
    return r.fetchPayments()
}
