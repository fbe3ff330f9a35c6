/*
 * Reports unavailability through onError and returns a no-op cancel function; onDone and
 * onProgress are never called.
 */
package app.download

internal fun startDownload(
    url: String,
    folder: String,
    fileName: String,
    videoId: String,
    cookie: String,
    userAgent: String,
    onDone: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onProgress: (Float) -> Unit
): () -> Unit {
    onError("Downloads are not available on desktop")
    return {}
}
