/*
 * Reports every video as absent and resolves no path, whatever arguments are passed.
 */
package app.download

internal object PlatformStub {
    fun checkVideoExists(folder: String, videoId: String, fileName: String): Boolean = false
    fun resolvePath(folder: String, fileName: String): String? = null
}
