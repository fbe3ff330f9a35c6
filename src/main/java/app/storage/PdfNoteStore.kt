/*
 * Keeps PDF bytes as "<id>.pdf" files in a per-user subfolder; a read returns null when no such
 * file exists.
 */
package app.storage

import java.io.File

/** Downloaded PDF notes, one folder per user under [folder]. */
class PdfNoteStore(private val folder: File) {
    private fun file(id: String, userId: String) = File(File(folder, userId), "$id.pdf")

    fun readPdf(id: String, userId: String): ByteArray? = file(id, userId).takeIf { it.isFile }?.readBytes()

    fun writePdf(id: String, bytes: ByteArray, userId: String) {
        val file = file(id, userId)
        // Creates the user's folder on that user's first write, since writeBytes needs the folder
        // to exist.
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
    }
}
