package app.di2

import app.AppStart
import app.checkin.CheckinManager
import app.device.DeviceInfo
import app.devicecheck.DeviceCheckViewModel
import app.devicecheck.SessionStatusCheck
import app.net.HttpQualifiers
import integrity.DeviceChecks
import network.CheckinApi
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module
import repository.SessionStore
import storage.CheckinStateStore
import storage.LocalBlobStore

// Device check-in and the startup gate: CheckinManager over the check-in API and its stored
// state, the DeviceChecks the gate asks, and DeviceCheckViewModel with its status request.
val checkinModule: Module = module {
    single { CheckinApi(get(HttpQualifiers.primary())) }
    single { CheckinStateStore(get()) }
    single { CheckinManager(get(), get(), get(), AppStart.APP_VERSION, DeviceInfo.installId(get())) }
    single { DeviceChecks(get(), get()) }
    single { SessionStatusCheck(get(HttpQualifiers.primary())) }
    single { SessionStore(get()) }
    single { LocalBlobStore(get()) }
    factoryOf(::DeviceCheckViewModel)
}
