@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.staff

import api.ApiResult
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Owns every fetched staff state (the staffer profile, both homes, the earnings sales list, calendar,
 * checking, payments) as StateFlows, and caches the profile and homes to app storage so the first
 * paint needs no spinner. The repository is its only data source.
 *
 * The storage layer is constructor-injected (read/write function pair namespaced by the user key) so
 * the cache + the per-user isolation are testable off-device.
 */
class StaffViewModel(
    private val repository: StaffApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val tzOffsetProvider: () -> Int = { 0 },
    private val storageReader: (String) -> String? = { null },
    private val storageWriter: suspend (String, String) -> Unit = { _, _ -> },
    private val userKeyProvider: () -> String? = { null },
    // The signed-in user's role; only instructors and admins load the staffer profile.
    private val roleProvider: () -> String? = { null },
) {
    // ignoreUnknownKeys lets cached or fetched JSON with extra fields still decode. explicitNulls
    // = false omits nulls when encoding and reads absent fields as null. coerceInputValues falls
    // back to defaults for invalid values.
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    // The key seen at construction is the baseline that onUserChanged compares against.
    private var userKey: String? = userKeyProvider()

    /** Live UI state the screens observe. */
    data class Loadable<T>(
        val value: T? = null,
        val loading: Boolean = false,
        val failed: Boolean = false,
        /** A refresh failed but a previous value survived. */
        val stale: Boolean = false,
        val message: String? = null,
    )

    // The cached profile is read at construction so the first frame has data.
    private val meState = MutableStateFlow(readStored("staff_me_v1", StaffMe.serializer()))
    val meFlow: StateFlow<StaffMe?> = meState.asStateFlow()

    private val staffHomeState = MutableStateFlow(Loadable<StaffHome>(value = readStored("staff_home_v1", StaffHome.serializer())))
    val staffHomeFlow: StateFlow<Loadable<StaffHome>> = staffHomeState.asStateFlow()

    private val adminHomeState = MutableStateFlow(Loadable<AdminHome>(value = readStored("staff_admin_home_v1", AdminHome.serializer())))
    val adminHomeFlow: StateFlow<Loadable<AdminHome>> = adminHomeState.asStateFlow()

    /** Local per-user preference that hides staff money amounts. */
    private val hideAmountsState = MutableStateFlow(runCatching { storageReader(scopedKey("staff_hide_amounts_v1")) }.getOrNull() == "1")
    val hideAmountsFlow: StateFlow<Boolean> = hideAmountsState.asStateFlow()

    // ─── the sales-ledger (Earnings) pagination state ─────────────────────────────────────────────
    /** The selected date range and its earnings rollup. */
    data class EarningsState(
        val from: String? = null,
        val to: String? = null,
        val data: Loadable<StaffEarnings> = Loadable(),
    )
    /** The sales ledger — accumulated page by page, deduplicated by sale id. */
    data class SalesState(
        val items: List<StaffSale> = emptyList(),
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val hasMore: Boolean = false,
        val failed: Boolean = false,
        val refundsOnly: Boolean = false,
        /** True once any ledger page has landed. */
        val loaded: Boolean = false,
    )

    private val earningsState = MutableStateFlow(EarningsState())
    val earningsFlow: StateFlow<EarningsState> = earningsState.asStateFlow()

    private val salesState = MutableStateFlow(SalesState())
    val salesFlow: StateFlow<SalesState> = salesState.asStateFlow()

    private val calendarState = MutableStateFlow(Loadable<StaffCalendar>())
    val calendarFlow: StateFlow<Loadable<StaffCalendar>> = calendarState.asStateFlow()

    private val checkingState = MutableStateFlow(Loadable<StaffChecking>())
    val checkingFlow: StateFlow<Loadable<StaffChecking>> = checkingState.asStateFlow()

    private val paymentsState = MutableStateFlow(Loadable<List<StaffPayment>>())
    val paymentsFlow: StateFlow<Loadable<List<StaffPayment>>> = paymentsState.asStateFlow()

    /** Pending count exposed to the UI; starts at zero. */
    private val pendingCountState = MutableStateFlow(0)
    val pendingCountFlow: StateFlow<Int> = pendingCountState.asStateFlow()

    private var meJob: Job? = null
    private var staffHomeJob: Job? = null
    private var adminHomeJob: Job? = null
    private var salesJob: Job? = null
    private var calendarJob: Job? = null
    private var checkingJob: Job? = null
    private var paymentsJob: Job? = null
    /** The last-seen page's continuation cursor — the ledger's Load-more anchor. */
    private var salesCursor: String? = null
    /** Bumped per fetch; a stale in-flight response is dropped. */
    private var requestToken = 0
    /** Guards against a second enrolment while one is in flight. */
    private var enrolling = false
    private var lastRefreshMillis = 0L

    /** Scope every persisted key per signed-in user so one user's login never reads another's data. */
    // userKey (the user onUserChanged last saw), not the provider: a response that lands after a
    // switch is stored under the user it was fetched for.
    private fun scopedKey(key: String) = "$key:${userKey ?: ""}"

    // A storage error, a blank entry or a decode failure all yield null, so a corrupt cache
    // behaves as no cache.
    private fun <T> readStored(key: String, serializer: KSerializer<T>): T? {
        val raw = runCatching { storageReader(scopedKey(key)) }.getOrNull()
        if (raw.isNullOrBlank()) return null
        return runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
    }

    // Fire-and-forget: a write failure is swallowed and the in-memory state stays as set.
    private fun <T> writeStored(key: String, serializer: KSerializer<T>, value: T) {
        val target = scopedKey(key)
        scope.launch {
            runCatching { storageWriter(target, json.encodeToString(serializer, value)) }
        }
    }

    /**
     * Per-user isolation: if the signed-in user changed, drop every in-memory staff value and re-read
     * the (per-user-scoped) cache before anything renders, so one user's login never shows another
     * user's money.
     */
    private fun onUserChanged() {
        val key = userKeyProvider()
        // An unchanged key returns at once, so every refresh can call this cheaply.
        if (key == userKey) return
        userKey = key
        // clearSession runs before the re-read so no field keeps the previous user's value, and
        // its token bump drops their in-flight sales responses.
        clearSession()
        meState.value = readStored("staff_me_v1", StaffMe.serializer())
        staffHomeState.value = Loadable(value = readStored("staff_home_v1", StaffHome.serializer()))
        adminHomeState.value = Loadable(value = readStored("staff_admin_home_v1", AdminHome.serializer()))
        hideAmountsState.value = runCatching { storageReader(scopedKey("staff_hide_amounts_v1")) }.getOrNull() == "1"
    }

    /** True for instructors and admins. */
    val isStaffRole: Boolean
        get() = roleProvider()?.lowercase().let { it == "instructor" || it == "admin" }

    /** Whether the viewer is an active staffer; gates the data fetches. */
    private val hasActiveStaff: Boolean get() = meState.value?.on == true

    /**
     * Load the staffer profile — only for instructors and admins. A 403/404 stores `on = false`; any
     * other failure keeps the previous value, and a success re-persists the cache. Skipped within five
     * minutes of the last load unless [force] is set.
     */
    fun refreshMe(force: Boolean = false) {
        onUserChanged()
        // A non-staff role drops the profile, so hasActiveStaff is false and no staff data loads.
        if (!isStaffRole) { if (meState.value != null) meState.value = null; return }
        if (meJob?.isActive == true) return
        // 5 * 60_000 = 300,000 ms, which is five minutes. The throttle applies only once a profile
        // exists, so the first load always fetches.
        if (!force && meState.value != null && clock() - lastRefreshMillis < 5 * 60_000) return
        meJob = scope.launch {
            when (val r = repository.fetchMe()) {
                is ApiResult.Success -> {
                    // A success with no value leaves both the profile and the timestamp unchanged,
                    // so the next call fetches again.
                    val value = r.value ?: return@launch
                    lastRefreshMillis = clock()
                    meState.value = value
                    writeStored("staff_me_v1", StaffMe.serializer(), value)
                }
                is ApiResult.Failure -> {
                    // A definitive reject (403/404) demotes immediately; any other failure keeps the
                    // previous value.
                    if (r.status == 403 || r.status == 404) {
                        // The timestamp is stamped so the demotion is also held for five minutes
                        // before the next fetch.
                        lastRefreshMillis = clock()
                        // on = false makes hasActiveStaff false, which gates every staff fetch
                        // below.
                        meState.value = StaffMe(on = false)
                        writeStored("staff_me_v1", StaffMe.serializer(), StaffMe(on = false))
                    }
                }
            }
        }
    }

    private suspend fun <T> loadInto(
        state: MutableStateFlow<Loadable<T>>,
        cacheKey: String?,
        serializer: KSerializer<T>?,
        fetch: suspend () -> ApiResult<T>,
    ) {
        // loading is set on top of the current value, so a cached value stays visible during the
        // fetch.
        state.update { it.copy(loading = true) }
        when (val r = fetch()) {
            is ApiResult.Success -> if (r.value != null) {
                // A fresh Loadable clears failed, stale and message from earlier attempts.
                state.value = Loadable(value = r.value)
                if (cacheKey != null && serializer != null) writeStored(cacheKey, serializer, r.value)
            } else {
                // A success without a value: mark failed only when no earlier value survives.
                state.update { cur -> cur.copy(loading = false, failed = cur.value == null) }
            }
            is ApiResult.Failure -> {
                // The previous value is kept. failed is set only when there is nothing to show;
                // otherwise the state is marked stale.
                state.update { cur ->
                    cur.copy(
                        loading = false,
                        failed = cur.value == null,
                        stale = cur.value != null,
                        message = r.message,
                    )
                }
            }
        }
    }

    // Each home skips while a load is already in flight and is gated to an active staffer.
    fun refreshStaffHome(force: Boolean = false) {
        onUserChanged()
        if (!hasActiveStaff) return
        if (staffHomeJob?.isActive == true) return
        staffHomeJob = scope.launch { loadInto(staffHomeState, "staff_home_v1", StaffHome.serializer()) { repository.fetchHome(tzOffsetProvider(), force) } }
    }

    fun refreshAdminHome(force: Boolean = false) {
        onUserChanged()
        if (!hasActiveStaff) return
        // The admin home needs the adminHome permission on top of an active profile.
        if (meState.value?.can?.adminHome != true) return
        if (adminHomeJob?.isActive == true) return
        adminHomeJob = scope.launch { loadInto(adminHomeState, "staff_admin_home_v1", AdminHome.serializer()) { repository.fetchAdminHome(tzOffsetProvider(), force) } }
    }

    fun toggleHideAmounts() {
        // The UI flips immediately. If the write fails, the stored value wins on the next re-read.
        val next = !hideAmountsState.value
        hideAmountsState.value = next
        scope.launch { runCatching { storageWriter(scopedKey("staff_hide_amounts_v1"), if (next) "1" else "0") } }
    }

    /**
     * Start a fresh sales query. Resets the accumulated ledger and loads the earnings rollup + the
     * first page concurrently, both guarded by the request token so a superseded response is dropped.
     */
    fun fetchSales(from: String?, to: String?, refundsOnly: Boolean = salesState.value.refundsOnly) {
        onUserChanged()
        if (!hasActiveStaff) return
        // Bumping the token before either launch makes every earlier earnings or page response
        // compare unequal and get dropped.
        requestToken += 1
        val token = requestToken
        salesJob?.cancel()
        salesCursor = null
        // from and to are stored here before the page launch below, because applySalesPage reads
        // the range from earningsState rather than taking it as arguments. The earlier value is
        // kept while loading.
        earningsState.update { EarningsState(from, to, it.data.copy(loading = true)) }
        // applySalesPage reads refundsOnly from salesState, so the new filter must be in place
        // before the page job starts.
        salesState.value = SalesState(loading = true, refundsOnly = refundsOnly)
        scope.launch {
            val r = repository.fetchEarnings(from, to, tzOffsetProvider())
            if (token != requestToken) return@launch
            earningsState.update { cur ->
                when (r) {
                    is ApiResult.Success -> cur.copy(data = Loadable(value = r.value))
                    is ApiResult.Failure -> cur.copy(data = cur.data.copy(loading = false, failed = true, message = r.message))
                }
            }
        }
        // Only the page job is held in salesJob. The earnings launch above is never cancelled and
        // is discarded only by the token check.
        salesJob = scope.launch { applySalesPage(token, reset = true) }
    }

    /** Toggle the "Refunds only" filter — re-fetches the first page with the same dates. */
    fun setRefundsOnly(value: Boolean) {
        if (value != salesState.value.refundsOnly) {
            fetchSales(earningsState.value.from, earningsState.value.to, refundsOnly = value)
        }
    }

    /**
     * Append the next page. Only once a page has landed and more remain, and not while loading;
     * anchored on the last-seen page's cursor.
     */
    fun loadMoreSales() {
        val st = salesState.value
        // Load-more needs a landed first page, so a failed or pending first load never pages.
        if (st.loading || st.loadingMore || !st.hasMore || !st.loaded) return
        if (salesJob?.isActive == true) return // a newer load is still in flight
        salesState.update { it.copy(loadingMore = true) }
        // This reuses the current token without bumping it, so a fetchSales started meanwhile
        // supersedes this page and it is dropped.
        val token = requestToken
        salesJob = scope.launch { applySalesPage(token, reset = false) }
    }

    private suspend fun applySalesPage(token: Int, reset: Boolean) {
        val cur = earningsState.value
        // A reset always starts from the first page.
        val cursor = if (reset) null else salesCursor
        val r = repository.sales(cur.from, cur.to, tzOffsetProvider(), salesState.value.refundsOnly, cursor = cursor)
        if (token != requestToken) return
        when (r) {
            is ApiResult.Success -> {
                // A success without a value counts as an empty last page: next is null, so hasMore
                // becomes false.
                val sales = r.value ?: StaffSales()
                salesCursor = sales.next
                salesState.update { st ->
                    val items = if (reset) {
                        sales.items
                    } else {
                        // Appended pages keep only unseen ids. For example, with {a, b} held and a
                        // page of [b, c], only c is appended. A reset page replaces the list
                        // without this filter.
                        val existing = st.items.map { it.id }.toSet()
                        st.items + sales.items.filter { it.id !in existing } // dedupe by sale id
                    }
                    st.copy(
                        items = items,
                        loading = false,
                        loadingMore = false,
                        hasMore = sales.next != null,
                        failed = false,
                        loaded = true,
                    )
                }
            }
            is ApiResult.Failure ->
                salesState.update { it.copy(loading = false, loadingMore = false, failed = !it.loaded) }
        }
    }

    /** Load one calendar month into [calendarState]. */
    fun loadCalendar(month: String) {
        onUserChanged()
        if (!hasActiveStaff) return
        // An earlier month still loading is cancelled, so its answer cannot replace this month.
        calendarJob?.cancel()
        calendarJob = scope.launch { loadInto(calendarState, null, null) { repository.fetchCalendar(month) } }
    }

    fun loadChecking() {
        onUserChanged()
        if (!hasActiveStaff) return
        checkingJob = scope.launch { loadInto(checkingState, null, null) { repository.fetchChecking() } }
    }

    fun loadPayments() {
        onUserChanged()
        if (!hasActiveStaff) return
        // Fetch only when the viewer may see or review payments.
        val can = meState.value?.can ?: return
        // Fetching needs either the see or the review permission. A missing can block skips the
        // fetch.
        if (!(can.seePayments || can.reviewPayments)) return
        paymentsJob = scope.launch { loadInto(paymentsState, null, null) { repository.payments() } }
    }

    /** Cancel in-flight fetches and reset every state to its blank (loading-ready, not failed) value. */
    fun clearSession() {
        meJob?.cancel(); staffHomeJob?.cancel(); adminHomeJob?.cancel(); salesJob?.cancel()
        calendarJob?.cancel(); checkingJob?.cancel(); paymentsJob?.cancel()
        // In-flight earnings responses aren't in any job, so the token bump is what drops them.
        requestToken += 1
        salesCursor = null
        // Zeroing this means the next refreshMe is not throttled by the previous user's load.
        lastRefreshMillis = 0L
        enrolling = false
        meState.value = null
        staffHomeState.value = Loadable()
        adminHomeState.value = Loadable()
        earningsState.value = EarningsState()
        salesState.value = SalesState()
        calendarState.value = Loadable()
        checkingState.value = Loadable()
        paymentsState.value = Loadable()
    }

    // ─── One-shot calls (returned straight to the caller — not cached) ───────────────────────────
    fun getTzOffset(): Int = tzOffsetProvider()
    suspend fun getSale(id: String): ApiResult<StaffSale?> = repository.fetchSale(id)
    suspend fun getPayouts(cursor: String? = null): ApiResult<StaffPayouts?> = repository.fetchPayouts(cursor)
    suspend fun getClasses(courseId: String): ApiResult<StaffClasses?> = repository.fetchClasses(courseId, tzOffsetProvider())
    suspend fun getStart(classId: String): ApiResult<StaffStart?> = repository.fetchStart(classId)
    suspend fun getCourses(): ApiResult<StaffCourses?> = repository.fetchCourses()
    suspend fun getQueue(testId: String): ApiResult<List<StaffQueueRow>?> = repository.queue(testId)
    suspend fun getPaper(paperId: String): ApiResult<StaffPaper?> = repository.fetchPaper(paperId)
    suspend fun getStudents(query: String): ApiResult<StaffStudents?> = repository.fetchStudents(query)
    suspend fun getProducts(kind: String, query: String?): ApiResult<StaffProducts?> = repository.fetchProducts(kind, query)
    suspend fun getPayment(id: String): ApiResult<StaffPayment?> = repository.fetchPayment(id)
    suspend fun uploadProof(saleId: String, bytes: ByteArray): ApiResult<StaffProofUrl?> = repository.attachProof(saleId, bytes)
    suspend fun enroll(request: EnrollRequest): ApiResult<EnrollAnswer> {
        // A second call returns a busy Failure instead of waiting.
        if (enrolling) return ApiResult.Failure("busy", "Still sending. Please wait.")
        enrolling = true
        try {
            val r = repository.enroll(request)
            // refreshAdminHome returns early if a load is already in flight, so this forced
            // refresh may be skipped.
            if (r is ApiResult.Success) refreshAdminHome(force = true)
            return r
        } finally {
            // finally clears the flag on success, failure or an exception.
            enrolling = false
        }
    }

    /** Approve a payment; on success drop it from the payments list. */
    suspend fun approve(id: String, body: StaffApproveBody): ApiResult<Unit> {
        val r = repository.approve(id, body)
        if (r is ApiResult.Success) removePaymentsFor(id)
        return r
    }

    /** Reject a payment (removed from the list on success). */
    suspend fun reject(id: String, reason: String): ApiResult<Unit> {
        val r = repository.reject(id, reason)
        if (r is ApiResult.Success) removePaymentsFor(id)
        return r
    }

    private fun removePaymentsFor(id: String) {
        // A null list stays null; only matching ids are removed.
        paymentsState.update { cur -> cur.copy(value = cur.value?.filterNot { it.id == id }) }
        // The admin home is refetched so its figures reflect the approval or rejection.
        refreshAdminHome(force = true)
    }
}
