/*
 * Keeps the attendance screens' state for the current login as nine read-only StateFlow slices,
 * each seeded from a per-login JSON cache and then refreshed through the repository. A login
 * switch is detected on entry to refreshStatus and to each gated method through isAllowed; it
 * re-seeds every slice and clears the in-flight keys and throttle times. Every load and action is
 * refused until a status with `on` set and the needed capability is known. So refreshStatus, or a
 * cached status, must come first. Loads mark their slice as loading, are deduplicated by key
 * through runOnce or fetchOnce, and write successes back to the slice and the cache. A mutex keeps
 * marking, resetting, closing and roll reloads from interleaving.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.attendance

import api.ApiResult
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Attendance state and loading logic for the signed-in login.
 *
 * Views observe the [StateFlow] slices and call the methods below. Every slice is
 * seeded from the per-login cache and then refreshed through [repository].
 */
class AttendanceViewModel(
    private val repository: AttendanceApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob().plus(Dispatchers.Default)),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val cacheReader: (String) -> String? = { null },
    private val cacheWriter: (suspend (String, String) -> Unit) = { _, _ -> },
    private val userKeyProvider: () -> String? = { null },
) {
    // Used only for the cache. Unknown keys are skipped, and coerced input turns bad or null
    // values into declared defaults, so old or partial entries still decode. Defaults are left
    // out, which keeps entries short.
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = false
        isLenient = true
    }

     // ── Exposed State ─────────────────────────────────────────────────────────

    data class Load<T>(
        val value: T? = null,
        val loading: Boolean = false,
        val failed: Boolean = false,
        /** Older data is still shown while a refresh failed. */
        val stale: Boolean = false,
        val message: String? = null,
    )

    // A null month is the default selection; its cache entry is the one restoreFromCache seeds
    // from.
    data class MineState(val month: String? = null, val data: Load<MyClasses> = Load())

    // A null day means today, the only day whose list is cached.
    data class ClassesState(val day: String? = null, val data: Load<ClassList> = Load())

    /** [busy] is set while the class is being closed. */
    data class ClassState(
        val id: String? = null,
        val session: ClassSession? = null,
        val roll: List<RollRow> = emptyList(),
        val loading: Boolean = false,
        val message: String? = null,
        val busy: Boolean = false,
        /** Written from [clock] when the session is opened. */
        val doorAtMs: Long = 0L,
    )

    // `loaded` becomes true after one successful fetch. After that, a failed refresh keeps the
    // lists and does not set `failed`. Team data is never cached, so it starts empty for each
    // login.
    data class TeamState(
        val leaves: List<LeaveRequest> = emptyList(),
        val requests: List<AttRequest> = emptyList(),
        val loading: Boolean = false,
        val failed: Boolean = false,
        val loaded: Boolean = false,
    ) { val totalCount: Int get() = leaves.size + requests.size }

    // A null month means the current month, the only month whose data is cached.
    data class MonthState(val month: String? = null, val data: Load<AttMonth> = Load())

    // On a failed refresh, `failed` versus `stale` is chosen by whether balances are present, not
    // by the other lists.
    data class LeaveState(
        val balances: LeaveBalances? = null,
        val types: List<LeaveType> = emptyList(),
        val requests: List<LeaveRequest> = emptyList(),
        val loading: Boolean = false,
        val failed: Boolean = false,
        val stale: Boolean = false,
        private val loaded: Boolean = false,
    )

    // A failed refresh sets `failed` only while `items` is empty; otherwise the old list stays
    // visible without a flag.
    data class RequestsState(
        val items: List<AttRequest> = emptyList(),
        val loading: Boolean = false,
        val failed: Boolean = false,
        val loaded: Boolean = false,
    )

    companion object

    // Null until a status is read from the cache or the server; while null, isAllowed refuses
    // every gated call.
    private val statusFlow = MutableStateFlow<AttStatus?>(null)
    private val mineFlow = MutableStateFlow(MineState())
    private val classesFlow = MutableStateFlow(ClassesState())
    private val classFlow = MutableStateFlow(ClassState())
    private val meFlow = MutableStateFlow(Load<AttMe>())
    private val monthFlow = MutableStateFlow(MonthState())
    private val leaveFlow = MutableStateFlow(LeaveState())
    private val requestFlow = MutableStateFlow(RequestsState())
    private val teamFlow = MutableStateFlow(TeamState())

    // The public properties are read-only views; only this class assigns the mutable flows behind
    // them.
    val statusState: StateFlow<AttStatus?> = statusFlow
    val mineState: StateFlow<MineState> = mineFlow
    val classesState: StateFlow<ClassesState> = classesFlow
    val classState: StateFlow<ClassState> = classFlow
    val meState: StateFlow<Load<AttMe>> = meFlow
    val monthState: StateFlow<MonthState> = monthFlow
    val leaveState: StateFlow<LeaveState> = leaveFlow
    val requestState: StateFlow<RequestsState> = requestFlow
    val teamState: StateFlow<TeamState> = teamFlow

    /** When the status was last learned from the server; 0 means never. */
    private var syncedAtMs = 0L

    /** Last refresh time per slice, used by [recentlyLoaded]. */
    private val lastAttempt = mutableMapOf<String, Long>()

    // Set while a status fetch is running, so a second refreshStatus returns at once; it is reset
    // in a finally block.
    private var syncing = false

    /** The login whose cache the slices were last seeded from. */
    private var lastUserKey: String? = null

    // Held around mark writes, the reset, the close call and roll reloads. A roll reload therefore
    // never runs while a mark is being saved.
    private val mutex = Mutex()

    /** Keys of the loads and actions that are still running. */
    private val inFlight = mutableSetOf<String>()

    // Seeds every slice before any caller can observe the flows.
    init {
        // lastUserKey is also recorded here, so the first clearOnUserChange does nothing unless
        // the login changed since construction.
        restoreFromCache()
    }

    // ── Cache plumbing ────────────────────────────────────────────────────────

    /** Cache entries are kept per login; no login means no cache. */
    private fun cacheKey(key: String): String? =
        userKeyProvider()?.let { "att:$it:$key" }

    // A null month maps to one fixed key, so restoreFromCache and loadMine(null) read the same
    // entry.
    private fun mineCacheKey(month: String?): String = "mine:${month ?: "30"}"

    /** Unreadable or corrupt entries read as missing. */
    private fun <T> read(key: String, serializer: KSerializer<T>): T? = cacheKey(key)
        ?.let { runCatching { cacheReader(it) }.getOrNull() }
        ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    /** Writes run on [scope]; a failed write is ignored. */
    private fun <T> write(key: String, serializer: KSerializer<T>, value: T) {
        // Without a login there is no key, and nothing is written.
        val target = cacheKey(key) ?: return
        // The caller does not wait. runCatching swallows exceptions from encoding or from
        // cacheWriter, so a bad write leaves state untouched.
        scope.launch {
            runCatching { cacheWriter(target, json.encodeToString(serializer, value)) }
        }
    }

    /** Every cached screen for the current login, re-read from scratch. */
    private fun restoreFromCache() {
        // The new login key is recorded first, so clearOnUserChange stops re-seeding once this
        // finishes.
        lastUserKey = userKeyProvider()
        // Zero makes the next refreshStatus fetch at once instead of trusting another login's sync
        // time.
        syncedAtMs = 0L
        // Clearing both maps lets the new login load at once. It is not blocked by the previous
        // login's running keys or three-minute throttle.
        inFlight.clear()
        lastAttempt.clear()
        // A cached status is enough for isAllowed, so gated loads can start before the server has
        // answered.
        statusFlow.value = read("status", AttStatus.serializer())
        // Each slice is read with its default key: the default month, today's classes and the
        // current month.
        mineFlow.value = MineState(data = Load(read(mineCacheKey(null), MyClasses.serializer())))
        classesFlow.value = ClassesState(data = Load(read("classes", ClassList.serializer())))
        // The open class and the team lists are not restored; they start empty for every login.
        classFlow.value = ClassState()
        meFlow.value = Load(read("me", AttMe.serializer()))
        monthFlow.value = MonthState(data = Load(read("month", AttMonth.serializer())))
        leaveFlow.value = LeaveState(
            balances = read("balances", LeaveBalances.serializer()),
            types = read("types", ListSerializer(LeaveType.serializer())).orEmpty(),
            requests = read("leaves", ListSerializer(LeaveRequest.serializer())).orEmpty(),
        )
        requestFlow.value = RequestsState(items = read("requests", ListSerializer(AttRequest.serializer())).orEmpty())
        teamFlow.value = TeamState()
    }

    /** Re-seeds every slice when the login changed since the last seed. */
    private fun clearOnUserChange() {
        // Example: seeded for login A, the provider now returns B. The first gated call re-reads
        // every slice from B's cache before using any state.
        if (lastUserKey != userKeyProvider()) restoreFromCache()
    }

    // Every gated call also checks for a login switch here. It requires a known status, a login,
    // the surface switched on, and the given capability.
    private fun isAllowed(capability: (AttCan) -> Boolean): Boolean {
        clearOnUserChange()
        val status = statusFlow.value ?: return false
        // The login is checked again because a cached status may exist from before the login went
        // away.
        return userKeyProvider() != null && status.on && capability(status.can)
    }

    /** True when the slice must be skipped; otherwise its attempt is now recorded. */
    private fun recentlyLoaded(key: String): Boolean {
        // Only refreshAll uses this throttle; direct loadX calls always run.
        val last = lastAttempt[key]
        // The window is 180_000 ms. Example: an attempt recorded at t = 0 makes a call at t =
        // 100_000 skip. A call at t = 200_000 records a new attempt and loads.
        if (last != null && clock() - last < 180_000L) return true
        // The attempt is recorded before the load runs, so a failed load also waits out the
        // window.
        lastAttempt[key] = clock()
        return false
    }

    /** Starts [block] unless the same key is already running. */
    private fun runOnce(key: String, block: suspend () -> Unit) {
        // Set.add returns false when the key is present, so a duplicate call is dropped without
        // notice.
        if (!inFlight.add(key)) return
        scope.launch {
            try {
                block()
            } finally {
                // The finally block frees the key even when the block throws or the scope is
                // cancelled, so a later call can run.
                inFlight.remove(key)
            }
        }
    }

    /** Runs [block] unless the same key is already running, in which case [busy] is returned. */
    private suspend fun <T> fetchOnce(key: String, busy: T, block: suspend () -> T): T {
        // Runs in the caller's coroutine and shares inFlight with runOnce. Keys of the two helpers
        // must not overlap: "leave" and "leave:$id" are distinct.
        if (!inFlight.add(key)) return busy
        try {
            return block()
        } finally {
            inFlight.remove(key)
        }
    }

    // Non-failure results and failures with a null or blank message both get the generic text.
    private fun failureMessage(result: ApiResult<*>): String =
        (result as? ApiResult.Failure)?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong"

    // Only refreshStatus does not go through isAllowed, since it is what supplies the status.
    fun refreshStatus(force: Boolean = false) {
        clearOnUserChange()
        // No login, or a fetch already running, means no new fetch.
        if (userKeyProvider() == null || syncing) return
        val status = statusFlow.value
        // A switched-on surface is re-checked every minute, otherwise every ten minutes.
        val limit = if (status?.on == true) 60_000L else 600_000L
        // Example: on, synced at 1_000_000, now 1_030_000. That is 30_000 ms, under 60_000, so the
        // call is skipped unless forced. A zero syncedAtMs always fetches.
        if (!force && syncedAtMs != 0L && clock() - syncedAtMs < limit) return
        // The flag is set before launching, so a call made before the coroutine starts already
        // sees it.
        syncing = true
        scope.launch {
            try {
                // A success with a null body changes nothing and leaves syncedAtMs as it was, so
                // the next call fetches again.
                when (val result = repository.fetchAttendanceStatus()) {
                    is ApiResult.Success -> result.value?.let { status ->
                        syncedAtMs = clock()
                        // The cache write below means a restart or later login switch starts from
                        // the latest status.
                        statusFlow.value = status
                        write("status", AttStatus.serializer(), status)
                    }
                    // Only a refusal of this surface turns it off; other failures keep the last status.
                    is ApiResult.Failure -> {
                        val code = result.status
                        // The switched-off status is also cached, so the surface stays off after a
                        // restart until the server answers otherwise. Other failure codes leave
                        // syncedAtMs unchanged, so the next call retries.
                        if (code == 403 || code == 404) {
                            syncedAtMs = clock()
                            statusFlow.value = AttStatus(on = false)
                            write("status", AttStatus.serializer(), AttStatus(on = false))
                        }
                    }
                    else -> Unit
                }
            } finally {
                syncing = false
            }
        }
    }

    fun refreshAll() {
        // Each slice is gated by its own capability and throttled separately. loadMine(null)
        // always returns the student slice to the default month.
        if (isAllowed { it.student } && !recentlyLoaded("mine")) loadMine(null)
        if (isAllowed { it.staff } && !recentlyLoaded("me")) loadMe()
        if (isAllowed { it.team } && !recentlyLoaded("team")) loadTeam()
    }

    // The default argument re-fetches whatever month is already selected.
    fun loadMine(month: String? = mineFlow.value.month) {
        if (!isAllowed { it.student }) return
        // On a month switch, or when nothing is shown, that month's cache entry is shown first.
        // Otherwise current data stays visible during the refresh.
        if (mineFlow.value.month != month || mineFlow.value.data.value == null) {
            mineFlow.value = MineState(month, Load(read(mineCacheKey(month), MyClasses.serializer())))
        }
        // Earlier failure flags and message are cleared while loading.
        mineFlow.update { it.copy(data = it.data.copy(loading = true, failed = false, message = null)) }
        // The key includes the month, so two months may load at once; the check after the fetch
        // keeps only the one still selected.
        runOnce("mine:$month") { loadMyClassesAction(this, month) }
    }

    /**
     * Loads the user's classes for the given month. The result is dropped if the selected month
     * changed meanwhile; on success the state is replaced and a trimmed copy is cached.
     */
    private suspend fun loadMyClassesAction(
        viewModel: AttendanceViewModel,
        month: String?
    ) {
        // With no month, both bounds are null and the request leaves the range to the server.
        val range = if (month != null) AttendanceFormatter.monthRange(month) else null
        val result = viewModel.repository.fetchMyClasses(range?.first, range?.second)
        // The selection may have changed while the request was pending; this result is then
        // dropped.
        if (viewModel.mineFlow.value.month != month) return
        if (result is ApiResult.Success) {
            // A success without a body is shown as empty classes. A new Load also resets loading,
            // failed and stale.
            val value = result.value ?: MyClasses()
            viewModel.mineFlow.value = MineState(month, Load(value = value))
            val key = viewModel.mineCacheKey(month)
            // Only the cached copy is trimmed: the first 120 classes, and the last 120 live
            // classes. The shown state keeps everything.
            viewModel.write(
                key,
                MyClasses.serializer(),
                value.copy(
                    classes = value.classes.take(120),
                    live = value.live?.let { live -> live.copy(classes = live.classes.takeLast(120)) }
                )
            )
        } else {
            // Failure marks `failed` when nothing is shown, and `stale` when older data stays on
            // screen.
            viewModel.mineFlow.update { state ->
                state.copy(
                    data = state.data.copy(
                        loading = false,
                        failed = state.data.value == null,
                        stale = state.data.value != null,
                        message = viewModel.failureMessage(result)
                    )
                )
            }
        }
    }

    fun loadMe() {
        if (!isAllowed { it.staff }) return
        // Failure flags are cleared while loading; success replaces the whole Load, which resets
        // all flags.
        meFlow.update { it.copy(loading = true, failed = false) }
        runOnce("me") {
            val result = repository.fetchMyAttendance()
            if (result is ApiResult.Success) {
                val value = result.value ?: AttMe()
                // Replacing the Load also drops `stale` and the message left by an earlier
                // failure.
                meFlow.value = Load(value)
                write("me", AttMe.serializer(), value)
            } else {
                // Same rule as the other slices: failed with no value, stale when an older value
                // is kept.
                meFlow.update {
                    it.copy(loading = false, failed = it.value == null, stale = it.value != null, message = failureMessage(result))
                }
            }
        }
    }

    /** Pending leaves and correction requests are stored together. */
    fun loadTeam() {
        // Both lists are fetched one after the other in the same coroutine.
        if (!isAllowed { it.team }) return
        teamFlow.update { it.copy(loading = true, failed = false) }
        runOnce("team") {
            val leaves = repository.fetchLeavePage("team", "pending")
            val requests = repository.fetchAttRequests("team", "pending")
            // Both fetches must succeed before either list is replaced, so the two lists always
            // come from the same refresh.
            if (leaves is ApiResult.Success && requests is ApiResult.Success) {
                teamFlow.value = TeamState(
                    leaves = leaves.value?.rows.orEmpty(),
                    requests = requests.value?.rows.orEmpty(),
                    loaded = true,
                )
            } else {
                // After any successful load, a failure keeps the old lists and does not report
                // `failed`.
                teamFlow.update { it.copy(loading = false, failed = !it.loaded) }
            }
        }
    }

    /** The session is loaded before its roll. */
    fun loadClass(classId: String) {
        // Opening a different class resets the slice; reopening the same class only sets loading
        // and clears the message.
        if (!isAllowed { it.classes }) return
        if (classFlow.value.id != classId) {
            // Start from the class list's copy of the session and the cached roll.
            val summary = classesFlow.value.data.value?.rows?.firstOrNull { it.id == classId }
            // The session comes from the loaded class list when the class is in it, and the roll
            // from its cache. The screen shows something before the fetch returns.
            classFlow.value = ClassState(
                id = classId, session = summary,
                roll = read("roll:$classId", ListSerializer(RollRow.serializer())).orEmpty(),
                loading = true,
            )
        } else classFlow.update { it.copy(loading = true, message = null) }
        // The key is per class. Repeated opens of one class do not stack, while a different class
        // can load alongside.
        runOnce("class:$classId") {
            // The session is read first and is not under the mutex. The roll read after it waits
            // for any mark write in progress.
            openSession(classId)
            mutex.withLock { loadRoll(classId) }
        }
    }

    /** Only the list for today (a null [day]) is cached. */
    fun loadClasses(day: String? = classesFlow.value.day) {
        if (!isAllowed { it.classes }) return
        // A named day starts with no value, since only today's list is cached.
        if (classesFlow.value.day != day) classesFlow.value = ClassesState(day, Load(value = if (day == null) read("classes", ClassList.serializer()) else null))
        classesFlow.update { it.copy(data = it.data.copy(loading = true, failed = false, message = null)) }
        runOnce("classes:$day") {
            val result = repository.fetchClassList(day)
            // The result is dropped when another day was selected meanwhile.
            if (classesFlow.value.day != day) return@runOnce
            when (result) {
                is ApiResult.Success -> {
                    val value = result.value ?: ClassList()
                    classesFlow.value = ClassesState(day, Load(value = value))
                    // Only today's list is written to the cache.
                    if (day == null) write("classes", ClassList.serializer(), value)
                }
                else -> classesFlow.update {
                    it.copy(data = it.data.copy(loading = false, failed = it.data.value == null, stale = it.data.value != null, message = failureMessage(result)))
                }
            }
        }
    }

    /** Only the current month (a null [month]) is cached. */
    fun loadMonth(month: String? = monthFlow.value.month) {
        if (!isAllowed { it.staff }) return
        if (monthFlow.value.month != month) {
            // The single cached entry holds the current month. For a named month it is shown only
            // when its `month` field equals that month; a null month accepts whatever is cached.
            val cached = read("month", AttMonth.serializer())
                ?.takeIf { month == null || it.month == month }
            monthFlow.value = MonthState(month, Load(value = cached))
        }
        monthFlow.update { it.copy(data = it.data.copy(loading = true, failed = false)) }
        runOnce("month:$month") {
            val result = repository.fetchAttendanceMonth(month)
            // The result is dropped when another month was selected meanwhile.
            if (monthFlow.value.month != month) return@runOnce
            when (result) {
                is ApiResult.Success -> {
                    val value = result.value ?: AttMonth()
                    monthFlow.value = MonthState(month, Load(value = value))
                    // Only the current month is written to the cache.
                    if (month == null) write("month", AttMonth.serializer(), value)
                }
                else -> monthFlow.update {
                    it.copy(data = it.data.copy(loading = false, failed = it.data.value == null, stale = it.data.value != null, message = failureMessage(result)))
                }
            }
        }
    }

    /** Balances, leave types and the own leave list are only stored when all three loaded. */
    fun loadLeave() {
        // Not throttled; called again after a leave is requested or cancelled, so the lists show
        // the change.
        if (!isAllowed { it.staff }) return
        leaveFlow.update { it.copy(loading = true, failed = false) }
        runOnce("leave") {
            // The three fetches run one after the other in the same coroutine.
            val balances = repository.fetchLeaveBalances()
            val types = repository.fetchLeaveTypes()
            val page = repository.fetchLeavePage("mine")
            // A partial success changes nothing, so balances, types and requests never come from
            // different refreshes.
            if (balances is ApiResult.Success && types is ApiResult.Success && page is ApiResult.Success) {
                val value = LeaveState(
                    balances = balances.value, types = types.value?.types.orEmpty(),
                    requests = page.value?.rows.orEmpty(), loaded = true,
                )
                // Balances are cached only when present. Types and requests are written even when
                // empty, so an empty list overwrites older cached rows.
                leaveFlow.value = value
                value.balances?.let { write("balances", LeaveBalances.serializer(), it) }
                write("types", ListSerializer(LeaveType.serializer()), value.types)
                write("leaves", ListSerializer(LeaveRequest.serializer()), value.requests)
            } else leaveFlow.update { it.copy(loading = false, failed = it.balances == null, stale = it.balances != null) }
        }
    }

    fun loadRequests() {
        // Uses the staff capability, like the other own-attendance slices.
        if (!isAllowed { it.staff }) return
        requestFlow.update { it.copy(loading = true, failed = false) }
        runOnce("requests") {
            when (val result = repository.fetchAttRequests("mine")) {
                is ApiResult.Success -> {
                    // A missing body is stored and cached as an empty list.
                    val value = result.value?.rows.orEmpty()
                    requestFlow.value = RequestsState(value, loaded = true)
                    write("requests", ListSerializer(AttRequest.serializer()), value)
                }
                else -> requestFlow.update { it.copy(loading = false, failed = it.items.isEmpty()) }
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    /** Re-reads the open session. */
    fun openDoor() {
        // Needs an open class; the class id is checked before the permission.
        val key = classFlow.value.id ?: return
        if (!isAllowed { it.classes }) return
        // Uses its own key, separate from "class:$key", so it can re-read the session while
        // loadClass is still running. doorAtMs is updated only on success.
        runOnce("door:$key") { openSession(key) }
    }

    /**
     * Marks one student. Tapping the status the student already has clears it. The
     * roll shows the new status at once and is reverted if the save fails.
     */
    fun markStudent(studentId: String, status: String) {
        // Needs an open class with a session that allows marking and a roll row for the student;
        // otherwise the tap is ignored.
        val state = classFlow.value
        val id = state.id ?: return
        val session = state.session ?: return
        if (!session.canMark || !isAllowed { it.classes }) return
        val current = state.roll.firstOrNull { it.studentId == studentId }?.status ?: return
        // Example: a row showing "present" tapped with "present" sends "none"; tapped with
        // "absent" it sends "absent".
        val requested = if (current == status) "none" else status
        // The roll changes before the request, so the tap shows at once. Any earlier error message
        // is cleared.
        classFlow.update { s ->
            s.copy(
                roll = s.roll.map { if (it.studentId == studentId) it.copy(status = requested) else it },
                message = null,
            )
        }
        scope.launch {
            // Marks are saved one at a time, in tap order, and never during a roll reload.
            mutex.withLock {
                val result = repository.markAttendance(id, listOf(MarkInput(studentId, requested)))
                if (result is ApiResult.Success) {
                    // The status is applied again because a roll reload that held the lock first
                    // may have replaced the optimistic row with server data.
                    if (classFlow.value.id == id) {
                        classFlow.update { s ->
                            s.copy(roll = s.roll.map { if (it.studentId == studentId) it.copy(status = requested) else it })
                        }
                    }
                    // Counts go to the open class only if it is still this one, and to this
                    // class's row in the class list.
                    applyCounts(id, result.value?.counts)
                } else if (classFlow.value.id == id) {
                    // Revert only if the row still shows what this tap asked for.
                    classFlow.update { s ->
                        s.copy(
                            roll = s.roll.map {
                                // Example: a first tap sets "present", a second sets "absent", and
                                // then the first save fails. The row shows "absent", not
                                // "present", so it is left alone.
                                if (it.studentId == studentId && it.status == requested) {
                                    // Restores the status that was there before this tap.
                                    it.copy(status = current)
                                } else it
                            },
                            message = failureMessage(result),
                        )
                    }
                }
            }
        }
    }

    /** Sends an empty mark list with [note], then reloads the roll. */
    fun resetSession(note: String) {
        // Needs an open class whose session allows marking.
        val id = classFlow.value.id ?: return
        val session = classFlow.value.session
        if (session?.canMark != true || !isAllowed { it.classes }) return
        // One reset per class at a time; a second call while it runs is dropped.
        runOnce("rest:$id") {
            // loadRoll is called directly inside the lock, since kotlinx Mutex is not reentrant
            // and taking it again here would never return.
            mutex.withLock {
                // The empty list sends only the note; the roll is then reloaded to show the
                // result.
                when (val result = repository.markAttendance(id, emptyList(), note)) {
                    is ApiResult.Success -> {
                        applyCounts(id, result.value?.counts)
                        loadRoll(id)
                    }
                    else -> if (classFlow.value.id == id) {
                        // A failure is shown only while the same class is still open.
                        classFlow.update { it.copy(message = failureMessage(result)) }
                    }
                }
            }
        }
    }

    // True when a class in the selected month is still open, uses code entry and has no status
    // yet. It is false while nothing is loaded.
    fun hasClassAwaitingCode() = mineFlow.value.data.value?.classes
        ?.any { !it.closed && it.mode == "code" && it.status == "none" } == true

    /** Submits the six-digit class code. */
    suspend fun submitCode(entry: String): Pair<Boolean, String> {
        // Returns a success flag and the text to show; refusals and bad input never reach the
        // server.
        if (!isAllowed { it.student }) return false to "Class attendance is not used at your institute."
        // The entry is reduced by codeDigits, and the result must be exactly six characters long.
        val code = AttendanceFormatter.codeDigits(entry)
        if (code.length != 6) return false to "Type the 6 digits shown in your class."
        // A second submit while one is running gets false with "One moment…".
        return fetchOnce("code", false to "One moment…") {
            when (val result = repository.submitClassCode(code)) {
                is ApiResult.Success -> {
                    val answer = result.value ?: CodeAnswer()
                    // The answered class's status is applied at once; with no classes loaded, the
                    // value stays null.
                    mineFlow.update {
                        val mine = it.data.value
                        it.copy(
                            data = it.data.copy(
                                value =
                                    mine?.copy(
                                        classes =
                                            mine.classes.map { item ->
                                                if (item.classId == answer.classId) {
                                                    item.copy(status = answer.status)
                                                } else {
                                                    item
                                                }
                                            },
                                    ),
                            ),
                        )
                    }
                    // A full reload of the selected month follows, replacing the local change with
                    // server data.
                    loadMine()
                    // Success text comes from the answer, and the formatter builds the failure
                    // text.
                    true to AttendanceFormatter.markResultMessage(answer)
                }
                is ApiResult.Failure -> false to AttendanceFormatter.errorMessage(result)
                else -> false to "That did not work. Try again."
            }
        }
    }

    /** Closes the open class; returns an error message or null. */
    suspend fun closeClass(): String? {
        // Returns null on success and an error text otherwise, including when no class is open or
        // access is refused.
        val id = classFlow.value.id ?: return "Open the class first"
        if (!isAllowed { it.classes }) return "Class attendance is kept by the office here"
        // One close per class at a time; a repeated call gets "One moment…" instead of a second
        // request.
        return fetchOnce("close:$id", "One moment…") {
            classFlow.update { it.copy(busy = true, message = null) }
            // Only the close call holds the lock; it is released before the roll reload takes it
            // again.
            when (val result = mutex.withLock { repository.closeClassSession(id) }) {
                is ApiResult.Success -> {
                    // Marking is turned off locally, so markStudent and resetSession refuse this
                    // session from now on.
                    val closing = result.value?.copy(canMark = false)
                    if (closing != null) {
                        if (classFlow.value.id == id) {
                            classFlow.update { it.copy(session = closing, busy = false) }
                        }
                        // The class list row is replaced even when another class is open now.
                        replaceSession(closing)
                    }
                    // The roll is reloaded after the close, under the lock.
                    mutex.withLock { loadRoll(id) }
                    null
                }
                else -> {
                    // busy is cleared only while the same class is still open.
                    if (classFlow.value.id == id) classFlow.update { it.copy(busy = false) }
                    failureMessage(result)
                }
            }
        }
    }

    /** Adds newly enrolled students to the open class and reloads its roll. */
    suspend fun enrollNewStudents(): String {
        // An empty string is returned when there is no open class or access is refused.
        val id = classFlow.value.id ?: return ""
        if (!isAllowed { it.classes }) return ""
        // One refresh per class at a time.
        return fetchOnce("enrolled:$id", "One moment…") {
            when (val result = repository.refreshClass(id)) {
                is ApiResult.Success -> {
                    val answer = result.value
                    applyCounts(id, answer?.counts)
                    mutex.withLock { loadRoll(id) }
                    // A missing answer counts as 0 added. Example: 0 reads "Nobody new has
                    // enrolled.", 1 reads "1 student added.", 3 reads "3 students added."
                    when (val added = answer?.added ?: 0) { 0 -> "Nobody new has enrolled."; 1 -> "1 student added."; else -> "$added students added." }
                }
                else -> failureMessage(result)
            }
        }
    }

    // Not deduplicated. A failure returns an empty list, the same as no matches.
    suspend fun loadBatches(kind: String?, query: String?): List<Batch> {
        if (!isAllowed { it.classes }) return emptyList()
        val result = repository.fetchBatchList(kind, query)
        return (result as? ApiResult.Success)?.value?.items ?: emptyList()
    }

    // Returns the new session or an error text; exactly one of the two is non-null on a normal
    // answer.
    suspend fun createClass(input: NewClass): Pair<ClassSession?, String?> {
        if (!isAllowed { it.classes }) return null to "Class attendance is kept by the office here"
        // A repeated create while one is running gets the busy pair and sends nothing.
        return fetchOnce("new", null to "One moment…") {
            when (val result = repository.createClass(input)) {
                is ApiResult.Success -> {
                    // Reloads whichever day is selected, which may not include the new class.
                    loadClasses()
                    result.value to null
                }
                else -> null to failureMessage(result)
            }
        }
    }

    // Null means success, and text means refusal or failure. Success reloads the own leave data.
    suspend fun requestLeave(input: LeaveInput): String? {
        if (!isAllowed { it.staff }) return "Your login is not linked to a person in the staff list. Ask the office."
        return fetchOnce("askLeave", "One moment…") {
            when (val result = repository.submitLeaveRequest(input)) {
                is ApiResult.Success -> { loadLeave(); null }
                else -> failureMessage(result)
            }
        }
    }

    // A refused caller gets null, the same value a success returns.
    suspend fun cancelLeave(id: String): String? {
        if (!isAllowed { it.staff }) return null
        // One cancel per leave id at a time.
        return fetchOnce("leave:$id", "One moment…") {
            when (val result = repository.cancelLeaveRequest(id)) {
                is ApiResult.Success -> { loadLeave(); null }
                else -> failureMessage(result)
            }
        }
    }

    // On success the own correction requests are reloaded.
    suspend fun requestCorrection(input: CorrectionInput): String? {
        if (!isAllowed { it.staff }) return "Your login is not linked to a person in the staff list. Ask the office."
        return fetchOnce("askCorrection", "One moment…") {
            when (val result = repository.submitCorrection(input)) {
                is ApiResult.Success -> { loadRequests(); null }
                else -> failureMessage(result)
            }
        }
    }

    // A refused caller gets null, like a success; one cancel per request id at a time.
    suspend fun cancelRequest(id: String): String? {
        if (!isAllowed { it.staff }) return null
        return fetchOnce("request:$id", "One moment…") {
            when (val result = repository.cancelAttRequest(id)) {
                is ApiResult.Success -> { loadRequests(); null }
                else -> failureMessage(result)
            }
        }
    }

    /** Leave and correction decisions go through the same guard and refresh path. */
    suspend fun decideRequest(approve: Boolean, id: String, isLeave: Boolean, note: String?): String? {
        // Needs the team capability; any other caller gets a text and nothing is sent.
        if (!isAllowed { it.team }) return "This is not yours to decide"
        // Keyed by id alone, so one decision per id runs at a time whether it is a leave or a
        // correction.
        return fetchOnce("decide:$id", "One moment…") {
            val result = when {
                // A blank note becomes null for approvals; rejections send the note exactly as
                // given.
                isLeave && approve -> repository.decideLeaveRequest(id, true, note?.ifBlank { null })
                isLeave -> repository.decideLeaveRequest(id, false, note)
                approve -> repository.decideAttRequest(id, true, note?.ifBlank { null })
                else -> repository.decideAttRequest(id, false, note)
            }
            // Success reloads the team lists and returns "Recorded"; failure returns the message.
            when (result) {
                is ApiResult.Success -> { loadTeam(); "Recorded" }
                else -> failureMessage(result)
            }
        }
    }

    /** Reads the session and stores it in the open class and the class list. */
    private suspend fun openSession(id: String) {
        // Called from loadClass and openDoor. The open class is touched only if it is still this
        // id, but the class list row is always replaced.
        when (val result = repository.fetchClassSession(id)) {
            is ApiResult.Success -> {
                val fetched = result.value
                if (fetched != null) {
                    if (classFlow.value.id == id) {
                        // doorAtMs is set only when a session arrives, so it records the last
                        // successful read.
                        classFlow.update { state ->
                            state.copy(session = fetched, doorAtMs = clock())
                        }
                    }
                    // The list copy keeps the fetched session but with `door` cleared.
                    replaceSession(fetched)
                }
            }
            else -> {
                // A failure stops the spinner. loadClass still goes on to load the roll
                // afterwards.
                if (classFlow.value.id == id) {
                    classFlow.update {
                        it.copy(
                            loading = false,
                            message = failureMessage(result),
                        )
                    }
                }
            }
        }
    }

    /** Reads up to ten roll pages into one list before it is shown and cached. */
    private suspend fun loadRoll(id: String) {
        // Rows are collected locally and shown only once complete, so a partial roll never
        // appears.
        val roll = mutableListOf<RollRow>()
        var page = 1
        // At most ten pages are read; any rows beyond them are not loaded.
        while (page <= 10) {
            when (val result = repository.fetchRollPage(id, page)) {
                is ApiResult.Success -> {
                    val value = result.value ?: RollPage()
                    roll += value.rows
                    // Stops on an empty page or when enough rows arrived. Example: total 230 with
                    // 100-row pages gives 100, 200, then 230 rows and stops after page three.
                    if (value.rows.isEmpty() || roll.size >= value.total) break
                    page++
                }
                else -> {
                    // Any page failure leaves the shown roll unchanged and keeps an earlier
                    // message over the new one.
                    if (classFlow.value.id == id) {
                        classFlow.update {
                            it.copy(
                                loading = false,
                                message = it.message ?: failureMessage(result),
                            )
                        }
                    }
                    return
                }
            }
        }
        // Rows for a class that is no longer open are dropped and not cached.
        if (classFlow.value.id != id) return
        // The whole roll is replaced. Callers hold the mutex, so no mark save runs at the same
        // time.
        classFlow.update { it.copy(roll = roll, loading = false) }
        // The cache entry is per class; loadClass reads it when the class is next opened.
        write("roll:$id", ListSerializer(RollRow.serializer()), roll)
    }

    /** Replaces the session's row in the class list. */
    private fun replaceSession(session: ClassSession) = classesFlow.update { state ->
        val list = state.data.value
        // With no list loaded, the value stays null and nothing changes. The stored copy never
        // carries `door`.
        state.copy(
            data = state.data.copy(
                value = list?.copy(rows = list.rows.map { row ->
                    if (row.id == session.id) session.copy(door = null)
                    else row
                }),
            ),
        )
    }

    /** Stores the counts a successful write answered with. */
    private fun applyCounts(classId: String, counts: ClassCounts?) {
        // A null value, from a missing answer, leaves both slices as they are.
        if (counts == null) return
        if (classFlow.value.id == classId) {
            // Only the open class's session is updated, and only if a session is shown.
            classFlow.update { it.copy(session = it.session?.copy(counts = counts)) }
        }
        // The class list row is updated whichever class is open.
        classesFlow.update { state ->
            val list = state.data.value
            state.copy(
                data = state.data.copy(
                    value = list?.copy(rows = list.rows.map { row ->
                        if (row.id == classId) row.copy(counts = counts) else row
                    }),
                ),
            )
        }
    }
}
