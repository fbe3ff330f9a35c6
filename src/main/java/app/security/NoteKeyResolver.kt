package app.security

import java.security.MessageDigest

/** Binds a note's key to one user: the same key gives each user a different one. */
object NoteKeyResolver {
    fun resolve(key: String, userId: String): String =
        MessageDigest.getInstance("SHA-256").digest("$key:$userId".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
