/*
 * Runs a device check-in against the server: fetch a nonce, build a hardware attestation, assemble
 * a platform-specific request, send it, and record the verdict. The public entry points start,
 * checkIn, checkIfStale and refresh all lead to runCheckIn. runCheckIn uses the mutex-guarded
 * InProgress state so only one attempt runs at a time. performCheckIn ends every path that does
 * not throw in onVerified or onFailed. A failure with retries left starts a delayed loop that
 * re-reads the stored user and reason; retryCount is shared between that loop and onFailed. The
 * state, permissions and policy are exposed as StateFlows, and the state, reason, user and
 * verification data are persisted through stateStore so later launches can resume.
 */
package app.checkin

import app.diagnostics.CheckinLog
import attestation.AttestationError
import attestation.getDPoPGenerator
import attestation.getPlayIntegrityProvider
import clock.currentTimeMillis
import com.selvario.models.CheckinRequest
import com.selvario.models.CheckinState
import com.selvario.models.MonitoringPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import network.CheckinApi
import preferences.PreferenceStore
import api.ApiResult
import storage.CheckinStateStore
import platform.Platform
import platform.PlatformDetector
import java.util.concurrent.CancellationException

/**
 * Drives the device check-in flow:
 * PENDING -> retry every 30 s up to 2 times -> VERIFIED or FAILED.
 */
class CheckinManager(
  private val checkinApi: CheckinApi,
  private val stateStore: CheckinStateStore,
  private val nonceStore: PreferenceStore,
  private val appVersion: String,
  private val installId: String,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
  /**
   * SupervisorJob keeps one failed coroutine, such as a check-in whose request building threw,
   * from cancelling the retry loop or other launches in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + dispatcher)
  /**
   * Guards each read-then-write of mutableState around InProgress, so two callers cannot both see
   * "not in progress" and start parallel attempts. Mutex is not reentrant, so nothing that runs
   * while it is held may take it again.
   */
  private val mutex = Mutex()
  private val attestor = getDPoPGenerator()

  private var started = false
  /**
   * The current retry loop, if any. refresh treats an active job here as "a retry is already
   * scheduled".
   */
  private var checkInJob: Job? = null
  /**
   * Attempts made by the retry loop so far. It is incremented in scheduleRetry, compared with
   * MAX_RETRIES in onFailed, and set back to 0 when retries run out or a check-in is verified.
   */
  private var retryCount = 0

  private val mutableState = MutableStateFlow<CheckinState>(CheckinState.Idle)
  val state: StateFlow<CheckinState> = mutableState.asStateFlow()

  private val mutablePermissions = MutableStateFlow<List<String>>(emptyList())
  val permissions: StateFlow<List<String>> = mutablePermissions.asStateFlow()

  /** Policy from the verified check-in. */
  private val mutablePolicy = MutableStateFlow<MonitoringPolicy?>(null)
  val policy: StateFlow<MonitoringPolicy?> = mutablePolicy.asStateFlow()

  /** Why the last check-in failed. */
  var lastFailureReason: String? = null
    private set

  fun start() {
    // Makes repeated calls no-ops; the flag is a plain var read and set outside any lock.
    if (started) return
    started = true
    scope.launch {
      val stored = stateStore.loadState()
      // Only an unfinished or failed stored result resumes retrying. A stored Verified leaves the
      // in-memory state at Idle, which isStale treats as stale.
      if (stored == CheckinState.Failed || stored == CheckinState.Pending) {
        mutableState.value = stored
        scheduleRetry()
      }
    }
  }

  private fun scheduleRetry() {
    // Cancelling first means at most one retry loop exists at a time; a new failure replaces the
    // loop instead of adding a second one.
    checkInJob?.cancel()
    checkInJob = scope.launch {
      // With MAX_RETRIES = 2, a first failure at count 0 waits 30 s and tries at count 1. If that
      // fails, a fresh loop waits 30 s and tries at count 2. If that also fails, onFailed sees 2
      // is not below 2 and resets the count, so the run ends after two retries.
      while (retryCount < MAX_RETRIES) {
        // The delay comes before the attempt, so a scheduled retry never fires immediately.
        delay(RETRY_INTERVAL_MS)
        retryCount++
        // Repeat with the stored user and reason.
        val userId = stateStore.loadUserId()
        val reason = stateStore.loadReason() ?: SCHEDULED_REASON
        runCheckIn(userId, reason)
        // onFailed resets retryCount to 0 once the retries are used up; that ends this loop too.
        if (mutableState.value == CheckinState.Verified || retryCount == 0) break
      }
    }
  }

  /**
   * Run a check-in now unless the last verified result is still fresh, then
   * wait up to [CHECK_TIMEOUT_MS] for a verified or failed state. A failure
   * here is not retried.
   */
  suspend fun checkIfStale(userId: String?, reason: String?): CheckinState {
    // The fresh-verified shortcut needs both conditions. Failed, Pending or Idle always trigger a
    // new attempt, even inside the TTL.
    if (!isStale() && mutableState.value == CheckinState.Verified) {
      return CheckinState.Verified
    }
    // allowRetry = false makes a failure here final: onFailed schedules no loop and sets
    // retryCount to 0.
    runCheckIn(userId, reason, allowRetry = false)
    // runCheckIn returns after its attempt, so the state is usually already final. If it was
    // skipped, this waits for the other running attempt. If the state was left Pending, no value
    // matches and the 30 s timeout maps to Failed.
    return withTimeoutOrNull(CHECK_TIMEOUT_MS) {
      state.first { it == CheckinState.Verified || it == CheckinState.Failed }
    } ?: CheckinState.Failed
  }

  /**
   * Start a check-in in the background. Unless one is in progress, the state is
   * first marked pending and the reason and user stored — only when [force]d
   * or when the last result is stale.
   */
  fun checkIn(userId: String? = null, reason: String = "install", force: Boolean = false) {
    scope.launch {
      mutex.withLock {
        // Pending is recorded only when not already running and when forced or stale. runCheckIn
        // below is called either way and makes its own in-progress check.
        if (mutableState.value != CheckinState.InProgress && (force || isStale())) {
          mutableState.value = CheckinState.Pending
          stateStore.saveState(CheckinState.Pending)
          stateStore.saveReason(reason)
          // A null userId leaves any earlier stored user in place, and retries reuse that user.
          if (userId != null) stateStore.saveUserId(userId)
        }
      }
      runCheckIn(userId, reason)
    }
  }

  /** Called on app resume: retry pending checks, re-verify stale ones. */
  fun refresh() {
    scope.launch {
      val stored = stateStore.loadState()
      if (stored == CheckinState.Pending || stored == CheckinState.Failed) {
        // A live retry loop is left alone. Control then falls to the Verified check, which cannot
        // match a stored Pending or Failed, so nothing else happens.
        if (checkInJob?.isActive != true) {
          scheduleRetry()
          return@launch
        }
      }
      if (stored == CheckinState.Verified && isStale()) {
        // force is false, but isStale was just true, so checkIn will still mark the state pending
        // and store the scheduled reason.
        checkIn(stateStore.loadUserId(), SCHEDULED_REASON)
      }
    }
  }

  /** True when the last verified/failed result is old enough (or for a different app build) to re-check. */
  private fun isStale(): Boolean {
    // Idle means no attempt has run since construction and no result was restored, so a check is
    // always due.
    if (state.value == CheckinState.Idle) return true
    val verifiedAt = stateStore.loadVerifiedAt()
    val verifiedFor = stateStore.loadVerifiedVersion()
    // Example: verifiedAt = 1,000,000 and now = 1,400,000 gives 400,000 ms, which exceeds
    // CHECK_TTL_MS (300,000), so the result is stale. A zero timestamp or a different stored
    // appVersion is stale regardless of age.
    return verifiedAt == 0L || verifiedFor != appVersion ||
      currentTimeMillis() - verifiedAt > CHECK_TTL_MS
  }

  fun close() {
    // Cancels every coroutine launched from this manager, including the retry loop. Later launches
    // on the cancelled scope do not run.
    scope.cancel()
  }

  fun stopCheckIn() {
    // Only the retry loop is stopped; an attempt already started through checkIn or checkIfStale
    // keeps running.
    checkInJob?.cancel()
    checkInJob = null
  }

  /**
   * Run one check-in attempt if none is running. Skipped — leaving state
   * untouched — when another check-in is already in progress: its answer
   * speaks for this one too. A check-in still in progress when this ends is
   * left pending.
   */
  private suspend fun runCheckIn(userId: String?, reason: String?, allowRetry: Boolean = true) {
    // The check and the switch to InProgress happen under one lock, so exactly one concurrent
    // caller gets true.
    val begun = mutex.withLock {
      if (mutableState.value == CheckinState.InProgress) {
        false
      } else {
        mutableState.value = CheckinState.InProgress
        true
      }
    }
    if (!begun) {
      CheckinLog.info("Checkin", "check-in ($reason) not started: one is already running, its answer counts for this one too")
      return
    }
    try {
      val platform = PlatformDetector.current()
      val desktop = platform == Platform.Windows || platform == Platform.Mac || platform == Platform.Linux
      if (desktop) {
        // Desktop check-ins run on the IO dispatcher.
        withContext(ioDispatcher) {
          performCheckIn(userId, reason, allowRetry)
        }
      } else {
        // Mobile and other platforms stay on the scope's dispatcher, Dispatchers.Default unless
        // one was injected.
        performCheckIn(userId, reason, allowRetry)
      }
    } finally {
      // Runs on normal return, exception and cancellation. Any path that did not reach onVerified
      // or onFailed, such as a thrown request build, leaves Pending instead of a stuck InProgress.
      if (mutableState.value == CheckinState.InProgress) mutableState.value = CheckinState.Pending
    }
  }

  private suspend fun performCheckIn(userId: String?, reason: String?, allowRetry: Boolean) {
    CheckinLog.info("Checkin", "check-in begins: platform=${PlatformDetector.current().name} reason=$reason signedIn=${userId != null} attempt=$retryCount appVersion=$appVersion")
    // Stays empty when the nonce response carries no server key. The empty value is still passed
    // to buildRequest and checkinApi.checkIn.
    var serverKey = ""

    // 1. Fetch a fresh nonce.
    val nonceResult = checkinApi.requestNonce()
    // Any non-success result, including unexpected result types, ends the attempt. The status and
    // message are logged only for a Failure.
    if (nonceResult !is ApiResult.Success) {
      CheckinLog.warn(
        "Checkin",
        "the nonce request FAILED: status=${(nonceResult as? ApiResult.Failure)?.status} message=${(nonceResult as? ApiResult.Failure)?.message}",
      )
      onFailed(userId, reason, allowRetry = allowRetry)
      return
    }
    nonceResult.value.data?.serverKey?.let { serverKey = it }
    val nonce = nonceResult.value.data?.nonce
    if (nonce == null) {
      CheckinLog.warn("Checkin", "the server answered the nonce request without a nonce")
      onFailed(userId, reason, allowRetry = allowRetry)
      return
    }
    CheckinLog.info("Checkin", "nonce received (server key sent: ${serverKey.isNotEmpty()})")

    // 2. Persist the nonce.
    nonceStore.putString("dpop_nonce", nonce)

    // 3. Build the hardware attestation; on mobile a failure is sent on as an error payload.
    val attestation: String = try {
      val built = attestor.createAttestation(nonce)
      CheckinLog.info("Checkin", "hardware attestation built: ${describeAttestation(built)}")
      built
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      CheckinLog.error(
        "Checkin",
        "hardware attestation FAILED (this is what ends in the \"Sorry\" screen on a desktop): ${e::class.simpleName}: ${e.message}",
        e,
      )
      val platformName = PlatformDetector.current().name.lowercase()
      // On a desktop, a failed attestation stops here with the kept reason "security_failure".
      // Android and iOS continue and send the failure to the server as an error payload.
      if (platformName != "android" && platformName != "ios") {
        onFailed(userId, reason, keptReason = "security_failure", allowRetry = allowRetry)
        return
      }
      AttestationError.errorJson(AttestationError.errorCode(e))
    }

    // 4. Build the request.
    val platform = PlatformDetector.current().name.lowercase()
    // Errors here are logged and rethrown, not sent to onFailed. They propagate out of runCheckIn,
    // whose finally block turns InProgress into Pending.
    val request = try {
      buildRequest(
        platform = platform,
        nonce = nonce,
        serverKey = serverKey,
        reason = reason,
        appVersion = appVersion,
        userId = userId,
        attestation = attestation,
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      CheckinLog.error("Checkin", "building the check-in request FAILED: ${e::class.simpleName}: ${e.message}", e)
      throw e
    }

    // 5. Send the check-in.
    CheckinLog.info("Checkin", "request built: ${describeRequest(request)}")
    when (val result = checkinApi.checkIn(request, nonce, serverKey)) {
      is ApiResult.Success -> {
        val data = result.value.data
        CheckinLog.info("Checkin", "server answered: verified=${data?.verified} secLevel=${data?.secLevel} permissionsRequired=${data?.permissionsRequired}")
        // Verification needs both a body and verified = true. A success without a body, or with
        // verified false, counts as a failure.
        if (data != null && data.verified) {
          // A missing list becomes empty, so observers never see null. These flows are written
          // only here, so a failure keeps the previous values.
          mutablePermissions.value = data.permissionsRequired ?: emptyList()
          mutablePolicy.value = data.monitoringPolicy
          onVerified(data.secLevel ?: "unknown")
        } else {
          onFailed(userId, reason, allowRetry = allowRetry)
        }
      }
      is ApiResult.Failure -> {
        // A rate limit is detected only from the message text, not from the status. For example,
        // 429 "Too many requests" is rate-limited and not a security failure.
        val rateLimited = result.message?.contains("slow down", ignoreCase = true) == true ||
          result.message?.contains("Too many", ignoreCase = true) == true
        // A 4xx that is not a rate limit counts as a security failure.
        val securityFailure = result.status in 400..499 && !rateLimited
        CheckinLog.warn(
          "Checkin",
          "server REJECTED the check-in: status=${result.status} message=\"${result.message}\" rateLimited=$rateLimited -> " +
            if (securityFailure) "counted as a security failure (Sorry screen)" else "counted as a network problem",
        )
        onFailed(
          userId,
          reason,
          rateLimited,
          keptReason = if (securityFailure) "Failed ff" else result.message,
          allowRetry = allowRetry,
        )
      }
      else -> {
        CheckinLog.warn("Checkin", "check-in ended with an unexpected state: ${result::class.simpleName}")
        onFailed(userId, reason, allowRetry = allowRetry)
      }
    }
  }

  private suspend fun onVerified(secLevel: String) {
    CheckinLog.info("Checkin", "check-in VERIFIED (secLevel=$secLevel)")
    // Stops any pending retry loop, because a verified result must not be followed by another
    // scheduled attempt.
    checkInJob?.cancel()
    checkInJob = null
    retryCount = 0
    // The lock keeps this write from interleaving with the check-and-set in runCheckIn or checkIn.
    mutex.withLock { mutableState.value = CheckinState.Verified }
    stateStore.saveState(CheckinState.Verified)
    // Record when and for which app version this check succeeded.
    stateStore.saveVerifiedAt(currentTimeMillis())
    stateStore.saveVerifiedVersion(appVersion)
    stateStore.saveSecLevel(secLevel)
  }

  private suspend fun onFailed(
    userId: String?,
    reason: String?,
    rateLimited: Boolean = false,
    keptReason: String? = null,
    allowRetry: Boolean = true,
  ) {
    CheckinLog.warn(
      "Checkin",
      "check-in FAILED: reason kept for the app=\"$keptReason\" rateLimited=$rateLimited willRetry=${allowRetry && retryCount < MAX_RETRIES} (retry $retryCount/$MAX_RETRIES)",
    )
    // Set before the backoff delay, so observers and checkIfStale see Failed right away, even
    // while a rate-limited failure waits two minutes.
    mutableState.value = CheckinState.Failed
    // Kept in memory only.
    lastFailureReason = keptReason
    stateStore.saveState(CheckinState.Failed)
    if (rateLimited) {
      // The server asked us to slow down: wait out the rate-limit window.
      delay(RATE_LIMIT_BACKOFF_MS)
    }
    // When allowRetry is false, the else branch also runs, so a non-retried failure resets
    // retryCount to 0.
    if (allowRetry && retryCount < MAX_RETRIES) {
      // retryCount is bumped when the retry actually fires (scheduleRetry).
      scheduleRetry()
    } else {
      retryCount = 0
    }
  }

  private suspend fun buildRequest(
    platform: String,
    nonce: String,
    serverKey: String,
    reason: String?,
    appVersion: String,
    userId: String?,
    attestation: String,
  ): CheckinRequest {
    // A key lookup that throws just leaves publicKey null in the Android, iOS and fallback
    // requests. Mac and Windows call publicKey again below without this catch.
    val publicKey = try {
      attestor.publicKey()
    } catch (e: Exception) {
      null
    }
    return when (platform) {
      "android" -> {
        // A failed key attestation goes out as its error type and code instead of the payload.
        val attestationFailed = AttestationError.isErrorPayload(attestation)
        // Set only when the integrity token request throws. It is sent in attestationErrorCode
        // only if the key attestation itself succeeded, because an attestation error code takes
        // precedence.
        var integrityError: String? = null
        val integrityToken = try {
          getPlayIntegrityProvider().requestToken(nonce)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          println("[Checkin] Play Integrity token failed (non-fatal): ${e.message}")
          integrityError = "playIntegrity:" + AttestationError.errorCode(e)
          null
        }
        CheckinRequest(
          platform = platform,
          userId = userId,
          nonce = nonce,
          reason = reason,
          appVersion = appVersion,
          attestation = if (attestationFailed) null else attestation,
          attestationErrorType = if (attestationFailed) findJsonString(attestation, "type") ?: "error" else null,
          attestationErrorCode = if (attestationFailed) {
            "attest:" + (findJsonString(attestation, "code") ?: "unknown")
          } else {
            integrityError
          },
          publicKey = publicKey,
          playIntegrityToken = integrityToken,
        )
      }
      "ios" -> {
        val type = findJsonString(attestation, "type") ?: "unknown"
        val keyId = findJsonString(attestation, "keyId")
        val attestationObject = findJsonString(attestation, "attestationObject")
        // Any type other than "attestation", including the "unknown" default when no type is
        // found, is sent as an error, with the type and code from the payload.
        val failed = type != "attestation"
        CheckinRequest(
          platform = platform,
          userId = userId,
          nonce = nonce,
          reason = reason,
          appVersion = appVersion,
          attestationObject = attestationObject,
          keyId = keyId,
          attestationErrorType = if (failed) type else null,
          attestationErrorCode = if (failed) findJsonString(attestation, "code") else null,
          publicKey = publicKey,
          playIntegrityToken = null,
        )
      }
      "mac" -> {
        // The desktop branches build a fresh attestation for the same nonce, not the one built
        // earlier. A throw here goes to the catch around buildRequest, which logs and rethrows.
        val desktopAttestation = attestor.createAttestation(nonce)
        val desktopKey = attestor.publicKey()
        val deviceInfo = collectDeviceInfo()
        // Desktop requests carry device, "nucleus" and code-signature data in addition to the
        // attestation.
        val nucleusInfo = collectNucleusDeviceInfo()
        val codeSignature = collectCodeSignatureInfo()
        CheckinRequest(
          platform = "mac",
          userId = userId,
          nonce = nonce,
          reason = reason,
          appVersion = appVersion,
          publicKey = desktopKey,
          platformAttestation = desktopAttestation,
          deviceInfo = deviceInfo,
          nucleusInfo = nucleusInfo,
          codeSignature = codeSignature,
        )
      }
      "windows" -> {
        val desktopAttestation = attestor.createAttestation(nonce)
        val desktopKey = attestor.publicKey()
        val deviceInfo = collectDeviceInfo()
        val nucleusInfo = collectNucleusDeviceInfo()
        val codeSignature = collectCodeSignatureInfo()
        CheckinRequest(
          platform = "windows",
          userId = userId,
          nonce = nonce,
          reason = reason,
          appVersion = appVersion,
          publicKey = desktopKey,
          platformAttestation = desktopAttestation,
          deviceInfo = deviceInfo,
          nucleusInfo = nucleusInfo,
          codeSignature = codeSignature,
        )
      }
      else -> CheckinRequest(
        platform = platform,
        userId = userId,
        nonce = nonce,
        reason = reason,
        appVersion = appVersion,
        attestation = attestation,
        publicKey = publicKey,
        playIntegrityToken = null,
      )
    }
  }

  /** Summary of an attestation bundle for the trace. */
  private fun describeAttestation(bundle: String): String {
    val type = findJsonString(bundle, "type") ?: "?"
    val tpm = findJsonBoolean(bundle, "tpmBacked")
    val enclave = findJsonBoolean(bundle, "secureEnclaveBacked")
    // The platformInfo and ekPublicKey fields are only tested for presence by substring, so the
    // trace shows true or false, never their contents.
    return "type=$type tpmBacked=$tpm secureEnclaveBacked=$enclave " +
      "platformInfo=${bundle.contains("\"platformInfo\"")} " +
      "ekPublicKey=${bundle.contains("\"ekPublicKey\"")} " +
      "length=${bundle.length}"
  }

  /** The outgoing request without the attestation payload, for the trace. */
  private fun describeRequest(request: CheckinRequest): String {
    val device = request.deviceInfo
    val code = request.codeSignature
    // Only the desktop attestation is summarised. Mobile requests log "none" here, even when they
    // carry a payload.
    return "platform=${request.platform} attestation=${request.platformAttestation?.let(::describeAttestation) ?: "none"} " +
      "codeSignature=${code?.status ?: "none"} signer=${code?.signer ?: "-"} " +
      "signerName=${code?.signerName ?: "-"} os=${device?.osName} ${device?.osVersion} ${device?.osArch} " +
      "displays=${device?.displayCount} battery=${device?.hasBattery} likelyLaptop=${device?.likelyLaptop} " +
      "virtualMachine=${device?.virtualMachine} ramMb=${device?.totalRam?.let { it / 1024 / 1024 }} cpu=${device?.cpu} " +
      "nucleus=${request.nucleusInfo?.available} gpus=${request.nucleusInfo?.gpus?.size}"
  }

  /** `"key": "value"` out of the attestation JSON. */
  private fun findJsonString(json: String, key: String): String? =
    Regex("\"$key\"\\s*:\\s*\"([^\"]*?)\"").find(json)?.groupValues?.getOrNull(1)

  /** `"key": true|false` out of the attestation JSON, for the trace. */
  private fun findJsonBoolean(json: String, key: String): String =
    Regex("\"$key\"\\s*:\\s*(true|false)").find(json)?.groupValues?.get(1) ?: "?"

  private companion object {
    /**
     * Counts retries after the first failed attempt, so a failing check-in makes up to three
     * attempts in total.
     */
    const val MAX_RETRIES = 2
    const val RETRY_INTERVAL_MS = 30_000L // 30 seconds
    const val RATE_LIMIT_BACKOFF_MS = 120_000L // 2 minutes when the server asks to slow down
    const val CHECK_TTL_MS = 300_000L // 5 minutes — re-check a "verified" result after this
    const val CHECK_TIMEOUT_MS = 30_000L // wait for a verified or failed state
    const val SCHEDULED_REASON = "scheduled"
  }
}
