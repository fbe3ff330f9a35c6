package device

/** A one-line description of this machine for analytics. */
class DeviceInfo2 private constructor() {
    fun info(): String =
        "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})"

    companion object {
        val instance = DeviceInfo2()
    }
}
