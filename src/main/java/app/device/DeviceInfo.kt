package app.device

import java.net.InetAddress
import java.util.UUID
import org.koin.core.context.GlobalContext
import preferences.PreferenceStore

/** This device as content access and event reports name it. */
object DeviceInfo {
    /** The install id: made once per app data folder and kept in the `install_id` preference. */
    fun installId(prefs: PreferenceStore): String =
        prefs.getString("install_id") ?: UUID.randomUUID().toString().also { prefs.putString("install_id", it) }

    fun getDeviceId(): String = installId(GlobalContext.get().get())

    fun getDeviceName(): String =
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: System.getProperty("os.name")

    /** A desktop has no IMEI. */
    fun getImei(): String = ""
}
