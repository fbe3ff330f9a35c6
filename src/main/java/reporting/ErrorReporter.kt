package reporting

/** Whether crash and error reporting is on: off unless the `error.reporting` system property says true. */
object ErrorReporter {
    fun isEnabled(): Boolean = System.getProperty("error.reporting").toBoolean()
}
