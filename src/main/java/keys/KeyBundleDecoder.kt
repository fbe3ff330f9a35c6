package keys

import java.security.MessageDigest
import java.util.Base64

/**
 * Builds the content key of an encrypted audio grant from its key bundle.
 *
 * A bundle reads `k1.<userId>.<wrapped>`: the content key, XOR-ed with the SHA-256 of the user id,
 * in URL-safe Base64. The key comes back as lower-case hex; a bundle issued to another user, or one
 * in another form, gives null.
 */
object KeyBundleDecoder {
    fun decode(bundle: String, userId: String): String? {
        val parts = bundle.split('.')
        if (parts.size != 3 || parts[0] != "k1" || parts[1] != userId) return null
        val wrapped = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        val pad = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
        if (wrapped.isEmpty() || wrapped.size > pad.size) return null
        return wrapped.indices.joinToString("") { i -> "%02x".format((wrapped[i].toInt() xor pad[i].toInt()) and 0xff) }
    }
}
