/*
 * Holds the phone's accounts state (status, expense heads, claims, local drafts, the approval
 * queue and the selected claim or approval) as StateFlows, fills them from AccountsApi, and caches
 * them per account through the injected reader and writer. Most public entry points first call
 * reloadIfAccountChanged; on a switch this cancels the old account's loads and rebuilds state from
 * that account's cache. Loads start only when the current status allows that section. Background
 * loads go through runOnce and user actions through runExclusive, sharing the inFlight key set so
 * that duplicate work is refused. Shared flows are updated with compareAndSet retry loops, so a
 * write made in between by another coroutine is not overwritten.
 */
package com.selvario.accounts

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import api.ApiResult

/**
 * Keeps the Accounts state for the phone and caches it per account.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class AccountsRepository(
    private val api: AccountsApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val cacheReader: (String) -> String? = { null },
    private val cacheWriter: suspend (String, String) -> Unit = { _, _ -> },
    private val accountIdSource: () -> String? = { null },
    private val billStore: AccFileStore? = null,
    private val idFactory: () -> String = { newId() },
) {
    // Unknown keys are ignored and parsing is lenient. Nulls are left out on write, and on read a
    // null for a non-null field or an unknown enum value takes the field's default.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    // Null means no status has been cached or fetched for this account, so isAccountsOpen is
    // false.
    private val _status: MutableStateFlow<AccStatus?> = MutableStateFlow(null)
    val statusState: StateFlow<AccStatus?> = _status

    private val _heads: MutableStateFlow<AccLoad<List<AccHead>>> = MutableStateFlow(AccLoad())
    val headsState: StateFlow<AccLoad<List<AccHead>>> = _heads

    private val _claims: MutableStateFlow<AccLoad<List<AccClaimRow>>> = MutableStateFlow(AccLoad())
    val claimsState: StateFlow<AccLoad<List<AccClaimRow>>> = _claims

    // Set from page totals by the claim loads; loadMoreClaims does nothing while it is false.
    private val _hasMore: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val hasMoreState: StateFlow<Boolean> = _hasMore

    private val _selectedClaim: MutableStateFlow<ClaimState> = MutableStateFlow(ClaimState())
    val selectedClaimState: StateFlow<ClaimState> = _selectedClaim

    private val _drafts: MutableStateFlow<List<AccDraft>> = MutableStateFlow(emptyList())
    val draftsState: StateFlow<List<AccDraft>> = _drafts

    // Keys of drafts whose submit is running; sendDraft adds the key inside its exclusive block
    // and removes it in finally.
    private val _sendingIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
    val sendingIdsState: StateFlow<Set<String>> = _sendingIds

    private val _waiting: MutableStateFlow<AccLoad<List<AccClaimRow>>> = MutableStateFlow(AccLoad())
    val waitingState: StateFlow<AccLoad<List<AccClaimRow>>> = _waiting

    private val _approval: MutableStateFlow<ApprovalState> = MutableStateFlow(ApprovalState())
    val approvalState: StateFlow<ApprovalState> = _approval

    // Time of the last status fetch that counted. Zero means never, so the next refreshStatus
    // fetches regardless of age.
    private var lastStatusCheck = 0L
    // Stops a second status fetch while one is running. It is set before the launch and cleared in
    // the coroutine's finally.
    private var refreshing = false
    // The account that the state and cache keys belong to; it is compared with accountIdSource()
    // to notice a switch.
    private var loadedAccountId: String? = null
    // Last claims page loaded. Zero means the first page is not loaded, so loadMoreClaims refuses
    // to run.
    private var pageNumber = 0
    // When the claims list was last requested by refreshClaimsIfStale; zero means never.
    private var lastClaimsLoad = 0L
    // Keys of running work for both runOnce and runExclusive; add returning false is how a
    // duplicate is detected.
    private val inFlight = mutableSetOf<String>()
    // The loads that runOnce started for the account whose state is shown.
    private var accountJobs = SupervisorJob(scope.coroutineContext[Job])
    // Full claims fetched this session, keyed by id; selectClaim shows them at once while the
    // fresh copy loads.
    private val claimsById = mutableMapOf<String, AccClaim>()

    // The data is tied to the id so that a result arriving after the user picked another claim can
    // be recognised and dropped.
    data class ClaimState(val id: String? = null, val data: AccLoad<AccClaim> = AccLoad())

    // Busy is true while submitApproval runs; done holds the success message and problem the
    // failure text shown for this id.
    data class ApprovalState(
        val id: String? = null,
        val data: AccLoad<AccClaim> = AccLoad(),
        val busy: Boolean = false,
        val done: String? = null,
        val problem: String? = null,
    )

    // Status carries the HTTP status only when the result was an ApiResult.Failure; message is
    // empty on success.
    data class Outcome<T>(val ok: Boolean, val value: T? = null, val message: String = "", val status: Int? = null)

    // State is loaded from cache in the constructor, so cacheReader runs on the thread that builds
    // the repository.
    init {
        reloadAll()
    }

    // Cache keys are scoped per account as "acc:<id>:<name>", for the account whose state is loaded,
    // so a load that ends after a switch is cached under its own account. With no account, nothing
    // is read or written.
    private fun cacheKey(name: String): String? {
        val id = loadedAccountId ?: return null
        return "acc:$id:$name"
    }

    // A blank entry, or any failure reading or decoding, gives null, so a cleared or corrupt entry
    // acts as missing.
    private fun <T> readCache(name: String, serializer: KSerializer<T>): T? {
        val key = cacheKey(name) ?: return null
        val text = runCatching { cacheReader(key) }.getOrNull() ?: return null
        if (text.isBlank()) return null
        return runCatching { json.decodeFromString(serializer, text) }.getOrNull()
    }

    // The key is computed before the launch, so the value lands under the account loaded at call
    // time even if a switch follows. Write failures are swallowed.
    private fun <T> writeCache(name: String, serializer: KSerializer<T>, value: T) {
        val key = cacheKey(name) ?: return
        scope.launch {
            runCatching { cacheWriter(key, json.encodeToString(serializer, value)) }
        }
    }

    // Writes an empty string, which readCache treats as absent.
    private fun clearCache(name: String) {
        val key = cacheKey(name) ?: return
        scope.launch {
            runCatching { cacheWriter(key, "") }
        }
    }

    // Uses the account id at call time, not loadedAccountId; for account "7" and key "k1" the name
    // is "accounts-bill-7-k1.jpg".
    private fun billFileName(key: String) = "accounts-bill-${accountIdSource().orEmpty()}-$key.jpg"

    // Clears only in-memory per-account state; status, heads, claims and drafts are set by
    // reloadAll from cache.
    private fun resetState() {
        claimsById.clear()
        pageNumber = 0
        lastClaimsLoad = 0L
        _hasMore.value = false
        _selectedClaim.value = ClaimState()
        _waiting.value = AccLoad()
        _approval.value = ApprovalState()
        _sendingIds.value = emptySet()
    }

    // loadedAccountId must be set first because cacheKey reads it for every readCache below.
    private fun reloadAll() {
        loadedAccountId = accountIdSource()
        // Forces the next refreshStatus to fetch for the new account.
        lastStatusCheck = 0L
        // Keys from the previous account are forgotten and its running jobs cancelled, so they can
        // neither block the new account nor write into its state.
        accountJobs.cancel()
        // The new supervisor is a child of the scope's Job, so cancelling the scope also cancels
        // account loads.
        accountJobs = SupervisorJob(scope.coroutineContext[Job])
        inFlight.clear()
        resetState()
        // The cached status decides whether cached heads and claims are shown; drafts are read
        // whatever the status.
        val status = readCache("status", AccStatus.serializer())
        _status.value = status
        val usable = status?.isUsable() == true && status.claim
        // kept = true marks these lists as coming from cache; selectClaim leaves a kept list
        // untouched, and the loads replace it with fresh AccLoad values.
        _heads.value = AccLoad(value = if (usable) readCache("heads", ListSerializer(AccHead.serializer())) else null, kept = true)
        _claims.value = AccLoad(value = if (usable) readCache("claims", ListSerializer(AccClaimRow.serializer())) else null, kept = true)
        _drafts.value = readCache("drafts", ListSerializer(AccDraft.serializer())) ?: emptyList()
    }

    private fun reloadIfAccountChanged() {
        if (loadedAccountId != accountIdSource()) reloadAll()
    }

    // Fetches status in the background unless there is no account, a fetch is running, or the last
    // check is recent.
    fun refreshStatus(force: Boolean = false) {
        reloadIfAccountChanged()
        if (accountIdSource() == null || refreshing) return
        val current = _status.value
        val stillValid = current?.isUsable() == true
        // With a usable status checked at 100_000, a call at 150_000 returns (50_000 < 60_000) and
        // one at 170_000 fetches; an unusable status waits 600_000. force skips the wait.
        if (!force && lastStatusCheck != 0L && clock() - lastStatusCheck < if (stillValid) 60_000 else 600_000) return
        // Set before launching so that a second call made before the coroutine starts is refused.
        refreshing = true
        scope.launch {
            try {
                when (val result = api.fetchStatus()) {
                    is ApiResult.Success -> {
                        val status = result.value
                        // A success with no body leaves lastStatusCheck alone, so the next call
                        // tries again.
                        if (status != null) {
                            lastStatusCheck = clock()
                            applyStatus(status)
                        }
                    }
                    is ApiResult.Failure -> {
                        // 403 and 404 are taken as accounts being off for this account and count
                        // as a check. Other failures are not recorded and are retried on the next
                        // call.
                        if (result.status == 403 || result.status == 404) {
                            lastStatusCheck = clock()
                            applyStatus(AccStatus(on = false))
                        }
                    }
                    else -> Unit
                }
            } finally {
                refreshing = false
            }
        }
    }

    // Publishes and caches the status, then clears every section it no longer allows so no stale
    // rows stay visible.
    private fun applyStatus(status: AccStatus) {
        _status.value = status
        writeCache("status", AccStatus.serializer(), status)
        // Both the in-memory lists and their cache entries are blanked, so a later reloadAll will
        // not show them either.
        if (!status.isUsable() || !status.claim) {
            _claims.value = AccLoad()
            _heads.value = AccLoad()
            _hasMore.value = false
            pageNumber = 0
            _selectedClaim.value = ClaimState()
            clearCache("claims")
            clearCache("heads")
        }
        if (!status.isUsable() || !status.approve) {
            _waiting.value = AccLoad()
            _approval.value = ApprovalState()
        }
        // claimsById survives a status that only turns claims off; it is cleared only when
        // accounts as a whole are unusable.
        if (!status.isUsable()) claimsById.clear()
    }

    // Checking this notices an account switch first, so gates always judge the current account's
    // status.
    private fun isAccountsOpen(): Boolean {
        reloadIfAccountChanged()
        return accountIdSource() != null && _status.value?.isUsable() == true
    }

    private fun isClaimsOpen(): Boolean = isAccountsOpen() && _status.value?.claim == true

    private fun isApprovalsOpen(): Boolean = isAccountsOpen() && _status.value?.approve == true

    // Loads claims at most once every 300_000 ms (five minutes).
    fun refreshClaimsIfStale() {
        if (!isAccountsOpen()) return
        // The time is stamped before loading, so a failed or skipped load also waits out the five
        // minutes.
        if (lastClaimsLoad != 0L && clock() - lastClaimsLoad < 300_000) return
        lastClaimsLoad = clock()
        loadClaims()
    }

    // Starts block unless the same key is running, so repeat calls during a load are dropped
    // rather than queued. The job is a child of the current accountJobs, so reloadAll cancels it.
    private fun runOnce(key: String, block: suspend () -> Unit) {
        if (!inFlight.add(key)) return
        val jobs = accountJobs
        scope.launch(jobs) {
            try {
                block()
            } finally {
                // A job of an earlier account leaves the key alone: it may be the new account's.
                if (jobs === accountJobs) inFlight.remove(key)
            }
        }
    }

    // Failed is set only when there is nothing to show. With an old value it is kept and marked
    // stale, e.g. three cached heads plus a failure gives failed=false, stale=true, value
    // unchanged.
    private fun <T> withProblem(current: AccLoad<T>, result: ApiResult<*>): AccLoad<T> =
        current.copy(loading = false, failed = current.value == null, stale = current.value != null, message = errorMessage(result))

    // Non-failure results and blank server messages both give the generic text.
    private fun errorMessage(result: ApiResult<*>): String =
        (result as? ApiResult.Failure)?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong"

    // Fetches the expense heads once claims are allowed, marking them loading first and keeping
    // any current value on failure.
    fun loadHeads() {
        if (!isClaimsOpen()) return
        runOnce("heads") {
            // compareAndSet retries if another coroutine changed the flow between read and write,
            // so that change is not lost.
            do {
                val old = _heads.value
            } while (!_heads.compareAndSet(old, old.copy(loading = true)))
            when (val result = api.fetchHeads()) {
                is ApiResult.Success -> {
                    // A success without a body is stored and cached as an empty list.
                    val items = result.value?.items.orEmpty()
                    _heads.value = AccLoad(items)
                    writeCache("heads", ListSerializer(AccHead.serializer()), items)
                }
                else -> {
                    do {
                        val old = _heads.value
                    } while (!_heads.compareAndSet(old, withProblem(old, result)))
                }
            }
        }
    }

    // Always reloads from page 1, replacing the list and resetting paging.
    fun loadClaims() {
        if (!isClaimsOpen()) return
        runOnce("claims") {
            do {
                val old = _claims.value
            } while (!_claims.compareAndSet(old, old.copy(loading = true)))
            when (val result = api.fetchClaimPage(1)) {
                is ApiResult.Success -> {
                    // A success without a body returns, leaving the state untouched.
                    val page = result.value ?: return@runOnce
                    pageNumber = 1
                    // For example 20 items with a total of 45 gives hasMore = true.
                    _hasMore.value = page.items.size < page.total
                    _claims.value = AccLoad(page.items)
                    writeCache("claims", ListSerializer(AccClaimRow.serializer()), page.items)
                }
                else -> {
                    do {
                        val old = _claims.value
                    } while (!_claims.compareAndSet(old, withProblem(old, result)))
                }
            }
        }
    }

    // Appends the next claims page. It needs the first page loaded and more rows reported.
    fun loadMoreClaims() {
        if (!isClaimsOpen() || !_hasMore.value) return
        if (pageNumber < 1) return
        runOnce("claims-more") {
            val next = pageNumber + 1
            // pageNumber is read inside the coroutine, and failures change nothing, so a later
            // call retries the same page.
            when (val result = api.fetchClaimPage(next)) {
                is ApiResult.Success -> {
                    val page = result.value ?: return@runOnce
                    // Duplicates by id keep the first occurrence, covering rows that shift between
                    // pages; 20 rows plus a page of 20 with one repeat gives 39.
                    val merged = (_claims.value.value.orEmpty() + page.items).distinctBy { it.id }
                    pageNumber = next
                    // An empty page stops paging even if the total is not reached; 39 merged
                    // against a total of 45 keeps hasMore true.
                    _hasMore.value = page.items.isNotEmpty() && merged.size < page.total
                    // Only the value changes, so loading and message flags set by other writers
                    // stay.
                    do {
                        val old = _claims.value
                    } while (!_claims.compareAndSet(old, old.copy(value = merged)))
                }
                else -> Unit
            }
        }
    }

    // Loads the first page of claims waiting for approval and records the page total as the
    // status's waiting count.
    fun loadWaitingList() {
        if (!isApprovalsOpen()) return
        runOnce("waiting") {
            do {
                val old = _waiting.value
            } while (!_waiting.compareAndSet(old, old.copy(loading = true)))
            when (val result = api.fetchApprovalPage(1)) {
                is ApiResult.Success -> {
                    val page = result.value ?: return@runOnce
                    // This replaces the whole AccLoad, clearing loading and any earlier message.
                    _waiting.value = AccLoad(page.items)
                    do {
                        // If no status is loaded it stays null.
                        val old = _status.value
                    } while (!_status.compareAndSet(old, old?.copy(waiting = page.total)))
                }
                else -> {
                    do {
                        val old = _waiting.value
                    } while (!_waiting.compareAndSet(old, withProblem(old, result)))
                }
            }
        }
    }

    // With claims closed only the id is recorded and nothing loads. Otherwise a new id shows any
    // claim already in claimsById while the fresh copy is fetched.
    fun selectClaim(id: String) {
        if (!isClaimsOpen()) {
            _selectedClaim.value = ClaimState(id)
            return
        }
        if (_selectedClaim.value.id != id) {
            _selectedClaim.value = ClaimState(id, AccLoad(claimsById[id]))
        }
        // The key includes the id, so different claims can load at once while reselecting the same
        // id during its load is dropped.
        runOnce("claim:$id") {
            // Loading is marked only if this id is still selected; otherwise the state is written
            // back unchanged.
            do {
                val old = _selectedClaim.value
            } while (!_selectedClaim.compareAndSet(
                    old,
                    if (old.id == id) old.copy(data = old.data.copy(loading = true, failed = false)) else old,
                ))
            val result = api.fetchClaim(id)
            if (result is ApiResult.Success) {
                val claim = result.value
                if (claim != null) {
                    // Kept so a later selection of this claim can show it before its fetch ends.
                    claimsById[id] = claim
                    val page = _claims.value
                    // Only a fresh list is patched, and only when its row for this id differs from
                    // the fetched claim; the cache gets the first 20 rows.
                    if (!page.kept) {
                        val values = page.value
                        if (values != null && values.any { it.id == id && it != claim.toRow() }) {
                            val updated = values.map { if (it.id == id) claim.toRow() else it }
                            _claims.value = page.copy(value = updated)
                            // Only the first 20 rows are cached, the same limit sendDraft uses.
                            writeCache("claims", ListSerializer(AccClaimRow.serializer()), updated.take(20))
                        }
                    }
                }
            }
            // The result is dropped if the user moved to another claim; a success may set a null
            // value when the body was empty.
            do {
                val old = _selectedClaim.value
            } while (!_selectedClaim.compareAndSet(
                    old,
                    when {
                        old.id != id -> old
                        result is ApiResult.Success -> old.copy(data = AccLoad(result.value))
                        else -> old.copy(data = withProblem(old.data, result))
                    },
                ))
        }
    }

    // Searches the current account's drafts, after noticing any switch.
    fun findDraft(key: String): AccDraft? {
        reloadIfAccountChanged()
        return _drafts.value.firstOrNull { it.key == key }
    }

    // Returns null with no account, with no billStore, or when loading fails.
    suspend fun loadBill(key: String): ByteArray? {
        reloadIfAccountChanged()
        if (accountIdSource() == null) return null
        return runCatching { billStore?.loadFile(billFileName(key)) }.getOrNull()
    }

    // Saves a new or edited draft with its bill photo and returns its key, or null when no account
    // is set.
    suspend fun saveDraft(
        amount: String,
        day: String,
        headId: String,
        headName: String,
        note: String,
        photo: ByteArray?,
        removePhoto: Boolean,
        oldKey: String?,
    ): String? {
        reloadIfAccountChanged()
        if (accountIdSource() == null) return null
        // A null or unknown oldKey creates a new draft with a fresh id; an edit keeps its key,
        // madeAt and tries.
        val previous = _drafts.value.firstOrNull { it.key == oldKey }
        val key = previous?.key ?: idFactory()
        // A new photo wins over removePhoto. Store failures are ignored here, but kept below still
        // reflects the request.
        when {
            photo != null -> runCatching { billStore?.saveFile(billFileName(key), photo) }
            removePhoto && previous?.photo == true -> runCatching { billStore?.deleteFile(billFileName(key)) }
        }
        // A new photo counts only if there is a store; with photo given and billStore null, photo
        // is false.
        val kept = when {
            photo != null -> billStore != null
            removePhoto -> false
            else -> previous?.photo == true
        }
        // problem is reset so an edited draft no longer shows its last send error.
        val draft = AccDraft(
            key = key,
            amount = amount.trim(),
            day = day,
            headId = headId,
            headName = headName,
            note = note.trim(),
            photo = kept,
            madeAt = previous?.madeAt ?: clock(),
            tries = previous?.tries ?: 0,
            problem = "",
        )
        // Only the newest 20 drafts are kept; photos of the dropped ones are deleted.
        val updated = (listOf(draft) + _drafts.value.filter { it.key != key }).also { list ->
            list.drop(20).forEach { gone ->
                if (gone.photo) runCatching { billStore?.deleteFile(billFileName(gone.key)) }
            }
        }.take(20)
        // Published before persistDrafts, which writes whatever the flow holds when it is called.
        _drafts.value = updated
        persistDrafts()
        return key
    }

    // The write is launched in the background; a later call writes the newer list.
    private fun persistDrafts() {
        writeCache("drafts", ListSerializer(AccDraft.serializer()), _drafts.value)
    }

    // Counts one more try and keeps the message on the draft so it can be shown.
    private fun recordDraftFailure(key: String, message: String) {
        do {
            val old = _drafts.value
        } while (!_drafts.compareAndSet(
                old,
                old.map { if (it.key == key) it.copy(tries = it.tries + 1, problem = message) else it },
            ))
        persistDrafts()
    }

    // Validates the draft, submits it with its photo and, on success, moves it out of drafts into
    // the claims list.
    suspend fun sendDraft(key: String): Outcome<AccClaim> {
        if (!isClaimsOpen()) return Outcome(false, message = "Claims are not open on this phone")
        val draft = _drafts.value.firstOrNull { it.key == key }
            ?: return Outcome(false, message = "This claim is no longer on this phone")
        // Local checks run before any network call; without a loaded status the date is checked
        // against an empty today.
        val problem = ClaimTexts.submitError(draft.amount, draft.day, draft.headId, draft.note, _status.value?.today.orEmpty())
        // A local problem is stored on the draft without counting a try.
        if (problem != null) {
            do {
                val old = _drafts.value
            } while (!_drafts.compareAndSet(old, old.map { if (it.key == key) it.copy(problem = problem) else it }))
            persistDrafts()
            return Outcome(false, message = problem)
        }
        // A second send of the same draft while one runs returns the busy Outcome immediately
        // instead of waiting.
        return runExclusive("send:$key", "It is already being sent") {
            do {
                val old = _sendingIds.value
            } while (!_sendingIds.compareAndSet(old, old + key))
            try {
                // A missing or unreadable photo is sent as null rather than failing the submit.
                val photo = if (draft.photo) runCatching { billStore?.loadFile(billFileName(draft.key)) }.getOrNull() else null
                when (val result = api.submitClaim(draft, photo)) {
                    is ApiResult.Success -> {
                        val claim = result.value?.claim
                        // The draft stays on the phone with the failure recorded, so it can be
                        // sent again.
                        if (claim == null) {
                            recordDraftFailure(key, "The server did not answer with the claim. Send it again")
                            Outcome<AccClaim>(false, message = "The server did not answer with the claim. Send it again")
                        } else {
                            // The photo and draft are removed only after the server returns the
                            // claim. The claim goes to the top of the list, replacing any row with
                            // the same id.
                            if (draft.photo) runCatching { billStore?.deleteFile(billFileName(draft.key)) }
                            do {
                                val old = _drafts.value
                            } while (!_drafts.compareAndSet(old, old.filter { it.key != key }))
                            persistDrafts()
                            claimsById[claim.id] = claim
                            val merged = listOf(claim.toRow()) + _claims.value.value.orEmpty().filter { it.id != claim.id }
                            // A new AccLoad clears loading, failed and stale flags left by earlier
                            // loads.
                            _claims.value = AccLoad(merged)
                            writeCache("claims", ListSerializer(AccClaimRow.serializer()), merged.take(20))
                            Outcome(true, claim)
                        }
                    }
                    is ApiResult.Failure -> {
                        val message = errorMessage(result)
                        recordDraftFailure(key, message)
                        Outcome<AccClaim>(false, message = message, status = result.status)
                    }
                    else -> {
                        recordDraftFailure(key, "Something went wrong")
                        Outcome<AccClaim>(false, message = "Something went wrong")
                    }
                }
            } finally {
                // Runs even on failure or cancellation, so the draft never stays shown as sending.
                do {
                    val old = _sendingIds.value
                } while (!_sendingIds.compareAndSet(old, old - key))
            }
        }
    }

    // Unlike runOnce, this runs in the caller's coroutine and returns the block's Outcome, and it
    // is not cancelled by an account switch.
    private suspend fun <T> runExclusive(key: String, busyMessage: String, block: suspend () -> Outcome<T>): Outcome<T> {
        if (!inFlight.add(key)) return Outcome(false, message = busyMessage)
        return try {
            block()
        } finally {
            inFlight.remove(key)
        }
    }

    // Unlike selectClaim there is no prefill; switching to another id starts from empty data.
    fun selectApproval(id: String) {
        if (!isApprovalsOpen()) {
            _approval.value = ApprovalState(id = id)
            return
        }
        // Reselecting the shown id keeps its data while it refreshes.
        if (_approval.value.id != id) _approval.value = ApprovalState(id = id)
        runOnce("approval:$id") {
            do {
                val old = _approval.value
            } while (!_approval.compareAndSet(
                    old,
                    if (old.id == id) old.copy(data = old.data.copy(loading = true, failed = false)) else old,
                ))
            val result = api.fetchApproval(id)
            do {
                val old = _approval.value
            } while (!_approval.compareAndSet(
                    old,
                    when {
                        old.id != id -> old
                        result is ApiResult.Success -> old.copy(data = AccLoad(result.value))
                        else -> old.copy(data = withProblem(old.data, result))
                    },
                ))
        }
    }

    // Sends an approve or reject decision, then updates the detail, the waiting list and the
    // waiting count.
    suspend fun submitApproval(id: String, approve: Boolean, reason: String): Outcome<AccClaim> {
        if (!isApprovalsOpen()) return Outcome(false, message = "Approvals are not open on this phone")
        // A rejection needs at least three characters after trimming, so "no" is refused.
        if (!approve && reason.trim().length < 3) return Outcome(false, message = "Write why it is not approved")
        return runExclusive("act:$id", "It is already being sent") {
            do {
                val old = _approval.value
            } while (!_approval.compareAndSet(old, if (old.id == id) old.copy(busy = true, problem = null) else old))
            when (val result = api.actOnApproval(id, approve, reason.trim())) {
                is ApiResult.Success -> {
                    val claim = result.value
                    // The returned claim replaces the data, or the old data stays if the body was
                    // empty, and done gets the decision message.
                    do {
                        val old = _approval.value
                    } while (!_approval.compareAndSet(
                            old,
                            if (old.id == id) old.copy(
                                data = AccLoad(claim?.copy() ?: old.data.value),
                                busy = false,
                                done = claim?.let { value -> ClaimTexts.decisionMessage(value, approve) } ?: "Done.",
                            ) else old,
                        ))
                    // The row is removed and the count lowered at once, floored at zero; with no
                    // status loaded the count stays null.
                    do {
                        val old = _waiting.value
                    } while (!_waiting.compareAndSet(old, old.copy(value = old.value?.filter { it.id != id })))
                    do {
                        val old = _status.value
                    } while (!_status.compareAndSet(old, old?.let { it.copy(waiting = (it.waiting - 1).coerceAtLeast(0)) }))
                    // The reload goes through runOnce, so it is skipped if a waiting-list load is
                    // already running.
                    loadWaitingList()
                    Outcome(true, claim)
                }
                is ApiResult.Failure -> {
                    // 409: the claim was already decided elsewhere; show how it stands now.
                    val gone = result.status == 409
                    // Only the text shown on screen gets the 409 suffix; the returned Outcome
                    // carries the bare message.
                    val message = errorMessage(result) + if (gone) ". This is how it stands now." else ""
                    do {
                        val old = _approval.value
                    } while (!_approval.compareAndSet(old, if (old.id == id) old.copy(busy = false, problem = message) else old))
                    if (gone) {
                        do {
                            val old = _waiting.value
                        } while (!_waiting.compareAndSet(old, old.copy(value = old.value?.filter { it.id != id })))
                        // Runs inline before returning, so the caller resumes only after the
                        // current state is fetched.
                        refreshApproval(id)
                        loadWaitingList()
                    }
                    Outcome(false, message = errorMessage(result), status = result.status)
                }
                else -> {
                    do {
                        val old = _approval.value
                    } while (!_approval.compareAndSet(old, if (old.id == id) old.copy(busy = false) else old))
                    Outcome(false, message = "Something went wrong")
                }
            }
        }
    }

    // Failures leave the shown approval as it is.
    private suspend fun refreshApproval(id: String) {
        when (val result = api.fetchApproval(id)) {
            is ApiResult.Success -> {
                do {
                    val old = _approval.value
                } while (!_approval.compareAndSet(
                        old,
                        if (old.id == id) old.copy(data = AccLoad(result.value?.copy())) else old,
                    ))
            }
            else -> Unit
        }
    }

    // Asks the server for a link to one bill of a claim; the key per id and position stops the
    // same bill being opened twice at once.
    suspend fun openBill(id: String, position: Int): Outcome<AccBillLink> {
        if (!isAccountsOpen()) return Outcome(false, message = "Accounts is not open on this phone")
        return runExclusive("bill:$id:$position", "It is already being opened") {
            when (val result = api.fetchBillLink(id, position)) {
                is ApiResult.Success -> {
                    val link = result.value
                    // A missing or blank URL counts as failure.
                    if (link != null && link.url.isNotBlank()) Outcome(true, link)
                    else Outcome(false, message = "The bill could not be opened")
                }
                is ApiResult.Failure -> Outcome(false, message = errorMessage(result), status = result.status)
                else -> Outcome(false, message = "Something went wrong")
            }
        }
    }

    companion object {
        /**
         * Builds "c" + base-36 time + "-" + two base-36 random parts joined with no separator, so
         * ids vary in length.
         */
        fun newId(): String {
            val time = Clock.System.now().toEpochMilliseconds().toString(36)
            val random = Random.nextLong().toULong().toString(36)
            val suffix = Random.nextInt(0, Int.MAX_VALUE).toString(36)
            return "c$time-$random$suffix"
        }
    }
}
