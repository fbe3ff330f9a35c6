package com.selvario.attendance

import api.ApiResult

// The attendance endpoints the screens call.
interface AttendanceApi {
    suspend fun fetchAttendanceStatus(): ApiResult<AttStatus>
    suspend fun fetchMyClasses(from: String?, to: String?): ApiResult<MyClasses>
    suspend fun submitClassCode(code: String): ApiResult<CodeAnswer>
    suspend fun fetchClassList(day: String?): ApiResult<ClassList>
    suspend fun fetchClassSession(sessionId: String): ApiResult<ClassSession>
    /**
     * page is an Int here, unlike the String tokens elsewhere.
     */
    suspend fun fetchRollPage(sessionId: String, page: Int): ApiResult<RollPage>
    /**
     * asOf may be left out and then goes as null.
     */
    suspend fun markAttendance(sessionId: String, marks: List<MarkInput>, asOf: String? = null): ApiResult<MarkAnswer>
    suspend fun refreshClass(sessionId: String): ApiResult<RefreshAnswer>
    suspend fun closeClassSession(sessionId: String): ApiResult<ClassSession>
    suspend fun fetchBatchList(kind: String?, query: String?): ApiResult<BatchList>
    suspend fun createClass(spec: NewClass): ApiResult<ClassSession>
    suspend fun fetchMyAttendance(): ApiResult<AttMe>
    suspend fun fetchAttendanceMonth(month: String?): ApiResult<AttMonth>
    /**
     * scope and status have the same shape and defaults here as in fetchLeavePage: "mine" and no status.
     */
    suspend fun fetchAttRequests(scope: String = "mine", status: String? = null): ApiResult<AttRequestPage>
    suspend fun submitCorrection(body: CorrectionInput): ApiResult<AttRequest>
    /**
     * This call and decideLeaveRequest take the same arguments: an id, approve true or false, and a
     * comment.
     */
    suspend fun decideAttRequest(id: String, approve: Boolean, comment: String?): ApiResult<AttRequest>
    suspend fun cancelAttRequest(id: String): ApiResult<AttRequest>
    suspend fun fetchLeaveTypes(): ApiResult<LeaveTypes>
    suspend fun fetchLeaveBalances(): ApiResult<LeaveBalances>
    suspend fun fetchLeavePage(scope: String = "mine", status: String? = null): ApiResult<LeavePage>
    suspend fun submitLeaveRequest(body: LeaveInput): ApiResult<LeaveRequest>
    suspend fun decideLeaveRequest(id: String, approve: Boolean, comment: String?): ApiResult<LeaveRequest>
    suspend fun cancelLeaveRequest(id: String): ApiResult<LeaveRequest>
}
