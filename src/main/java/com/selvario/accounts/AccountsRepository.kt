package com.selvario.accounts

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import api.ApiResult

/**
 * Data access for accounts.
 */
class AccountsRepository(
    private val client: HttpClient,
    private val responseScope: CoroutineScope = CoroutineScope(
        Dispatchers.Main.immediate + SupervisorJob() + CoroutineName("AccountsResponseCallbacks"),
    ),
) {

    /** Jobs in flight, keyed by the caller-supplied key. */
    private val jobs = HashMap<String, Job>()

    /**
     * Launches suspend [block] on [responseScope] under [key], cancelling any job
     * still registered under the same key; the key is released when the block ends.
     */
    operator fun invoke(key: String, block: suspend () -> Unit) {
        // Cancelling first means only the newest block for a key keeps running; the older one
        // stops at its next suspension point.
        jobs[key]?.cancel()
        val job = responseScope.launch {
            try {
                block()
            } finally {
                // Runs on normal completion, failure and cancellation alike.
                jobs.remove(key)
            }
        }
        jobs[key] = job
    }

    /**
     * Network and HTTP errors arrive as ApiResult.Failure; only cancellation is thrown.
     */
    suspend fun getAccStatus(): ApiResult<AccStatus> =
        FetchAccountStatus(client)()

    suspend fun getClaimPage(page: Int): ApiResult<AccClaimPage> =
        FetchClaimPage(client, page)()
}
