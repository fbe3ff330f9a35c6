package app.diagnostics

/** The form a queued line takes in the log file. */
object LogFormatter {
    fun format(line: String): String = line.trimEnd()
}
