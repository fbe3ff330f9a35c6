package app.belrafen

import com.selvario.models.ErrorData
import com.selvario.models.PdfChapterWrapper

/** The PDF note viewer's state: loading, the open PDF, saving and downloading. */
data class PdfState(
    val isLoading: Boolean = false,
    val loadingProgress: Float = 0f,
    val isPdfLoaded: Boolean = false,
    val byteArray: ByteArrayHolder? = null,
    val noteUniqueKey: String? = null,
    val pdfMetaData: PdfChapterWrapper? = null,
    val isFavourite: Boolean = false,
    val isPurchased: Boolean = false,
    val errorMessage: ErrorData? = null,
    val isSaving: Boolean = false,
    val saveErrorMessage: String? = null,
    val savedFile: SavedPdf? = null,
    val isDownloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val isNoteDownloaded: Boolean = false,
)

/** The open PDF's bytes. */
class ByteArrayHolder(val bytes: ByteArray)

/** A PDF ready to be saved where the user picks, under this name. */
class SavedPdf(val bytes: ByteArray, val name: String)
