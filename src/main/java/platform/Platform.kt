/*
 * Maps the lower-cased os.name property to Windows, Mac or Linux by substring; anything unmatched,
 * including a missing property, gives Linux.
 */
package platform

enum class Platform { Android, Ios, Windows, Mac, Linux }

/** The operating system this program runs on. */
object PlatformDetector {
    fun current(): Platform {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("win") -> Platform.Windows
            os.contains("mac") || os.contains("darwin") -> Platform.Mac
            else -> Platform.Linux
        }
    }

    fun currentPlatform(): Platform = current()
}
