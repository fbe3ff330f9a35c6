/*
 * Turns an analytics event into one pipe-separated text line queued on the shared Tracker.
 */
package analytics

import com.selvario.models.AuthMethod
import com.selvario.models.EventType
import com.selvario.models.FlowSource
import tracking.Tracker

/** Logs an analytics event into the [Tracker] queue. */
object EventLogger {
    fun track(
        eventType: EventType,
        authMethod: AuthMethod,
        isSuccess: Boolean = true,
        loggingExtraJsonParams: String? = null,
        flowSource: FlowSource,
    ) {
        // Null extra params become empty, so the line then ends in a bare pipe.
        Tracker.getInstance().add("$eventType|$authMethod|$isSuccess|$flowSource|${loggingExtraJsonParams.orEmpty()}")
    }
}
