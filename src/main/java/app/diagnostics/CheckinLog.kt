package app.diagnostics

/**
 * The app's trace lines (check-in, startup gate). Lines go to the diagnostics log once
 * [Diagnostics] has attached its sink, and to the console before that.
 */
object CheckinLog {
    @Volatile
    private var lineSink: ((level: String, tag: String, message: String, t: Throwable?) -> Unit)? = null

    @Volatile
    private var noticeSink: (() -> LogFolderLink)? = null

    fun attachLineSink(sink: (level: String, tag: String, message: String, t: Throwable?) -> Unit) {
        lineSink = sink
    }

    fun attachNoticeSink(sink: () -> LogFolderLink) {
        noticeSink = sink
    }

    /** The link to this run's log folder, once diagnostics run. */
    fun notice(): LogFolderLink? = noticeSink?.invoke()

    fun info(tag: String, message: String) = emit("I", tag, message, null)
    fun log(tag: String, message: String) = emit("I", tag, message, null)
    fun warn(tag: String, message: String) = emit("W", tag, message, null)
    fun error(tag: String, message: String, t: Throwable? = null) = emit("E", tag, message, t)

    private fun emit(level: String, tag: String, message: String, t: Throwable?) {
        val sink = lineSink
        if (sink != null) sink(level, tag, message, t) else println("[$tag] $message")
    }
}
