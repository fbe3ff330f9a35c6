package com.selvario.staff

import api.ApiResult

/** Admin checking */
suspend fun loadChecking(vm: StaffViewModel): ApiResult<StaffChecking> {
    val r = vm.repository
    // Unlike the home loaders, this request passes no year or refresh flag.
    return r.fetchChecking()
}
