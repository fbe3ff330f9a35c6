package app.di2

import app.account.AccountViewModel
import app.assignment.AssignmentViewModel
import app.batch.BatchViewModel
import app.browse.BrowseViewModel
import app.category.CategoryViewModel
import app.content.ContentViewModel
import app.course.CourseContentViewModel
import app.course.CourseViewModel
import app.lessons.LessonsViewModel
import app.listing.ListingDetailViewModel
import app.listing.ListingViewModel
import app.live.LiveClassViewModel
import app.material.StudyMaterialViewModel
import app.mycourses.MyCoursesViewModel
import app.notes.NotesViewModel
import app.profile.ProfileDetailsViewModel
import app.quiz.QuizViewModel
import app.session.SessionViewModel
import app.test.TestViewModel
import app.user.UserSettingsViewModel
import app.userprofile.EditProfileViewModel
import app.video.VideoViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

object AppModules {
    /**
     * Exposes appModule to Java callers as a static field.
     */
    @JvmStatic
    val appModule = module {
        // Definitions are added to the module when it is built, not when appModule is read.
        buildAppModule(this)
    }

    // Registers a Koin factory for each of these classes.
    private fun registerFactories(module: Module) {
        // Each get() builds a new instance, and every constructor parameter is resolved from the
        // container at that moment. A missing dependency therefore fails when the class is first
        // requested, not when the module loads. Order within this list does not affect resolution.
        module.factoryOf(::AccountViewModel)
        module.factoryOf(::ContentViewModel)
        module.factoryOf(::LessonsViewModel)
        module.factoryOf(::CategoryViewModel)
        module.factoryOf(::CourseContentViewModel)
        module.factoryOf(::NotesViewModel)
        module.factoryOf(::UserSettingsViewModel)
        module.factoryOf(::SessionViewModel)
        module.factoryOf(::EditProfileViewModel)
        module.factoryOf(::ListingViewModel)
        module.factoryOf(::ProfileDetailsViewModel)
        module.factoryOf(::AssignmentViewModel)
        module.factoryOf(::QuizViewModel)
        module.factoryOf(::VideoViewModel)
        module.factoryOf(::LiveClassViewModel)
        module.factoryOf(::CourseViewModel)
        module.factoryOf(::BrowseViewModel)
        module.factoryOf(::MyCoursesViewModel)
        module.factoryOf(::TestViewModel)
        module.factoryOf(::StudyMaterialViewModel)
        module.factoryOf(::ListingDetailViewModel)
        module.factoryOf(::BatchViewModel)
    }
}
