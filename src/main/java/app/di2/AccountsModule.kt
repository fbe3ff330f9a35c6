package app.di2

import com.selvario.accounts.AccFileStore
import com.selvario.accounts.AccountsApiClient
import com.selvario.accounts.AccountsRepository
import app.di.AppCoroutineScope
import com.selvario.chat.ChatFileStore
import com.selvario.chat.ChatStore
import kotlinx.coroutines.launch
import search2.ChatUpdate
import com.selvario.chat.FileStore
import com.selvario.goods.GoodsApiClient
import com.selvario.goods.GoodsRepository
import app.net.httpClientQualifier
import preferences.PreferenceStore
import io.ktor.client.HttpClient
import org.koin.dsl.module

/**
 * Each module builds its own API client, but all of them take the HttpClient resolved under
 * httpClientQualifier(). They share whatever instance that binding provides.
 */
val goodsModule = module {
    single<GoodsRepository> {
        // The preference store is resolved once and captured by the lambdas below.
        val prefs = get<PreferenceStore>()
        // Every cacheReader and userIdProvider here turns a missing value, a blank or
        // whitespace-only value, and any Throwable thrown by the store into null. Callers
        // cannot tell a failed read from an absent setting.
        GoodsRepository(
            api              = GoodsApiClient(get<HttpClient>(httpClientQualifier())),
            cacheReader      = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            cacheWriter      = goodsCacheWriter(prefs),
            userIdProvider   = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
        ).also { repo ->
            // Pushed `goods.changed` and `track.pos` events come over the chat realtime channel; its (re)connect is `connected`.
            get<AppCoroutineScope>().launch {
                get<ChatStore>().updates.collect { u ->
                    if (u is ChatUpdate.Event) repo.handleEvent(u.type, u.payload) else if (u is ChatUpdate.Ready) repo.handleEvent("connected", "")
                }
            }
        }
    }
}

val accountsModule = module {
    single<AccountsRepository> {
        val prefs = get<PreferenceStore>()
        // A fresh file store is created for each repository instance.
        val fileStore = ChatFileStore()
        // The repository is given the accFileAdapter wrapper, not the ChatFileStore itself.
        AccountsRepository(
            api              = AccountsApiClient(get<HttpClient>(httpClientQualifier())),
            cacheReader      = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            cacheWriter      = accountsCacheWriter(prefs),
            accountIdSource  = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            billStore        = accFileAdapter(fileStore),
        )
    }
}

/** Writes a goods cache entry to the preferences. */
private fun goodsCacheWriter(prefs: PreferenceStore): suspend (String, String) -> Unit = { key, value -> prefs.putString(key, value) }

/** Writes an accounts cache entry to the preferences; an empty text clears it. */
private fun accountsCacheWriter(prefs: PreferenceStore): suspend (String, String) -> Unit =
    { key, value -> prefs.putString(key, value.ifEmpty { null }) }

/** The bill photo store, kept in the chat file store. */
private fun accFileAdapter(files: FileStore): AccFileStore = object : AccFileStore {
    override suspend fun saveFile(name: String, bytes: ByteArray) = files.writeBytes(name, bytes)
    override suspend fun loadFile(name: String): ByteArray? = files.readBytes(name)
    override suspend fun deleteFile(name: String) = files.deleteFile(name)
}
