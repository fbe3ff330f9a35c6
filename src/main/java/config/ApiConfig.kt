package config

/**
 * Where the API server is: the `api.base.url` system property or the `API_BASE_URL` environment
 * variable, else this machine.
 */
object ApiConfig {
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    fun baseUrl(): String {
        val url = System.getProperty("api.base.url") ?: System.getenv("API_BASE_URL") ?: DEFAULT_BASE_URL
        return if (url.endsWith("/")) url else "$url/"
    }

    object DefaultEnvironment {
        fun baseUrl(): String = ApiConfig.baseUrl()
    }
}
