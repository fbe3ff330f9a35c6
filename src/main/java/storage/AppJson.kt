package storage

import app.net.HttpQualifiers
import kotlinx.serialization.json.Json

/** The app's Json settings, the same the HTTP client decodes with. */
object AppJson {
    fun json(): Json = HttpQualifiers.json()
}
