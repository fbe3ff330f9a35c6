package app.di2

import com.selvario.accounts.AccountsApi
import com.selvario.accounts.AccountsRepository
import com.selvario.chat.ChatFileStore
import com.selvario.goods.GoodsApiClient
import com.selvario.goods.GoodsRepository
import app.net.httpClientQualifier
import preferences.PreferenceStore
import io.ktor.client.HttpClient
import org.koin.dsl.module

object AppModules {
    /**
     * The definitions for this module come from registerDefinitions, which receives the module DSL
     * receiver.
     */
    private val appModule = module { registerDefinitions(this) }
    /**
     * Each module builds its own API client, but all of them take the HttpClient resolved under
     * httpClientQualifier(). They share whatever instance that binding provides.
     */
    private val goodsModule = module {
        single {
            // The preference store is resolved once and captured by the lambdas below.
            val prefs = get<PreferenceStore>()
            // Every getSetting and studentIdFetcher here turns a missing value, a blank or
            // whitespace-only value, and any Throwable thrown by the store into null. Callers
            // cannot tell a failed read from an absent setting.
            GoodsRepository(
                api              = GoodsApiClient(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = goodsFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
            )
        }
    }
    private val accountsModule = module {
        single {
            val prefs = get<PreferenceStore>()
            // A fresh file store is created for each repository instance.
            val fileStore = ChatFileStore()
            // The repository is given the accFileAdapter wrapper, not the ChatFileStore itself.
            AccountsRepository(
                api              = AccountsApi(get<HttpClient>(httpClientQualifier())),
                getSetting       = { key -> try { prefs.get(key)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                jwtFetcher       = accountsFetcher(prefs),
                studentIdFetcher = { try { prefs.get("student_id")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null } },
                chatFileStore    = accFileAdapter(fileStore),
            )
        }
    }
}
