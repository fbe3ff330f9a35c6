package app.checkin

import com.selvario.models.CodeSignatureInfo
import com.selvario.models.DesktopDeviceInfo
import com.selvario.models.NucleusDeviceInfo
import java.awt.GraphicsEnvironment
import oshi.SystemInfo

/** The hardware layer (OSHI); null where it cannot load. */
private val systemInfo: SystemInfo? by lazy { runCatching { SystemInfo() }.getOrNull() }

/** Makers and models that name a virtual machine. */
private val vmMarkers = listOf("vmware", "virtualbox", "qemu", "kvm", "hyper-v", "virtual machine", "parallels", "xen", "bochs")

/** The machine facts a desktop check-in reports. */
internal fun collectDeviceInfo(): DesktopDeviceInfo {
    val hardware = runCatching { systemInfo?.hardware }.getOrNull()
    val hasBattery = runCatching { hardware?.powerSources?.any { it.designCapacity > 0 || it.isDischarging } }.getOrNull()
    val machine = runCatching { hardware?.computerSystem?.let { "${it.manufacturer} ${it.model}" } }.getOrNull()
    val displays = runCatching {
        if (GraphicsEnvironment.isHeadless()) 0 else GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.size
    }.getOrNull()
    return DesktopDeviceInfo(
        osName = System.getProperty("os.name"),
        osVersion = System.getProperty("os.version"),
        osArch = System.getProperty("os.arch"),
        displayCount = displays,
        hasBattery = hasBattery,
        likelyLaptop = hasBattery,
        virtualMachine = machine?.lowercase()?.let { m -> vmMarkers.any { it in m } },
        totalRam = runCatching { hardware?.memory?.total }.getOrNull(),
        cpu = runCatching { hardware?.processor?.processorIdentifier?.name }.getOrNull(),
    )
}

/** The graphics cards, read through the hardware layer. */
internal fun collectNucleusDeviceInfo(): NucleusDeviceInfo {
    val gpus = runCatching { systemInfo!!.hardware.graphicsCards.map { it.name } }.getOrNull()
    return NucleusDeviceInfo(available = gpus != null, gpus = gpus.orEmpty())
}

/** The app runs from its jar, which carries no platform code signature. */
internal fun collectCodeSignatureInfo(): CodeSignatureInfo = CodeSignatureInfo(status = "unsigned")
