package com.selvario.chat

import kotlinx.serialization.json.Json

// On-disk cache of an owner's chat list, per-chat threads, theme preferences
// and drafts, kept in one set of files per owner in the shared [FileStore].
// Read, write and decode failures are swallowed: a failed read is treated as
// a cache miss and a failed write is dropped.
class ChatCache(
    private val fileStore: FileStore,
    private val json: Json,
) {

    // File recording which owner the on-disk cache currently belongs to.
    private val ownerFileName: String = "cache-owner.txt"

    // File names per owner (and per thread); ids are reduced to at most 40
    // letters and digits before they become part of a file name.
    private fun sanitize(s: String): String = s.filter { it.isLetterOrDigit() }.take(40)
    /**
     * For example, owner "ab-12@x" becomes "ab12x", giving "cache-ab12x-list.json".
     */
    private fun listFileName(owner: String): String = "cache-${sanitize(owner)}-list.json"
    private fun threadFileName(owner: String, threadId: String): String =
        "cache-${sanitize(owner)}-t-${sanitize(threadId)}.json"
    private fun themeFileName(owner: String): String = "cache-${sanitize(owner)}-theme.json"
    private fun draftsFileName(owner: String): String = "cache-${sanitize(owner)}-drafts.json"

    // Per-account unsent draft text.
    suspend fun loadDrafts(owner: String): Map<String, String> {
        // A missing file and a corrupt one both yield an empty map.
        val wire = runCatching { fileStore.readText(draftsFileName(owner)) }.getOrNull() ?: return emptyMap()
        return runCatching { json.decodeFromString(CachedDrafts.serializer(), wire) }.getOrNull()?.drafts ?: emptyMap()
    }

    suspend fun saveDrafts(owner: String, drafts: Map<String, String>) {
        runCatching {
            val wire = json.encodeToString(CachedDrafts.serializer(), CachedDrafts(drafts))
            fileStore.writeText(draftsFileName(owner), wire)
        }
    }

    // Per-account local colour/photo preferences, stored as one document.
    suspend fun loadTheme(owner: String): ThemePrefs? {
        val wire = runCatching { fileStore.readText(themeFileName(owner)) }.getOrNull() ?: return null
        return runCatching { json.decodeFromString(ThemePrefs.serializer(), wire) }.getOrNull()
    }

    suspend fun saveTheme(owner: String, prefs: ThemePrefs) {
        runCatching {
            val wire = json.encodeToString(ThemePrefs.serializer(), prefs)
            fileStore.writeText(themeFileName(owner), wire)
        }
    }

    suspend fun loadList(owner: String): CachedList? {
        val wire = runCatching { fileStore.readText(listFileName(owner)) }.getOrNull() ?: return null
        // Owners whose ids sanitize to the same name share this file, so a list recorded for
        // another owner counts as a miss.
        return runCatching { json.decodeFromString(CachedList.serializer(), wire) }.getOrNull()
            ?.takeIf { it.owner == owner }
    }

    suspend fun saveList(list: CachedList) {
        runCatching {
            val fileName = listFileName(list.owner)
            val wire = json.encodeToString(CachedList.serializer(), list)
            fileStore.writeText(fileName, wire)
        }
    }

    suspend fun loadThread(owner: String, threadId: String): CachedThread? {
        val wire = runCatching { fileStore.readText(threadFileName(owner, threadId)) }.getOrNull()
            ?: return null
        return runCatching { json.decodeFromString(CachedThread.serializer(), wire) }.getOrNull()
    }

    suspend fun saveThread(owner: String, threadId: String, thread: CachedThread) {
        runCatching {
            val fileName = threadFileName(owner, threadId)
            val wire = json.encodeToString(CachedThread.serializer(), thread)
            fileStore.writeText(fileName, wire)
        }
    }

    suspend fun deleteThread(owner: String, threadId: String) {
        runCatching { fileStore.deleteFile(threadFileName(owner, threadId)) }
    }

    // Records the owner: an identical owner is a no-op, a different owner
    // gets their cache purged, and a recorded nobody just lets the new
    // account claim the file.
    suspend fun claimOwner(owner: String) {
        // A missing, unreadable or blank record leaves nothing to purge, and the new owner is
        // simply written.
        val existing = runCatching { fileStore.readText(ownerFileName)?.trim() }.getOrNull()
        // The same owner returns early, so the record is not rewritten.
        if (existing == owner) return
        if (!existing.isNullOrEmpty()) clearOwnerCache(existing)
        runCatching { fileStore.writeText(ownerFileName, owner) }
    }

    // Clears the cache of the recorded owner and then deletes the owner
    // record itself.
    suspend fun purgeOtherOwners() {
        val current = runCatching { fileStore.readText(ownerFileName)?.trim() }.getOrNull()
        // A failed read still deletes the record below, leaving the earlier owner's files
        // untouched.
        if (!current.isNullOrEmpty()) clearOwnerCache(current)
        runCatching { fileStore.deleteFile(ownerFileName) }
    }

    suspend fun clearOwnerCache(owner: String) {
        // Thread files are found through the owner's cached list.
        loadList(owner)?.let { list ->
            val ids = (list.threads + list.chats.map { it.id }).distinct()
            // Ids are de-duplicated because a chat can appear in both collections.
            for (id in ids) deleteThread(owner, id)
        }
        // The list is deleted only after its thread ids were read; the other order would leave
        // every thread file behind.
        runCatching { fileStore.deleteFile(listFileName(owner)) }
        // Photo files recorded in the theme preferences are deleted one by one.
        loadTheme(owner)?.let { prefs ->
            val photos = buildList {
                prefs.all?.photo?.let { add(it) }
                addAll(prefs.chats.values.mapNotNull { it.photo })
            }.distinct()
            // Photo values are used directly as file names in the store, and one failed delete
            // does not stop the rest.
            for (photo in photos) runCatching { fileStore.deleteFile(photo) }
        }
        // The theme file goes after its photo paths were read, for the same reason as the list.
        runCatching { fileStore.deleteFile(themeFileName(owner)) }
        runCatching { fileStore.deleteFile(draftsFileName(owner)) }
    }

}
