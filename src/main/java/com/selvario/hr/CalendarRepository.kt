@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.hr

import api.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock

/**
 * Calendar state and network, cache first: the cached config, today card, day agenda
 * and plan views paint offline; a refetch replaces only what came back, and a failed
 * refetch keeps the last data flagged stale. Plans ride along as a map keyed by id.
 *
 * `gone` is the one destructive signal: a 404 on a plan fetch marks that plan gone so
 * the screen can step back to the agenda.
 *
 * Everything except the config refresh is gated on the config's `on` flag.
 */
class CalendarRepository(
    private val remote: CalendarApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val cacheReader: (String) -> String? = { null },
    private val cacheWriter: suspend (String, String) -> Unit = { _, _ -> },
    private val ownerKey: () -> String? = { null },
) {
    /** The agenda window, keyed by day. */
    data class DaysState(
        val days: Map<String, CalDay> = emptyMap(),
        val today: String = "",
        val timeZone: String = "",
        val reader: String = "",
        val loading: Boolean = false,
        val failed: Boolean = false,
        val stale: Boolean = false,
        val message: String? = null,
    ) {
        /** Whether every day of `[from, to]` (inclusive) is already in memory. */
        fun hasDaysBetween(from: String, to: String): Boolean {
            var cursor = from
            while (cursor <= to) {
                if (!days.containsKey(cursor)) return false
                cursor = HrTextFormatter.addDays(cursor, 1)
            }
            return true
        }
    }

    /** The plan view for one id. `gone` marks a 404 for that id. */
    data class PlanState(
        val id: String? = null,
        val data: HrLoad<PlanView> = HrLoad(),
        val gone: Boolean = false,
    )

    // Unknown keys and coerced values let older cached copies and newer server payloads decode;
    // defaults are written so cached copies stay complete.
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = false
        encodeDefaults = true
    }

    private val configFlow = MutableStateFlow<CalConfig?>(null)
    private val todayFlow = MutableStateFlow(HrLoad<CalToday>())
    private val daysFlow = MutableStateFlow(DaysState())

    /** Plans known to the agenda window; per-plan views are fetched on demand into
     *  [planStates]. */
    private val plansFlow = MutableStateFlow<Map<String, PlanInfo>>(emptyMap())
    private val planStateFlow = MutableStateFlow(PlanState())

    /** Plan ids whose version moved since this device last saw them — fed by
     *  [mergeVersions], drained by [refreshPlan]. */
    private val planIdsFlow = MutableStateFlow<Set<String>>(emptySet())

    val config: StateFlow<CalConfig?> = configFlow
    val today: StateFlow<HrLoad<CalToday>> = todayFlow
    val days: StateFlow<DaysState> = daysFlow
    val plans: StateFlow<Map<String, PlanInfo>> = plansFlow
    val planStates: StateFlow<PlanState> = planStateFlow

    /** Ids with unseen version bumps. */
    val planIds: StateFlow<Set<String>> = planIdsFlow

    /** The day range the agenda window currently spans; [refresh] reloads this span.
     *  Set by explicit bounds or by the first loaded agenda. */
    private var selectedRange: Pair<String, String>? = null

    // One in-flight fetch per resource key.
    // Keys are added on the caller's thread and released on the scope's, hence a concurrent set.
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Timestamps are in-memory only (not cached). A plan fetch stamps nothing here.
    private var lastConfigFetch = 0L
    private var configFetching = false
    private var lastTodayFetch = 0L
    private var lastRefresh = 0L

    // Owner the in-memory state was restored for; disk writes are keyed per owner.
    private var cachedOwner: String? = null

    /** Server versions per plan id, persisted so version drift is detectable across
     *  restarts. */
    // Concurrent, since plan and agenda fetches fold into it on the scope's threads.
    private var versions: MutableMap<String, Int> = ConcurrentHashMap()
    init { restoreAll() }

    // With no signed-in owner there is no key, so the cache is neither read nor written.
    private fun keyFor(suffix: String) = ownerKey()?.let { "cal:$it:$suffix" }
    private fun <T> readCache(suffix: String, serializer: KSerializer<T>): T? {
        val key = keyFor(suffix) ?: return null
        val text = runCatching { cacheReader(key) }.getOrNull() ?: return null
        // A missing entry, a cacheReader error or unparseable text all read as no cache.
        return runCatching { json.decodeFromString(serializer, text) }.getOrNull()
    }
    private fun <T> writeCache(suffix: String, serializer: KSerializer<T>, value: T) {
        val key = keyFor(suffix) ?: return
        scope.launch {
            // Writes run in the background and their failures are swallowed; callers never wait on
            // them.
            runCatching { cacheWriter(key, json.encodeToString(serializer, value)) }
        }
    }

    // Falls back to a fixed message for a blank message or a result that is not a Failure.
    private fun ApiResult<*>.errorMessage(): String =
        (this as? ApiResult.Failure)?.message?.takeUnless { it.isBlank() } ?: "Something went wrong"

    private fun runOnce(key: String, block: suspend () -> Unit) {
        // A duplicate call for a busy key is dropped, not queued. The default agenda uses the key
        // "days:null:null".
        if (!inFlight.add(key)) return
        val owner = ownerKey()
        scope.launch {
            // The key is released even when the block fails, is cancelled or returns early, so a
            // later call can retry.
            // A fetch for an owner who has since changed leaves the keys to the new owner:
            // restoreAll cleared them, and the new owner may hold the same key.
            try { block() } finally { if (ownerKey() == owner) inFlight.remove(key) }
        }
    }

    private fun restoreAll() {
        cachedOwner = ownerKey()
        lastConfigFetch = 0L
        lastTodayFetch = 0L
        lastRefresh = 0L
        selectedRange = null
        // Cleared so fetches for the new owner are not blocked by keys held for the old one.
        inFlight.clear()
        configFetching = false

        configFlow.value = readCache("config", CalConfig.serializer())
        versions = ConcurrentHashMap(readCache("versions", MapSerializer(String.serializer(), Int.serializer())) ?: emptyMap())
        // Drift badges start empty each session.
        planIdsFlow.value = emptySet()
        plansFlow.value = emptyMap()
        planStateFlow.value = PlanState()

        todayFlow.value = HrLoad(value = readCache("today", CalToday.serializer()), kept = true)
        val agenda = readCache("week", Agenda.serializer())
        daysFlow.value = if (agenda != null) DaysState(
            days = agenda.days.associateBy { it.day },
            today = agenda.today,
            timeZone = agenda.timeZone,
            reader = agenda.reader,
        ) else DaysState()
        if (agenda != null) plansFlow.value = agenda.plans.associateBy { it.id }
    }

    /** Restores the state when the signed-in owner changed. */
    private fun ensureFresh() {
        if (cachedOwner != ownerKey()) restoreAll()
    }

    /** Gate for calendar surfaces: signed in AND the flag is on. */
    private fun isEnabled(): Boolean {
        ensureFresh()
        // ensureFresh runs first, so the check sees the current owner's restored config.
        if (ownerKey() == null) return false
        return configFlow.value?.on == true
    }

    private fun applyConfig(config: CalConfig) {
        configFlow.value = config
        writeCache("config", CalConfig.serializer(), config)
        // Only memory is cleared; cached copies on disk are left in place.
        if (!config.on) {
            // Flag turned off: drop the surfaces.
            todayFlow.value = HrLoad()
            daysFlow.value = DaysState()
            plansFlow.value = emptyMap()
            planStateFlow.value = PlanState()
            planIdsFlow.value = emptySet()
        }
    }

    /** Fold server versions into the local map; bump [planIds] only where a known
     *  version was seen to move, never on first sight. */
    private fun mergeVersions(list: List<PlanInfo>) {
        if (list.isEmpty()) return
        plansFlow.update { it + list.associateBy { plan -> plan.id } } // union: partial windows must not drop plans
        var changed = false
        for (plan in list) {
            val known = versions[plan.id]
            when {
                // First sight records the version without a badge, so a fresh install or a new
                // owner never badges every plan at once.
                known == null -> { versions[plan.id] = plan.version; changed = true }
                // A raised version only badges the id and leaves the stored version alone, so the
                // badge persists until refreshPlan records the new version; an equal or lower
                // version is ignored.
                plan.version > known -> planIdsFlow.update { it + plan.id }
            }
        }
        // Bumps leave the map unchanged, so the versions cache is rewritten only when new ids
        // appear.
        if (changed) writeCache("versions", MapSerializer(String.serializer(), Int.serializer()), versions.toMap())
    }

    /** Re-reads the config; throttled to 1 min while enabled and 10 min otherwise,
     *  unless [force]. */
    fun refreshConfig(force: Boolean = false) {
        ensureFresh()
        if (ownerKey() == null || configFetching) return
        val current = configFlow.value
        // Faster cadence while enabled.
        val minGap = if (current?.on == true) 60_000L else 600_000L
        // A zero stamp means never fetched, so the first call always goes. While enabled, a fetch
        // 30 s after the last is skipped and one after 90 s goes.
        if (!force && lastConfigFetch != 0L && nowMillis() - lastConfigFetch < minGap) return
        configFetching = true
        val owner = ownerKey()
        scope.launch {
            try {
                // A reply that comes back after the owner changed is dropped: it belongs neither
                // in the new owner's state nor under their cache key.
                when (val result = remote.fetchCalConfig().takeIf { ownerKey() == owner } ?: return@launch) {
                    is ApiResult.Success -> {
                        // A null body stamps nothing, so the next call retries without waiting.
                        val fresh = result.value ?: return@launch
                        lastConfigFetch = nowMillis()
                        applyConfig(fresh)
                    }
                    is ApiResult.Failure -> if (result.status == 403 || result.status == 404) {
                        // Refused or missing: treat the feature as switched off.
                        lastConfigFetch = nowMillis()
                        // The stamp puts the next check on the 10-minute cadence used while off.
                        // Other failures stamp nothing and may retry at once.
                        applyConfig(CalConfig(on = false))
                    }
                    else -> Unit // transient: keep last known config
                }
            } finally {
                // Cleared even on failure or an early return so the config can be fetched again.
                // After an owner change, restoreAll has cleared it and the new owner's fetch owns it.
                if (ownerKey() == owner) configFetching = false
            }
        }
    }

    /** Loads the today card; throttled to 5 min unless [force]. */
    fun refreshToday(force: Boolean = false) {
        if (!isEnabled()) return
        if (!force && lastTodayFetch != 0L && nowMillis() - lastTodayFetch < 300_000L) return
        // Stamped before launching, so repeated calls inside the window are skipped even while the
        // first fetch runs.
        lastTodayFetch = nowMillis()
        val owner = ownerKey()
        runOnce("today") {
            todayFlow.update { it.copy(loading = true) }
            // As for the config, a reply for an owner who has since changed is dropped.
            when (val result = remote.fetchCalToday().takeIf { ownerKey() == owner } ?: return@runOnce) {
                is ApiResult.Success -> {
                    val value = result.value ?: return@runOnce
                    todayFlow.value = HrLoad(value = value)
                    writeCache("today", CalToday.serializer(), value)
                }
                else -> {
                    // A failed attempt must not consume the freshness window.
                    lastTodayFetch = 0L
                    // Failed only when there is nothing to show; with a kept value the card is
                    // marked stale instead.
                    todayFlow.update { it.copy(loading = false, failed = it.value == null, stale = it.value != null, message = result.errorMessage()) }
                }
            }
        }
    }

    /** Load a day span into memory. No args = the server's default window; explicit
     *  bounds are remembered in [selectedRange], which [refresh] replays. */
    fun refreshDays(from: String? = null, to: String? = null) {
        if (!isEnabled()) return
        // A range is remembered only when both bounds are given.
        if (from != null && to != null) selectedRange = from to to
        val owner = ownerKey()
        runOnce("days:$from:$to") {
            daysFlow.update { it.copy(loading = true, failed = false, message = null) }
            when (val result = remote.fetchAgenda(from, to).takeIf { ownerKey() == owner } ?: return@runOnce) {
                is ApiResult.Success -> {
                    val value = result.value ?: return@runOnce
                    // The first default load pins its span, so refresh replays the same window
                    // instead of whatever the server picks later.
                    if (selectedRange == null) selectedRange = value.from to value.to
                    daysFlow.update { current ->
                        DaysState(
                            days = current.days + value.days.associateBy { it.day },
                            today = value.today,
                            timeZone = value.timeZone,
                            reader = value.reader,
                        )
                    }
                    mergeVersions(value.plans)
                    // Only the default agenda or a seven-day span rides the week cache;
                    // other range responses must not replace the week's disk copy.
                    if (from == null || HrTextFormatter.addDays(value.from, 6) == value.to) {
                        writeCache("week", Agenda.serializer(), value)
                    }
                }
                else -> daysFlow.update { current ->
                    // The default window has no bounds to check: any days shown count as cached.
                    val spanCached = if (from != null && to != null) current.hasDaysBetween(from, to) else current.days.isNotEmpty()
                    current.copy(loading = false, failed = !spanCached, stale = spanCached, message = result.errorMessage())
                }
            }
        }
    }

    /** Load (or refresh) one plan's expanded view. Switching plans never shows the
     *  previous plan's data, and a late response for an abandoned id is discarded.
     *  404 marks the plan gone and clears its drift badge. */
    fun refreshPlan(id: String) {
        if (!isEnabled()) {
            // While disabled the id is kept but no data is shown.
            planStateFlow.value = PlanState(id = id)
            return
        }
        // Re-opening the same id keeps its current data on screen while the refetch runs.
        if (planStateFlow.value.id != id) {
            // Identity switch: swap state synchronously so a stale view is never
            // readable under the new id.
            planStateFlow.value = PlanState(
                id = id,
                data = HrLoad(value = readCache("plan:$id", PlanView.serializer()), kept = true),
            )
        }
        val owner = ownerKey()
        runOnce("plan:$id") {
            // Every update checks the id, so a response for a plan the user has left never touches
            // the current state.
            planStateFlow.update { if (it.id == id) it.copy(data = it.data.copy(loading = true, failed = false)) else it }
            when (val result = remote.fetchPlanView(id).takeIf { ownerKey() == owner } ?: return@runOnce) {
                is ApiResult.Success -> {
                    val value = result.value ?: return@runOnce
                    writeCache("plan:$id", PlanView.serializer(), value)
                    // Opening the plan is the ack: record its version now so a later
                    // bump re-badges it, and drop its drift badge immediately.
                    versions[value.id] = value.version
                    writeCache("versions", MapSerializer(String.serializer(), Int.serializer()), versions.toMap())
                    planIdsFlow.update { it - value.id }
                    planStateFlow.update { if (it.id == id) PlanState(id = id, data = HrLoad(value = value)) else it }
                }
                is ApiResult.Failure -> if (result.status == 404) {
                    // The stored version stays, so the id is not badged again if it returns at the
                    // same version.
                    planIdsFlow.update { it - id }
                    planStateFlow.update { if (it.id == id) PlanState(id = id, data = HrLoad(message = result.errorMessage()), gone = true) else it }
                } else {
                    planStateFlow.update { if (it.id == id) it.copy(
                        data = it.data.copy(loading = false, failed = it.data.value == null, stale = it.data.value != null, message = result.errorMessage()),
                    ) else it }
                }
                else -> Unit
            }
        }
    }

    /**
     * Foreground reconciliation, deduplicated to once per 3 s: forces the today card,
     * reloads the selected day span (or the server default) and reloads the open plan
     * unless it is gone.
     */
    fun refresh() {
        if (!isEnabled()) return
        // The stamp is set before the sub-refreshes, so calls within 3 s are skipped even while
        // they are in flight.
        if (lastRefresh != 0L && nowMillis() - lastRefresh < 3_000L) return
        lastRefresh = nowMillis()
        // Force skips the 5-minute throttle, but a today fetch already running still drops this
        // one.
        refreshToday(force = true)
        val range = selectedRange
        if (range != null) {
            val (from, to) = range
            refreshDays(from, to)
        } else {
            refreshDays()
        }
        // A gone plan is not refetched; with no open plan nothing is loaded.
        val live = planStateFlow.value.id?.takeUnless { planStateFlow.value.gone }
        if (live != null) {
            refreshPlan(live)
        }
    }
}
