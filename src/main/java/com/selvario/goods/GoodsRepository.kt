/*
 * Holds goods state in StateFlows, seeded synchronously from a per-user cache and then refreshed
 * from the API on the coroutine scope. refresh, loadShipments, fetchProduct and selectShipment
 * first check whether the user id has changed and, if so, rebuild everything from that user's
 * cache. Selecting a shipment fetches its summary. applyShipment then writes the result into the
 * list and the delivery state and, while the shipment is live, starts a loop that polls
 * watchStatus. Pushed events can trigger refetches or add positions to the track. reset is the
 * shared step that cancels that loop and clears the track.
 */
package com.selvario.goods

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import api.ApiResult

/**
 * Goods state — config, shipment list, per-product data, the selected shipment and its live track —
 * backed by a cache namespaced by [userIdProvider], and updated from the events passed to
 * [handleEvent] (other event types are ignored).
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class GoodsRepository(
    private val api: GoodsApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val cacheReader: (String) -> String? = { null },
    private val cacheWriter: suspend (key: String, value: String) -> Unit = { _, _ -> },
    private val userIdProvider: () -> String? = { null },
    private val refreshIntervalMs: Long = 60_000,
) {

    // Lenient decoding means unknown keys are ignored and invalid values are coerced to defaults,
    // so server or cached JSON with extra or odd fields still decodes.
    private val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // Stays null until the cache or the server supplies a config; a 403 or 404 from refresh stores
    // GoodsConfig(false) here.
    private val _config = MutableStateFlow<GoodsConfig?>(null)
    val configFlow: StateFlow<GoodsConfig?> = _config

    private val _list = MutableStateFlow(ListState())
    val listFlow: StateFlow<ListState> = _list

    private val _delivery = MutableStateFlow(DeliveryState())
    val deliveryFlow: StateFlow<DeliveryState> = _delivery

    private val _track = MutableStateFlow(TrackState())
    val trackFlow: StateFlow<TrackState> = _track

    private val _product = MutableStateFlow<Map<String, GoodsForProduct>>(emptyMap())
    val productFlow: StateFlow<Map<String, GoodsForProduct>> = _product

    // Non-null while a tracking loop has been started; deselect and the "connected" event use it
    // to tell whether tracking is on.
    private var refreshJob: Job? = null
    // Zero means no successful config fetch since the last cache load, so refresh will not
    // throttle.
    private var lastFetched = 0L
    // The user id seen at the last cache load, compared by reloadIfUserChanged.
    private var userId: String? = null

    // Runs the cache load in the constructor, so the flows hold cached values before any caller
    // reads them.
    init { loadCacheOnStart() }

    // ── state ────────────────────────────────────────────────────────────────

    data class ListState(
        val items: List<Shipment> = emptyList(),
        val loading: Boolean = false,
        val failed: Boolean = false,
        val message: String? = null,
        val next: String? = null,
        val loaded: Boolean = false,
        val saved: SavedAddress? = null,
    )

    // shipment may be a cached or list copy while loading is true, until the fresh summary
    // arrives.
    data class DeliveryState(
        val id: String? = null,
        val shipment: Shipment? = null,
        val loading: Boolean = false,
        val message: String? = null,
    )

    // key names a live tracking session; prev and last are the two most recent accepted positions,
    // and receivedAtMs is when last was taken.
    data class TrackState(
        val key: String? = null,
        val prev: TrackPos? = null,
        val last: TrackPos? = null,
        val receivedAtMs: Long = 0,
        val line: List<LatLng> = emptyList(),
        val etaMin: Int? = null,
    )

    // ── caching ──────────────────────────────────────────────────────────────

    private fun cacheKey(relative: String): String? = userIdProvider()?.let { "goods:$it:$relative" }

    private fun <T> readCache(relative: String, serializer: KSerializer<T>): T? {
        // With no user id there is no key, so reads return null and writes are skipped.
        val key = cacheKey(relative) ?: return null
        // A missing entry returns null here, just as a missing user id does.
        val raw = cacheReader(key) ?: return null
        // A corrupt or undecodable entry yields null instead of throwing, so callers fall back to
        // empty or default state.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
    }

    private fun <T> writeCache(relative: String, serializer: KSerializer<T>, value: T) {
        val key = cacheKey(relative) ?: return
        // Writes run in the background and any failure is swallowed; callers never wait for them.
        scope.launch {
            runCatching { cacheWriter(key, json.encodeToString(serializer, value)) }
        }
    }

    // The list gets cached items but loaded stays false and next stays null, so loadMoreShipments
    // does nothing until loadShipments succeeds.
    private fun loadCacheOnStart() {
        // Stores the user id that reloadIfUserChanged compares against.
        userId = userIdProvider()
        _config.value = readCache("config", GoodsConfig.serializer())
        val cachedList = readCache("list", ListSerializer(Shipment.serializer())) ?: emptyList()
        _list.value = ListState(items = cachedList)
        _delivery.value = DeliveryState()
        _track.value = TrackState()
        _product.value = emptyMap()
        lastFetched = 0L
    }

    /** Stops tracking and reloads all state from the cache when the user has changed. */
    private fun reloadIfUserChanged() {
        // reset runs first so the old user's tracking loop stops before state is replaced.
        if (userId != userIdProvider()) {
            reset()
            loadCacheOnStart()
        }
    }

    // ── config ───────────────────────────────────────────────────────────────

    fun refresh(force: Boolean = false) {
        reloadIfUserChanged()
        // Throttle example: with lastFetched at 1_000, a call at 50_000 returns (49_000 < 60_000)
        // and a call at 61_001 fetches; force skips the check.
        if (!force && lastFetched != 0L && now() - lastFetched < 60_000L) return
        scope.launch {
            when (val result = api.getConfig()) {
                is ApiResult.Success -> {
                    // A success with no body changes neither the config nor lastFetched, so the
                    // next call tries again.
                    val value = result.value ?: return@launch
                    lastFetched = now()
                    _config.value = value
                    writeCache("config", GoodsConfig.serializer(), value)
                }
                is ApiResult.Failure -> {
                    // 403 and 404 are stored as a disabled config; lastFetched is not set, so
                    // later refreshes still ask the server.
                    if (result.status == 403 || result.status == 404) {
                        _config.value = GoodsConfig(false)
                        writeCache("config", GoodsConfig.serializer(), GoodsConfig(false))
                    }
                }
                else -> Unit
            }
        }
    }

    // ── shipments list ───────────────────────────────────────────────────────

    fun loadShipments() {
        reloadIfUserChanged()
        // The same loading flag also covers loadMoreShipments, so a first-page load cannot overlap
        // a page load.
        if (_list.value.loading) return
        _list.update { it.copy(loading = true, failed = false, message = null) }
        scope.launch {
            when (val result = api.fetchShipments()) {
                is ApiResult.Success -> {
                    val page = result.value ?: ShipmentPage()
                    // Replaces the whole state, which drops pages added by loadMoreShipments and
                    // sets loading back to false by default.
                    _list.value = ListState(items = page.shipments, next = page.next, loaded = true, saved = page.saved)
                    // Only the first 40 shipments are cached.
                    writeCache("list", ListSerializer(Shipment.serializer()), page.shipments.take(40))
                }
                is ApiResult.Failure -> {
                    // Existing items stay visible; failed is set only when there is nothing to
                    // show.
                    _list.update { it.copy(loading = false, failed = it.items.isEmpty(), message = result.message) }
                }
                else -> _list.update { it.copy(loading = false) }
            }
        }
    }

    fun loadMoreShipments() {
        // A null next means there are no further pages or the list was never loaded from the
        // server.
        val next = _list.value.next ?: return
        if (_list.value.loading) return
        _list.update { it.copy(loading = true) }
        scope.launch {
            when (val result = api.fetchShipments(before = next)) {
                is ApiResult.Success -> {
                    val page = result.value ?: ShipmentPage()
                    // distinctBy keeps the first occurrence, so an item already in the list wins
                    // over a duplicate in the new page.
                    _list.update { state ->
                        val merged = (state.items + page.shipments).distinctBy { it.id }
                        state.copy(items = merged, next = page.next, loading = false)
                    }
                }
                else -> _list.update { it.copy(loading = false) }
            }
        }
    }

    // ── product for meta ─────────────────────────────────────────────────────

    fun fetchProduct(kind: String, id: String) {
        reloadIfUserChanged()
        // The same kind:id string is used both as the map key and in the cache key "for:kind:id".
        val key = "$kind:$id"
        val current = _product.value[key]
        // The cache is read only when memory has no entry; the network fetch below always runs
        // regardless.
        if (current == null) {
            readCache("for:$key", GoodsForProduct.serializer())?.let { cached ->
                _product.update { it + (key to cached) }
            }
        }
        scope.launch {
            when (val result = api.fetchProduct(kind, id)) {
                is ApiResult.Success -> {
                    // Failures and empty bodies leave any existing entry untouched.
                    val value = result.value ?: return@launch
                    _product.update { it + (key to value) }
                    writeCache("for:$key", GoodsForProduct.serializer(), value)
                }
                else -> Unit
            }
        }
    }

    // ── selected shipment + delivery ─────────────────────────────────────────

    /** Selects shipment [id], shows any cached copy and requests a fresh one. */
    fun selectShipment(id: String) {
        reloadIfUserChanged()
        // Switching to another shipment stops the old track. A cached full copy is preferred over
        // the list entry, which lacks history and items.
        if (_delivery.value.id != id) {
            reset()
            val cached = readCache("one:$id", Shipment.serializer())
                ?: _list.value.items.firstOrNull { it.id == id }
            _delivery.value = DeliveryState(id = id, shipment = cached, loading = true)
        } else {
            _delivery.update { it.copy(loading = true, message = null) }
        }
        scope.launch {
            requestShipmentSummary(id)
        }
    }

    /**
     * Clears the selection of [id] and stops tracking it; tells the server when it was being tracked.
     * No-op if [id] isn't the selected shipment.
     */
    fun deselect(id: String) {
        if (_delivery.value.id != id) return
        // Captured before reset, which sets refreshJob to null.
        val hadTrack = refreshJob != null
        reset()
        _delivery.value = DeliveryState()
        if (hadTrack) {
            // The result of markDone is ignored.
            scope.launch { api.markDone(id) }
        }
    }

    private suspend fun requestShipmentSummary(id: String) {
        when (val result = api.fetchShipment(id)) {
            is ApiResult.Success -> {
                val value = result.value
                if (value != null) applyShipment(value)
            }
            is ApiResult.Failure -> {
                // Failures for a shipment that is no longer selected are dropped.
                if (_delivery.value.id == id) {
                    _delivery.update { it.copy(loading = false, message = result.message) }
                }
            }
            else -> Unit
        }
    }

    private fun applyShipment(shipment: Shipment) {
        // The full shipment is cached under one:id, while the list keeps a copy with history and
        // items stripped.
        writeCache("one:${shipment.id}", Shipment.serializer(), shipment)
        // The list keeps the shipment without its two list fields.
        _list.update { state ->
            state.copy(
                items = state.items.map {
                    if (it.id == shipment.id) shipment.copy(history = emptyList(), items = emptyList()) else it
                },
            )
        }
        // Only the selected shipment refreshes the delivery state; the new DeliveryState has
        // loading false by default.
        if (_delivery.value.id == shipment.id) {
            _delivery.value = DeliveryState(id = shipment.id, shipment = shipment)
            val live = shipment.live
            // A shipment with no live data stops any tracking.
            if (live == null) {
                reset()
                return
            }
            // A new session key starts a fresh track; the same key keeps the positions already
            // gathered.
            if (_track.value.key != live.key) {
                _track.value = TrackState(key = live.key, last = live.pos, receivedAtMs = now(), etaMin = live.etaMin)
            }
            // Starts at most one loop, so repeated applyShipment calls do not stack pollers; each
            // pass polls first and then waits refreshIntervalMs, until reset cancels it.
            if (refreshJob?.isActive != true) {
                refreshJob = scope.launch {
                    while (isActive) {
                        watchStatus(shipment.id)
                        delay(refreshIntervalMs)
                    }
                }
            }
        }
    }

    private suspend fun watchStatus(id: String) {
        val result = api.watchStatus(id)
        // Failed polls are skipped and the loop simply tries again after the delay.
        if (result !is ApiResult.Success) return
        val value = result.value ?: return
        // When called from the loop, reset cancels that loop's own job, so the following delay
        // throws cancellation and the loop ends.
        if (!value.live) {
            reset()
            return
        }
        // A status for a different session than the current key is dropped; otherwise key, line
        // and eta are replaced and the position is merged.
        _track.update { current ->
            if (current.key != null && current.key != value.key) current
            else mergeTrackPos(current.copy(key = value.key, line = PolylineDecoder.decode(value.line), etaMin = value.etaMin), value.pos)
        }
    }

    /** Takes [pos] as the latest position unless it is not newer than the current one. */
    private fun mergeTrackPos(state: TrackState, pos: TrackPos?): TrackState {
        if (pos == null) return state
        val last = state.last
        // Example with last end=100, start=50: a pos with end 100 and start 50 is rejected, end
        // 100 and start 60 is accepted, end 90 is rejected. An accepted pos moves last into prev.
        if (last != null && (pos.end < last.end || (pos.end == last.end && pos.start <= last.start))) return state
        return state.copy(prev = last, last = pos, receivedAtMs = now())
    }

    /** Stops the tracking loop and clears the track. */
    private fun reset() {
        // The job is cancelled before its reference is dropped, so no loop keeps running
        // untracked.
        refreshJob?.cancel()
        refreshJob = null
        _track.value = TrackState()
    }

    // ── events ───────────────────────────────────────────────────────────────

    /** Applies a pushed event of [type] with the JSON payload [data]. */
    fun handleEvent(type: String, data: String) {
        when (type) {
            "goods.changed" -> {
                // Payloads that fail to decode are ignored.
                val payload = runCatching { json.decodeFromString(GoodsChanged.serializer(), data) }.getOrNull() ?: return
                // The selected shipment is refetched; otherwise the list reloads only if it came
                // from the server or contains the id.
                if (_delivery.value.id == payload.id) {
                    scope.launch { requestShipmentSummary(payload.id) }
                } else if (_list.value.loaded || _list.value.items.any { it.id == payload.id }) {
                    loadShipments()
                }
            }
            "connected" -> {
                // After a reconnect, an active track is polled once right away instead of waiting
                // for the next loop pass.
                _delivery.value.id?.let { id ->
                    if (refreshJob != null) scope.launch { watchStatus(id) }
                }
            }
            "track.pos" -> {
                val pos = runCatching { json.decodeFromString(TrackPos.serializer(), data) }.getOrNull() ?: return
                // Positions are accepted only for the current session key; with no session they
                // are ignored.
                _track.update { current ->
                    if (current.key != null && current.key == pos.key) mergeTrackPos(current, pos) else current
                }
            }
            else -> Unit
        }
    }

    // ── shipment actions ─────────────────────────────────────────────────────

    /** Runs [action] for shipment [id]; returns null on success, else an error message. */
    private suspend fun runShipmentAction(id: String, action: suspend () -> ApiResult<Shipment>): String? {
        // On success the result is applied first; a shipment that is not selected then also
        // triggers a list reload.
        return when (val result = action()) {
            is ApiResult.Success -> {
                result.value?.let { applyShipment(it) }
                if (_delivery.value.id != id) loadShipments()
                null
            }
            is ApiResult.Failure -> result.message ?: "Something went wrong"
            else -> "Something went wrong"
        }
    }

    // Returns null on success, or an error message suitable for display.
    suspend fun updateAddress(id: String, address: AddressInput): String? =
        runShipmentAction(id) { api.updateAddress(id, address) }

    suspend fun markReceived(id: String): String? =
        runShipmentAction(id) { api.markReceived(id) }

    suspend fun reportProblem(id: String, text: String): String? =
        runShipmentAction(id) { api.reportProblem(id, text) }
}
