/*
 * Stand-in for hardware key attestation (TPM / Secure Enclave key attestation, Android key
 * attestation and Play Integrity), which can't be had here. The device key is a software EC P-256
 * key made once per process; its "attestation" is a signature over the server's nonce, and it
 * says honestly that it is not hardware-backed. Play Integrity is not available.
 */
package attestation

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put

/** The device key: attests over a nonce and gives its public key (base64 X.509). */
interface DPoPGenerator {
    fun createAttestation(nonce: String): String
    fun publicKey(): String
}

/** A software key: the attestation bundle is `{type, tpmBacked:false, secureEnclaveBacked:false, nonce, algorithm, signature}`. */
object SoftwareKeyAttestor : DPoPGenerator {
    private val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    override fun createAttestation(nonce: String): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keys.private)
            update(nonce.toByteArray(Charsets.UTF_8))
        }.sign()
        return buildJsonObject {
            put("type", "software")
            put("tpmBacked", false)
            put("secureEnclaveBacked", false)
            put("nonce", nonce)
            put("algorithm", "SHA256withECDSA")
            put("signature", Base64.getEncoder().encodeToString(signature))
        }.toString()
    }

    override fun publicKey(): String = Base64.getEncoder().encodeToString(keys.public.encoded)
}

fun getDPoPGenerator(): DPoPGenerator = SoftwareKeyAttestor

/** Play Integrity (Android only). */
interface PlayIntegrityProvider {
    fun requestToken(nonce: String): String
}

fun getPlayIntegrityProvider(): PlayIntegrityProvider = object : PlayIntegrityProvider {
    override fun requestToken(nonce: String): String = throw UnsupportedOperationException("Play Integrity is not available here")
}

/** A failed attestation sent as an error payload: `{"type":"error","code":...}`. */
object AttestationError {
    fun errorCode(e: Throwable): String = e::class.simpleName ?: "unknown"

    fun errorJson(code: String): String = buildJsonObject { put("type", "error"); put("code", code) }.toString()

    fun isErrorPayload(attestation: String): Boolean =
        runCatching { Json.parseToJsonElement(attestation).jsonObject["type"]?.jsonPrimitive?.content == "error" }.getOrDefault(false)
}
