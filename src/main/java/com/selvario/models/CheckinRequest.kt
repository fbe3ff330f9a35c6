package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One device check-in as sent to the server. Which attestation fields are set depends on the
 * platform: Android sends the key attestation and a Play Integrity token, iOS the App Attest
 * object, the desktops a platform attestation with device and code-signature facts.
 */
@Serializable
data class CheckinRequest(
    val platform: String,
    val userId: String? = null,
    val nonce: String,
    val reason: String? = null,
    val appVersion: String,
    val attestation: String? = null,
    val attestationErrorType: String? = null,
    val attestationErrorCode: String? = null,
    val publicKey: String? = null,
    val playIntegrityToken: String? = null,
    val attestationObject: String? = null,
    val keyId: String? = null,
    val platformAttestation: String? = null,
    val deviceInfo: DesktopDeviceInfo? = null,
    val nucleusInfo: NucleusDeviceInfo? = null,
    val codeSignature: CodeSignatureInfo? = null,
)

/** What a desktop check-in reports about the machine. */
@Serializable
data class DesktopDeviceInfo(
    val osName: String? = null,
    val osVersion: String? = null,
    val osArch: String? = null,
    val displayCount: Int? = null,
    val hasBattery: Boolean? = null,
    val likelyLaptop: Boolean? = null,
    val virtualMachine: Boolean? = null,
    /** Bytes. */
    val totalRam: Long? = null,
    val cpu: String? = null,
)

/** Hardware details read through the native hardware layer; [available] is false when it could not be read. */
@Serializable
data class NucleusDeviceInfo(
    val available: Boolean = false,
    val gpus: List<String> = emptyList(),
)

/** The signature of the running app: status "signed" or "unsigned", and who signed it. */
@Serializable
data class CodeSignatureInfo(
    val status: String,
    val signer: String? = null,
    val signerName: String? = null,
)
