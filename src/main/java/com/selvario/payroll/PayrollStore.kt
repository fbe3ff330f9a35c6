/*
 * Keeps the signed-in user's pay data in state flows for screens to observe, loading it from the
 * api on the scope and mirroring the status and payslip list into a string cache through reader
 * and writer. Each public entry point first checks for a user change, which resets state and
 * restores that user's cached status and list. Loads then run only while the status says the
 * employee is active. Each load runs under a key so it is not started twice, drops replies that
 * arrive after the user changed, and turns failures into an error state that keeps earlier data
 * visible as stale.
 */
package com.selvario.payroll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import api.ApiResult
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * By default reader returns null and writer does nothing, so no cache is kept. The clock gives
 * epoch milliseconds for both refresh windows, and a null user id means nobody is signed in, which
 * every load checks.
 */
@OptIn(ExperimentalTime::class)
class PayrollStore(
    private val api: PayrollApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val reader: (String) -> String? = { null },
    private val writer: suspend (String, String) -> Unit = { _, _ -> },
    private val userIdProvider: () -> String? = { null },
) {
    // Unknown keys are ignored and bad values for fields that have defaults fall back to those
    // defaults, so more cached text still decodes. readCache returns null when decoding fails
    // anyway.
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = false
        isLenient = true
    }

    // Null means no status is known yet, and ready() then treats the user as not active.
    private val statusFlow = MutableStateFlow<PayStatus?>(null)
    val status: StateFlow<PayStatus?> = statusFlow

    private val payslipsFlow = MutableStateFlow(PayLoadState<List<PaySlipRow>>())
    val payslips: StateFlow<PayLoadState<List<PaySlipRow>>> = payslipsFlow

    // This only becomes true after a page reports fewer items than its total.
    private val canLoadMoreFlow = MutableStateFlow(false)
    val canLoadMore: StateFlow<Boolean> = canLoadMoreFlow

    private val slipFlow = MutableStateFlow(SlipState())
    val slip: StateFlow<SlipState> = slipFlow

    // The asked field holds the month exactly as passed (null for the current month), and replies
    // are applied only while it still matches.
    private val incentiveFlow = MutableStateFlow(MonthState<PayIncentive>())
    val incentives: StateFlow<MonthState<PayIncentive>> = incentiveFlow

    private val teachingFlow = MutableStateFlow(MonthState<PayTeaching>())
    val teachings: StateFlow<MonthState<PayTeaching>> = teachingFlow

    private val advancesFlow = MutableStateFlow(PayLoadState<PayAdvances>())
    val advances: StateFlow<PayLoadState<PayAdvances>> = advancesFlow

    companion object {
        private const val CK_STATUS = "status"
        private const val CK_MONTHS = "months"
        private const val PK_LINK = "link:"
        private const val PAY_MONTH_KEY_NOW = "now"
        /**
         * These are in milliseconds: 60 s or 10 min between status refreshes, depending on whether
         * the employee is active, and 5 min between throttled payslip loads.
         */
        private const val PAY_ACTIVE_USER_STALE_MS = 60_000L
        private const val PAY_INACTIVE_USER_STALE_MS = 600_000L
        private const val PAY_REFRESH_MS = 300_000L
    }

    // When ok is false, message is text to show the user, and status is copied from an api failure
    // when there is one.
    data class Outcome<T>(
        val ok: Boolean,
        val value: T? = null,
        val message: String = "",
        val status: Int? = null,
    )

    data class MonthState<T>(
        val asked: String? = null,
        val data: PayLoadState<T> = PayLoadState(),
    )

    data class SlipState(
        val id: String? = null,
        val data: PayLoadState<PaySlip> = PayLoadState(),
    )

    // The status is cached even when inactive, so reload later restores the inactive state. Going
    // inactive also wipes the in-memory pay data, the list and the cached list.
    private fun setStatus(next: PayStatus) {
        statusFlow.value = next
        writeCache(CK_STATUS, PayStatus.serializer(), next)
        if (!next.isEmployeeActive) {
            clearState()
            payslipsFlow.value = PayLoadState()
            clearCache(CK_MONTHS)
        }
    }

    // On success the page counter returns to 1. If the reply is dropped after a user change, the
    // flow is left as the new user's reload set it.
    fun loadPayslips() {
        if (!ready()) return
        val user = userIdProvider()
        launchOnce("payslips") {
            payslipsFlow.update { it.copy(loading = true) }
            // A page that comes back after the user changed is dropped: it is neither shown to nor
            // cached under the new user. The other loads below do the same.
            val result = api.getPaySlipPage(1).takeIf { userIdProvider() == user } ?: return@launchOnce
            if (result is ApiResult.Success) {
                val pay = result.value ?: return@launchOnce
                currentPayslipPage = 1
                // For example, 20 items against a total of 45 gives true.
                canLoadMoreFlow.value = pay.items.size < pay.total
                payslipsFlow.value = PayLoadState(value = pay.items)
                // Rows pass through listRow first, so the cached list holds zeroed net and paid
                // amounts.
                writeCache(CK_MONTHS, ListSerializer(PaySlipRow.serializer()), pay.items.map(::listRow))
            } else {
                payslipsFlow.update { withError(it, result) }
            }
        }
    }

    // A first page must have loaded (page 1 or more). On failure nothing changes and canLoadMore
    // stays true, so a later call retries the same page.
    fun loadMorePayslips() {
        if (!ready() || !canLoadMoreFlow.value || currentPayslipPage < 1) return
        val user = userIdProvider()

        launchOnce("payslips-more") {
            val nextPage = (currentPayslipPage + 1)
            val result = api.getPaySlipPage(nextPage).takeIf { userIdProvider() == user } ?: return@launchOnce
            if (result is ApiResult.Success) {
                val pay = result.value ?: return@launchOnce
                // Rows are merged by id, so a,b plus b,c gives a,b,c, and page overlap does not
                // duplicate rows.
                val merged = (payslipsFlow.value.value.orEmpty() + pay.items).distinctBy { it.id }
                currentPayslipPage = nextPage
                // An empty page ends paging even while the merged count is still below total.
                canLoadMoreFlow.value = pay.items.isNotEmpty() && merged.size < pay.total
                payslipsFlow.update { it.copy(value = merged) }
            }
        }
    }

    // If not ready, only the id is recorded with empty data, so the screen shows nothing for the
    // slip.
    fun loadSlip(id: String) {
        if (!ready()) {
            slipFlow.value = SlipState(id = id)
            return
        }
        // Switching to another slip shows its cached copy at once. Asking again for the same id
        // keeps what is already shown.
        if (slipFlow.value.id != id) {
            val cached = slipCache[id]
            slipFlow.value = SlipState(
                id = id,
                data = PayLoadState(value = cached),
            )
        }

        val user = userIdProvider()
        launchOnce("slip:$id") {
            slipFlow.update {
                if (it.id != id) it else it.copy(data = it.data.copy(loading = true, failed = false))
            }
            val result = api.getPaySlip(id).takeIf { userIdProvider() == user } ?: return@launchOnce
            if (result is ApiResult.Success) {
                // A fetched slip replaces its matching row in the list, but only when the list
                // came from the server and not from the cache.
                result.value?.let { slip ->
                    slipCache[id] = slip
                    payslipsFlow.update { state ->
                        if (state.kept) state else state.copy(value = state.value?.map { row ->
                            if (row.id == id) slip.toPaySlipRow() else row
                        })
                    }
                }
            }
            // The reply is applied only if the slip state still holds this id. A failure keeps any
            // earlier slip as stale.
            slipFlow.update {
                when {
                    it.id != id -> it
                    result is ApiResult.Success -> it.copy(data = PayLoadState(value = result.value))
                    else -> it.copy(data = withError(it.data, result))
                }
            }
        }
    }

    // A null month means the current one and is cached under "now".
    fun loadIncentive(month: String?) {
        if (!ready()) {
            incentiveFlow.value = MonthState(asked = month)
            return
        }
        val key = month ?: PAY_MONTH_KEY_NOW
        val existing = incentiveFlow.value
        // The state is reset only for a new month or when nothing is shown yet, so a repeat call
        // keeps the current value while loading.
        if (existing.asked != month || existing.data.value == null) {
            incentiveFlow.value = MonthState(month, PayLoadState(value = incentiveCache[key]))
        }

        val user = userIdProvider()
        launchOnce("incentive:$key") {
            incentiveFlow.update {
                if (it.asked != month) it else it.copy(data = it.data.copy(loading = true, failed = false))
            }
            val result = api.getIncentive(month).takeIf { userIdProvider() == user } ?: return@launchOnce
            if (result is ApiResult.Success) {
                result.value?.let { incentive ->
                    incentiveCache[key] = incentive
                    // The value is also stored under the reply's period key, so a later call whose
                    // month equals that key starts from it.
                    incentive.month?.periodKey?.takeIf { it.isNotBlank() }?.let { incentiveCache[it] = incentive }
                }
            }
            incentiveFlow.update {
                when {
                    it.asked != month -> it
                    result is ApiResult.Success -> it.copy(data = PayLoadState(value = result.value))
                    else -> it.copy(data = withError(it.data, result))
                }
            }
        }
    }

    // This works like loadIncentive, with its own flow and cache.
    fun loadTeaching(month: String?) {
        if (!ready()) {
            teachingFlow.value = MonthState(asked = month)
            return
        }
        val key = month ?: PAY_MONTH_KEY_NOW
        val existing = teachingFlow.value
        if (existing.asked != month || existing.data.value == null) {
            teachingFlow.value = MonthState(month, PayLoadState(value = teachingCache[key]))
        }

        val user = userIdProvider()
        launchOnce("teaching:$key") {
            teachingFlow.update {
                if (it.asked != month) it else it.copy(data = it.data.copy(loading = true, failed = false))
            }
            val result = api.getTeaching(month).takeIf { userIdProvider() == user } ?: return@launchOnce
            if (result is ApiResult.Success) {
                result.value?.let { teaching ->
                    teachingCache[key] = teaching
                    teaching.month?.periodKey?.takeIf { it.isNotBlank() }?.let { teachingCache[it] = teaching }
                }
            }
            teachingFlow.update {
                when {
                    it.asked != month -> it
                    result is ApiResult.Success -> it.copy(data = PayLoadState(value = result.value))
                    else -> it.copy(data = withError(it.data, result))
                }
            }
        }
    }

    // A success with no value shows an empty PayAdvances instead of a failure.
    fun loadAdvances() {
        if (!ready()) return
        val user = userIdProvider()
        launchOnce("advances") {
            advancesFlow.update { it.copy(loading = true) }
            val result = api.getAdvances().takeIf { userIdProvider() == user } ?: return@launchOnce
            if (result is ApiResult.Success) {
                advancesFlow.value = PayLoadState(value = result.value ?: PayAdvances())
            } else {
                advancesFlow.update { withError(it, result) }
            }
        }
    }

    // Instead of feeding a flow, this suspends until the reply comes and returns it as an Outcome.
    // A success with a blank url counts as a failure.
    suspend fun getPaySlipLink(id: String): Outcome<PayLink> {
        if (!ready()) {
            return Outcome(ok = false, message = "Your payslips are not open on this phone")
        }
        val key = "${PK_LINK}$id"
        // Shares runningKeys with launchOnce. The "link:" prefix keeps a link request for slip X
        // apart from a "slip:X" load, so only a second link request for the same id is refused.
        if (!runningKeys.add(key)) return Outcome(ok = false, message = "It is already being opened")

        return try {
            when (val result = api.getPayLink(id)) {
                is ApiResult.Success -> result.value?.takeIf { it.url.isNotBlank() }?.let { Outcome(ok = true, value = it) }
                    ?: Outcome(ok = false, message = "The PDF could not be opened")
                is ApiResult.Failure -> Outcome(ok = false, message = errorMessage(result), status = result.status)
                else -> Outcome(ok = false, message = "Something went wrong")
            }
        } finally {
            runningKeys.remove(key)
        }
    }

    // With force true the staleness window is skipped, but a request already running still blocks
    // a new one.
    fun refresh(force: Boolean = false) {
        reloadIfUserChanged()
        if (userIdProvider() == null || inFlight) return
        val status = statusFlow.value
        val mayWait = if (status?.isEmployeeActive == true) PAY_ACTIVE_USER_STALE_MS else PAY_INACTIVE_USER_STALE_MS
        // For example, an active user last refreshed at 1,000,000 and now at 1,030,000 gives a gap
        // of 30,000, which is below 60,000, so nothing happens.
        if (!force && lastRefreshAt != 0L && clock() - lastRefreshAt < mayWait) return
        inFlight = true
        val user = userIdProvider()
        scope.launch {
            try {
                // A status for a user who has since changed is dropped, like the loads' replies.
                when (val response = api.getStatus().takeIf { userIdProvider() == user } ?: return@launch) {
                    is ApiResult.Success -> {
                        val next = response.value ?: return@launch
                        // lastRefreshAt moves only on success or a 403/404 reply, so other
                        // failures allow an immediate retry.
                        lastRefreshAt = clock()
                        setStatus(next)
                    }
                    is ApiResult.Failure -> {
                        // A 403 or 404 is taken as not being an active employee, and setStatus
                        // then clears all pay data.
                        if (response.status == 403 || response.status == 404) {
                            lastRefreshAt = clock()
                            setStatus(PayStatus(false))
                        }
                    }
                    else -> Unit
                }
            } finally {
                // Reset in finally, so an exception cannot block every later refresh.
                // After a user change, reload has reset it and the new user's request owns it.
                if (userIdProvider() == user) inFlight = false
            }
        }
    }

    // The timestamp is set before loading, so a failed load also waits the full 5 minutes.
    // clearState resets it to 0.
    fun refreshThrottled() {
        if (!ready()) return
        if (lastPayslipsLoadAt != 0L && clock() - lastPayslipsLoadAt < PAY_REFRESH_MS) return
        lastPayslipsLoadAt = clock()
        loadPayslips()
    }

    // This returns true only when a user is signed in and the known status is active.
    private fun ready(): Boolean {
        reloadIfUserChanged()
        return userIdProvider() != null && statusFlow.value?.isEmployeeActive == true
    }

    private fun reloadIfUserChanged() {
        if (userId != userIdProvider()) {
            reload()
        }
    }

    // Restores the cached status and list for the current user and drops everything else.
    private fun reload() {
        userId = userIdProvider()
        lastRefreshAt = 0L
        // Nor blocked by a status request still running for the last user.
        inFlight = false
        // Clearing the keys lets the new user's loads start while the old ones finish. launchOnce
        // then leaves these keys alone.
        runningKeys.clear()
        clearState()
        val cached = readCache(CK_STATUS, PayStatus.serializer())
        statusFlow.value = cached
        // Rows are restored only under an active cached status, and otherwise the list is empty.
        val rows = if (cached?.isEmployeeActive == true) {
            readCache(CK_MONTHS, ListSerializer(PaySlipRow.serializer()))?.map(::listRow)
        } else {
            null
        }
        // Cached rows stay visible but are flagged as kept until a fresh page arrives.
        payslipsFlow.value = PayLoadState(value = rows, kept = true)
    }

    // With no user this returns null, so nothing is read or written. User u1 with base "status"
    // gives "pay:u1:status".
    private fun cacheKey(base: String): String? =
        userIdProvider()?.let { "pay:$it:$base" }

    // Runs the block unless one with the same key is still running.
    private fun launchOnce(key: String, block: suspend () -> Unit) {
        if (!runningKeys.add(key)) return
        val user = userIdProvider()
        scope.launch {
            try {
                block()
            } finally {
                // After a user change, reload has cleared the keys and the new user may hold this one.
                if (userIdProvider() == user) runningKeys.remove(key)
            }
        }
    }

    // A failure with a blank message, or any result that is not a failure, gets the generic text.
    private fun errorMessage(result: ApiResult<*>): String =
        (result as? ApiResult.Failure)?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong"

    // With no data yet, this sets failed. With earlier data, it keeps the data and sets stale.
    // The error message is set in both cases.
    private fun <T> withError(state: PayLoadState<T>, result: ApiResult<*>): PayLoadState<T> =
        state.copy(
            loading = false,
            failed = state.value == null,
            stale = state.value != null,
            message = errorMessage(result),
        )

    // Row amounts are zeroed here and never kept in the list cache.
    private fun listRow(row: PaySlipRow): PaySlipRow = row.copy(netPaisa = 0L, paidPaisa = 0L)

    // Reader exceptions, blank text (which clearCache writes) and decode errors all produce null.
    private fun <T> readCache(base: String, serializer: KSerializer<T>): T? {
        val key = cacheKey(base) ?: return null
        val raw = runCatching { reader(key) }.getOrNull().orEmpty().ifBlank { return null }
        return runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
    }

    // The key is built at call time for the current user. The write runs on the scope without
    // being awaited, and its errors are dropped.
    private fun <T> writeCache(base: String, serializer: KSerializer<T>, value: T) {
        val key = cacheKey(base) ?: return
        scope.launch { runCatching { writer(key, json.encodeToString(serializer, value)) } }
    }

    // An empty string stands for a removed entry, and readCache reads it as absent.
    private fun clearCache(base: String) {
        val key = cacheKey(base) ?: return
        scope.launch { runCatching { writer(key, "") } }
    }

    // Status and the payslip list are not touched here, so callers set those themselves.
    private fun clearState() {
        slipCache.clear()
        incentiveCache.clear()
        teachingCache.clear()
        currentPayslipPage = 0
        lastPayslipsLoadAt = 0L
        canLoadMoreFlow.value = false
        slipFlow.value = SlipState()
        incentiveFlow.value = MonthState()
        teachingFlow.value = MonthState()
        advancesFlow.value = PayLoadState()
    }

    // Zero means no status refresh has counted yet, so the next refresh goes ahead.
    private var lastRefreshAt = 0L
    private var inFlight = false
    // This is the user id seen at the last reload, which reloadIfUserChanged compares against.
    private var userId: String? = null
    // Zero means no first page is loaded, which blocks loadMorePayslips.
    private var currentPayslipPage: Int = 0
    private var lastPayslipsLoadAt = 0L
    // Concurrent: loads finish and clear on the scope's threads while screens start loads.
    private val runningKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // These are keyed by slip id or month key and emptied whenever state is cleared.
    private val slipCache = ConcurrentHashMap<String, PaySlip>()
    private val incentiveCache = ConcurrentHashMap<String, PayIncentive>()
    private val teachingCache = ConcurrentHashMap<String, PayTeaching>()

    // This block must stay below the property declarations, because reload() uses runningKeys and the
    // caches, and Kotlin initializes members in declaration order.
    init {
        // The cached status and list are shown from construction, before any api call.
        reload()
    }
}
