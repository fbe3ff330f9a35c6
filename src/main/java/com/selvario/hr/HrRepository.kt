@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.hr

import api.ApiResult
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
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

/**
 * The single source of truth for the HR section.
 *
 * It holds what the server last said, keeps a snapshot of it for the signed-in
 * session, and clears everything the moment the session changes or the module
 * is no longer open. Every screen reads from here and never calls the network
 * on its own.
 */
class HrRepository(
    private val api: HrApi,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val cacheReader: (String) -> String? = { null },
    private val cacheWriter: suspend (String, String?) -> Unit = { _, _ -> },
    private val sessionKeyProvider: () -> String? = { null },
) {

    // ---- outcomes ----------------------------------------------------------

    /** The answer to a change, an opened or removed file, or a decision on a request. */
    data class Outcome<T>(
        val ok: Boolean,
        val value: T? = null,
        val message: String = "",
        val status: Int? = null,
    )

    /** What the open request sheet owns. Its `id` is the request the sheet shows. */
    data class RequestState(
        val id: String? = null,
        val data: HrLoad<HrRequest> = HrLoad(),
        val busy: Boolean = false,
        val done: String? = null,
        val problem: String? = null,
    )

    // ---- private ------------------------------------------------------------

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = false
        encodeDefaults = true
    }

    private val statusState = MutableStateFlow<HrStatus?>(null)
    private val meState = MutableStateFlow(HrLoad<HrMe>())
    private val teamState = MutableStateFlow(HrLoad<HrTeam>())
    private val documentsState = MutableStateFlow(HrLoad<HrDocuments>())
    private val requestsState = MutableStateFlow(HrLoad<List<HrRequest>>())
    private val inboxState = MutableStateFlow(HrLoad<List<HrRequest>>())
    private val requestState = MutableStateFlow(RequestState())

    private var lastRefreshMillis = 0L
    private var refreshing = false
    private val inboxFetchedAt = mutableMapOf<String, Long>()

    // Which on-disk snapshot has been read for the current signed-in session.
    // When the session changes, all in-memory state is wiped and read again.
    private var sessionKey: String? = null

    // Open fetches that have not come back yet. A second one would ask for the
    // same thing, so it is dropped instead of sent.
    // Fetches free their keys on the scope's threads, hence a concurrent set.
    internal val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // ---- public (observed by every screen) -------------------------------

    val statusFlow: StateFlow<HrStatus?> = statusState
    val meFlow: StateFlow<HrLoad<HrMe>> = meState
    val teamFlow: StateFlow<HrLoad<HrTeam>> = teamState
    val documentsFlow: StateFlow<HrLoad<HrDocuments>> = documentsState
    val requestsFlow: StateFlow<HrLoad<List<HrRequest>>> = requestsState
    val inboxFlow: StateFlow<HrLoad<List<HrRequest>>> = inboxState
    val requestFlow: StateFlow<RequestState> = requestState

    // ---- init ----------------------------------------------------------------

    init {
        // Reads the current session's snapshot, if there is one.
        reset()
    }

    // ---- on-disk snapshots ------------------------------------------------------------

    private fun cacheKey(key: String): String? {
        // Signed out means there is no key. Every read returns null and every write or removal is
        // skipped.
        val userToken = sessionKeyProvider() ?: return null
        return "hr:$userToken:$key"
    }

    private fun <T> readCache(name: String, serializer: KSerializer<T>): T? {
        val key = cacheKey(name) ?: return null
        // The stored text for a snapshot comes back through cacheReader. Anything it throws, a
        // blank result, or text that fails to decode all count as no snapshot, so a damaged entry
        // never stops start-up.
        val raw = runCatching { cacheReader(key) }.getOrNull()
        if (raw.isNullOrBlank()) return null
        return runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
    }

    private fun <T> writeCache(key: String, serializer: KSerializer<T>, value: T) {
        val key = cacheKey(key) ?: return
        scope.launch {
            // Snapshots are written through cacheWriter on the scope, so the caller never waits
            // on the write and a failed write is ignored.
            runCatching { cacheWriter(key, json.encodeToString(serializer, value)) }
        }
    }

    private fun invalidateCache(key: String) {
        val key = cacheKey(key) ?: return
        scope.launch {
            // A blank value is what readCache treats as no snapshot.
            runCatching { cacheWriter(key, "") }
        }
    }

    // ---- boot / sign-out ----------------------------------------------------------
    private fun reset() {
        // The key is stored before anything is read, so ensureSession sees this session as handled
        // and does not call reset again.
        sessionKey = sessionKeyProvider()
        lastRefreshMillis = 0L
        inFlight.clear()
        // A status check still running for the last session must not block this one's.
        refreshing = false
        inboxFetchedAt.clear()

        // Status is read first because it decides whether the other snapshots may be read at all.
        val cachedStatus = readCache("status", HrStatus.serializer())

        statusState.value = cachedStatus

        // Cached snapshots are a session's copy, not an authorisation — so they
        // are read only once the cached status itself says the module is open
        // and we are on the team, and one starting signed out has no session to read
        // under. The open request and the inbox are never read from disk.
        val open = cachedStatus?.let { it.on && it.employee } == true
        meState.value = HrLoad(value = if (open) readCache("me", HrMe.serializer()) else null, kept = true)

        teamState.value = HrLoad(value = if (open) readCache("team", HrTeam.serializer()) else null, kept = true)

        documentsState.value = HrLoad(value = if (open) readCache("documents", HrDocuments.serializer()) else null, kept = true)

        requestsState.value = HrLoad(value = if (open) readCache("requests", ListSerializer(HrRequest.serializer())) else null, kept = true)

        // The inbox and the open request always start empty, whatever is on disk.
        inboxState.value = HrLoad()
        requestState.value = RequestState()
    }

    private fun ensureSession() {
        // A different key, including a change to or from signed out, wipes all state and reads the
        // new session's snapshots.
        if (sessionKey != sessionKeyProvider()) reset()
    }

    private val isOpen: Boolean
        get() {
            // The session is checked first, so state left from another session is gone before the
            // answer is given.
            ensureSession()
            val current = statusState.value ?: return false
            return sessionKeyProvider() != null && current.on && current.employee
        }

    // ---- running them -----------------------------------------------------
    private fun launchFetch(key: String, block: suspend () -> Unit) {
        // A duplicate is dropped without telling the caller; the earlier fetch fills the same
        // state.
        if (!inFlight.add(key)) return
        val session = sessionKeyProvider()
        scope.launch {
            try {
                block()
            } finally {
                // The key is freed even when the block fails or is cancelled, so a later fetch is
                // not blocked for good.
                // After a session change, reset has cleared the keys and the new session may hold this one.
                if (sessionKeyProvider() == session) inFlight.remove(key)
            }
        }
    }

    private suspend fun <T> runGuarded(key: String, block: suspend () -> Outcome<T>): Outcome<T> {
        // Unlike launchFetch, a duplicate gets a failed outcome at once instead of waiting for the
        // first one.
        if (!inFlight.add(key)) {
            return Outcome(false, message = "It is already being sent")
        }
        return try {
            block()
        } finally {
            inFlight.remove(key)
        }
    }

    /** The server's own message when it sent one, otherwise a general one. */
    private fun errorMessage(result: ApiResult<*>): String =
        (result as? ApiResult.Failure)?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong"

    private fun <T> withError(state: HrLoad<T>, result: ApiResult<*>): HrLoad<T> =
        state.copy(loading = false, failed = state.value == null, stale = state.value != null, message = errorMessage(result))

    private fun applyStatus(status: HrStatus) {
        statusState.value = status
        // Status is written even when the module is off, so the next start sees it is off and
        // skips reading the other snapshots.
        writeCache("status", HrStatus.serializer(), status)

        // Once the module is off or the owner is no longer on the team, nothing
        // read before may stay on screen or on disk.
        if (!status.on || !status.employee) {
            meState.value = HrLoad()
            teamState.value = HrLoad()
            documentsState.value = HrLoad()
            requestsState.value = HrLoad()
            inboxState.value = HrLoad()
            requestState.value = RequestState()
            listOf("me", "team", "documents", "requests").forEach { invalidateCache(it) }
        }
    }

    // ---- refresh -------------------------------------------------------------------
    fun refresh(force: Boolean = false) {
        ensureSession()
        if (sessionKeyProvider() == null || refreshing) return
        val current = statusState.value
        val open = current != null && current.on && current.employee
        // An open module is checked every minute and a closed one every ten. With the last refresh
        // at 1_000_000 and the clock at 1_050_000, an open module skips, because 50_000 < 60_000.
        val ttl = if (open) 60_000L else 600_000L
        if (!force && lastRefreshMillis != 0L && (clock() - lastRefreshMillis < ttl)) return

        refreshing = true
        val session = sessionKeyProvider()
        scope.launch {
            try {
                // An answer that comes back after the session changed is dropped: it belongs
                // neither on the new session's screens nor under its snapshot keys.
                when (val statusResult = api.fetchStatus().takeIf { sessionKeyProvider() == session } ?: return@launch) {
                    is ApiResult.Success -> {
                        // A success with no status leaves lastRefreshMillis as it was, so the next
                        // call tries again.
                        val status = statusResult.value ?: return@launch
                        lastRefreshMillis = clock()
                        applyStatus(status)
                    }
                    is ApiResult.Failure -> {
                        // `403` and `404` are the only codes that are definitive about the
                        // account. Everything else is "I don't know".
                        if (statusResult.status == 403 || statusResult.status == 404) {
                            lastRefreshMillis = clock()
                            applyStatus(HrStatus(on = false))
                        }
                    }
                    else -> Unit
                }
            } finally {
                if (sessionKeyProvider() == session) refreshing = false
            }
        }
    }

    /** Refreshes the open inbox only when it was last asked for a while ago. */
    fun refreshInboxIfStale() {
        if (!isOpen) return
        val inboxKey = "inbox"
        val last = inboxFetchedAt[inboxKey]
        if (last != null && (clock() - last) < 300_000L) return
        // The time is stored before the load, so a failed load also waits the full five minutes,
        // 300_000 ms.
        inboxFetchedAt[inboxKey] = clock()
        loadInbox()
    }

    // ---- the server in full ------------------------------------------------

    fun loadInbox() {
        if (!isOpen) return
        val session = sessionKeyProvider()
        launchFetch("inbox") {
            inboxState.update { it.copy(loading = true) }
            when (val result = api.fetchPendingRequestPage().takeIf { sessionKeyProvider() == session } ?: return@launchFetch) {
                is ApiResult.Success -> inboxState.value = HrLoad(value = result.value?.rows ?: emptyList())
                else -> inboxState.update { withError(it, result) }
            }
        }
    }

    fun refreshMe() {
        if (!isOpen) return
        val session = sessionKeyProvider()
        launchFetch("me") {
            meState.update { it.copy(loading = true) }
            when (val result = api.fetchMe().takeIf { sessionKeyProvider() == session } ?: return@launchFetch) {
                is ApiResult.Success -> {
                    val me = result.value ?: return@launchFetch
                    meState.value = HrLoad(value = me)
                    // Bank and ids are not written to the phone.
                    writeCache("me", HrMe.serializer(), me.copy(employee = me.employee.copy(bank = HrBank(), ids = HrIds())))
                }
                else -> meState.update { withError(it, result) }
            }
        }
    }

    fun refreshTeam() {
        if (!isOpen) return
        val session = sessionKeyProvider()
        launchFetch("team") {
            teamState.update { it.copy(loading = true) }
            when (val result = api.fetchTeam().takeIf { sessionKeyProvider() == session } ?: return@launchFetch) {
                is ApiResult.Success -> {
                    val team = result.value ?: return@launchFetch
                    teamState.value = HrLoad(value = team)
                    writeCache("team", HrTeam.serializer(), team)
                }
                else -> teamState.update { withError(it, result) }
            }
        }
    }

    fun refreshDocuments() {
        if (!isOpen) return
        val session = sessionKeyProvider()
        launchFetch("documents") {
            documentsState.update { it.copy(loading = true) }
            when (val result = api.fetchDocuments().takeIf { sessionKeyProvider() == session } ?: return@launchFetch) {
                is ApiResult.Success -> {
                    val documents = result.value ?: return@launchFetch
                    documentsState.value = HrLoad(value = documents)
                    writeCache("documents", HrDocuments.serializer(), documents)
                }
                else -> documentsState.update { withError(it, result) }
            }
        }
    }

    fun refreshRequests() {
        if (!isOpen) return
        val session = sessionKeyProvider()
        launchFetch("requests") {
            requestsState.update { it.copy(loading = true) }
            when (val result = api.fetchRequestPage().takeIf { sessionKeyProvider() == session } ?: return@launchFetch) {
                is ApiResult.Success -> {
                    val rows = result.value?.rows ?: return@launchFetch
                    requestsState.value = HrLoad(value = rows)
                    writeCache("requests", ListSerializer(HrRequest.serializer()), rows)
                }
                else -> requestsState.update { withError(it, result) }
            }
        }
    }

    /**
     * A change that is already being sent is not sent a second time.
     */
    suspend fun submitChange(change: HrChange): Outcome<HrChangeAnswer> {
        if (!isOpen) return Outcome(false, message = "Your profile is not open on this phone")
        // A single key covers every change, so only one change of any kind is sent at a time.
        return runGuarded("change") {
            when (val result = api.submitChange(change)) {
                is ApiResult.Success -> {
                    // The profile and the requests are fetched again right away.
                    refreshMe()
                    refreshRequests()
                    Outcome(true, result.value)
                }
                is ApiResult.Failure -> Outcome(false, message = errorMessage(result), status = result.status)
                else -> Outcome(false, message = "Something went wrong")
            }
        }
    }

    suspend fun openDocument(documentId: String): Outcome<HrDocLink> {
        if (!isOpen) return Outcome(false, message = "Your documents are not open on this phone")
        // The key carries the document id, so different documents can be opened at the same time.
        return runGuarded("link:$documentId") {
            when (val result = api.fetchDocLink(documentId)) {
                is ApiResult.Success -> {
                    val link = result.value
                    // A link with a blank url counts as a failure.
                    if (link != null && link.url.isNotBlank()) {
                        Outcome(true, link)
                    } else {
                        Outcome(false, message = "The file could not be opened")
                    }
                }
                else -> Outcome(false, message = errorMessage(result))
            }
        }
    }

    suspend fun removeDocument(documentId: String): Outcome<HrRemoved> {
        if (!isOpen) return Outcome(false, message = "Your documents are not open on this phone")
        return runGuarded("remove:$documentId") {
            when (val result = api.removeDocument(documentId)) {
                is ApiResult.Success -> {
                    documentsState.update { state ->
                        state.value?.let { documents ->
                            state.copy(value = documents.copy(
                                    documents = documents.documents.filterNot { it.id == documentId }))
                        } ?: state
                    }
                    documentsState.value.value?.let { writeCache("documents", HrDocuments.serializer(), it) }
                    Outcome(true, result.value)
                }
                else -> Outcome(false, message = errorMessage(result))
            }
        }
    }

    // ---- the open request ------------------------------------------------

    fun refreshRequest(requestId: String) {
        // Not open: the sheet keeps only the id and nothing is fetched.
        if (!isOpen) { requestState.value = RequestState(id = requestId); return }

        if (requestState.value.id != requestId) {
            // The sheet first shows the row already held in one of the lists, if there is one.
            val fromLists = inboxState.value.value.orEmpty() + requestsState.value.value.orEmpty()
            val cached = fromLists.find { it.id == requestId }
            requestState.value = RequestState(
                id = requestId,
                data = HrLoad(value = cached?.copy(), kept = true),
            )
        }

        // This fetch runs even when the sheet already shows this request, so opening it again
        // brings the latest.
        val session = sessionKeyProvider()
        launchFetch("request:$requestId") {
            // Every update checks the id, because the owner may open another request while this
            // one loads.
            requestState.update { if (it.id == requestId) it.copy(data = it.data.copy(loading = true, failed = false)) else it }
            val result = api.fetchRequest(requestId).takeIf { sessionKeyProvider() == session } ?: return@launchFetch

            // Don't overwrite the sheet if the owner moved on
            requestState.update {
                if (it.id == requestId) {
                    val data = if (result is ApiResult.Success) HrLoad(value = result.value) else withError(it.data, result)
                    it.copy(data = data)
                } else {
                    it
                }
            }
        }
    }

    // The key keeps a second tap from sending the same action again while the first is on its way.
    private suspend fun runRequestAction(
        requestId: String,
        key: String,
        action: suspend () -> ApiResult<HrRequest>,
    ): Outcome<HrRequest> = runGuarded(key) {
        requestState.update { if (it.id == requestId) it.copy(busy = true, problem = null) else it }
        when (val result = action()) {
            is ApiResult.Success -> {
                val updated = result.value
                requestState.update {
                    if (it.id == requestId) {
                        // A success with no body keeps what the sheet already showed.
                        val shown = updated?.copy() ?: it.data.value
                        it.copy(data = HrLoad(value = shown), busy = false)
                    } else {
                        it
                    }
                }

                // The open inbox cannot keep a request that no longer waits on the owner.
                inboxState.update { inbox -> inbox.copy(value = inbox.value?.filter { it.id != requestId }) }

                // Another screen still holds the request as it was when this sheet
                // opened: patching it here spares that screen a trip to the server
                updated?.let { decided ->
                    requestsState.update { state ->
                        val replaced = state.value?.map { if (it.id == requestId) decided else it }
                        state.copy(value = replaced)
                    }
                }

                // Both lists are fetched again.
                loadInbox()
                refreshRequests()

                Outcome(true, updated)
            }
            is ApiResult.Failure -> {
                // 409 means the request was decided elsewhere. The sheet is fetched again and the
                // inbox reloaded, so the new state is shown.
                val conflict = result.status == 409
                val message = errorMessage(result)

                requestState.update {
                    if (it.id == requestId) {
                        it.copy(
                            busy = false,
                            problem = if (conflict) "Someone else has just decided this request." else message,
                        )
                    } else {
                        it
                    }
                }

                if (conflict) { refreshRequest(requestId); loadInbox() }
                Outcome(false, message = message, status = result.status)
            }
            else -> {
                requestState.update { if (it.id == requestId) it.copy(busy = false) else it }
                Outcome(false, message = "Something went wrong")
            }
        }
    }

    suspend fun decideRequest(requestId: String, approve: Boolean, note: String): Outcome<HrRequest> {
        if (!isOpen) return Outcome(false, message = "Requests are not open on this phone")
        // Approving needs no note, but a rejection must give a reason. The note is sent trimmed.
        if (!approve && note.isBlank()) return Outcome(false, message = "Write why it is not approved")

        // Deciding and taking back use different keys, so both can be in flight for the same
        // request.
        val outcome = runRequestAction(requestId, "act:$requestId") {
            api.decideRequest(requestId, approve, note.trim())
        }

        val request = outcome.value
        if (outcome.ok && request != null) {
            // The result text is set only after success, and only when the sheet still shows this
            // request.
            requestState.update { if (it.id == requestId) it.copy(done = HrTextFormatter.describeRequestOutcome(request, approve)) else it }
        }
        return outcome
    }

    suspend fun cancelRequest(requestId: String): Outcome<HrRequest> {
        if (!isOpen) return Outcome(false, message = "Requests are not open on this phone")
        val outcome = runRequestAction(requestId, "cancel:$requestId") { api.cancelRequest(requestId) }
        if (outcome.ok) {
            requestState.update { if (it.id == requestId) it.copy(done = "Taken back.") else it }
        }
        return outcome
    }
}
