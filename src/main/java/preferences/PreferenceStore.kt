package preferences

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The app's string preferences, kept in one properties file in the app data folder and written
 * through on every change. Each key can be observed as a flow.
 */
class PreferenceStore(private val file: File) {
    private val values = MutableStateFlow<Map<String, String>>(load())

    private fun load(): Map<String, String> {
        if (!file.exists()) return emptyMap()
        val props = Properties()
        file.inputStream().use { props.load(it) }
        return props.stringPropertyNames().associateWith { props.getProperty(it) }
    }

    private fun save(map: Map<String, String>) {
        file.parentFile?.mkdirs()
        val props = Properties()
        map.forEach { (k, v) -> props.setProperty(k, v) }
        // Written beside the file and moved over it, so a reader never sees half a file.
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun getString(key: String): String? = values.value[key]

    fun get(key: String): String? = getString(key)

    @Synchronized
    fun putString(key: String, value: String?) {
        values.update { if (value == null) it - key else it + (key to value) }
        save(values.value)
    }

    fun observeString(key: String): Flow<String?> = observe(key)

    @Suppress("UNCHECKED_CAST")
    fun <T> observe(key: String): Flow<T?> = values.map { it[key] as T? }.distinctUntilChanged()
}
