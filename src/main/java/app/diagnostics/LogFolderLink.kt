package app.diagnostics

/** Where this run's log is: its session id, the folder, and how to open that folder. */
data class LogFolderLink(val sessionId: String, val path: String, val open: () -> Unit)
