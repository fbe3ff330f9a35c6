package device

/** A one-line description of this machine for analytics. */
class DeviceSummary private constructor() {
    fun info(): String =
        "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})"

    companion object {
        val instance = DeviceSummary()
    }
}
