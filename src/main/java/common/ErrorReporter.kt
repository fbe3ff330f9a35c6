package common

import app.diagnostics.CheckinLog
import com.selvario.models.ErrorDataResponse

/** Reports an error the app kept for later into the diagnostics log. */
class ErrorReporter private constructor() {
    fun report(error: ErrorDataResponse) {
        CheckinLog.error("ErrorReporter", "reported: ${error.title ?: "-"}: ${error.message}")
    }

    companion object {
        private val reporter = ErrorReporter()
        fun instance(): ErrorReporter = reporter
    }
}
