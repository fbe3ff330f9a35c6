package storage

import preferences.PreferenceStore

/** Small local blobs kept by key in the preference store (UTF-8 text). */
class LocalBlobStore(private val prefs: PreferenceStore) {
    fun fetch(key: String, default: ByteArray?): ByteArray? = prefs.getString(key)?.encodeToByteArray() ?: default
}
