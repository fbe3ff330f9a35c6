package app.di2

import com.selvario.audio.AudioRepository2
import com.selvario.audio.PlaybackController
import com.selvario.attendance.AttendanceViewModel
import office.OfficeService
import search2.ChatRepository
import search2.ClientRepository
import search2.BulkRepository
import search2.ContentRepository
import search2.DownloadRepository
import search2.HttpSource
import search2.HttpSyncRepository
import search2.MediaRepository
import search2.NetworkSource
import search2.PaymentSource
import search2.ReelsSource
import search2.SessionRepository
import search2.SourceImpl
import org.koin.dsl.module

/*
 * Koin module that registers the app's repositories, controllers and services as
 * singletons. Each definition hands its scope and parameters to a provider function.
 */
object AppModules {

    /**
     * Each single is built lazily on first resolution and then shared for the container's life, so
     * the order of definitions does not affect which dependencies a provider can resolve through
     * its scope.
     */
    private val appModule = module {

        single<HttpSyncRepository> {
            provideHttpSyncRepository(this, it)
        }

        single<ClientRepository> {
            provideClientRepository(this, it)
        }

        single<DownloadRepository> {
            provideDownloadRepository(this, it)
        }

        single<ContentRepository> {
            provideContentRepository(this, it)
        }

        single<MediaRepository> {
            provideMediaRepository(this, it)
        }

        single<BulkRepository> {
            provideBulkRepository(this, it)
        }

        single<SessionRepository> {
            provideSessionRepository(this, it)
        }

        single<OfficeService> {
            provideOfficeService(this, it)
        }

        single<ChatRepository> {
            provideTokenRepository(this, it)
        }

        }

        single<AudioRepository2> {
            provideAudioRepository(this, it)
        }

        single<PlaybackController> {
            createAudioManager(this, it)
        // Same lifetime as above: one attendance view model shared across screens for the
        // container's life.
        single<AttendanceViewModel> {
            provideAttendanceRepository(this, it)
        single<StaffViewModel> {
            createStaffService(this, it)
        }

        }

        single<PaymentSource> {
            createRemoteDataSource(this, it)
        }

        single<HttpSource> {
            createHttpDataSource(this, it)
        }

        single<NetworkSource> {
            createNetworkSource(this, it)
        }

        single<ReelsSource> {
            createLocalSource(this, it)
        }

        single<SourceImpl> {
            createSource(this, it)
        }
    }
}
