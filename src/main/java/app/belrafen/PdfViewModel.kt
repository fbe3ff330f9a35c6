/*
 * Shows one PDF note: at creation, if the navigation route carries a note id, it asks the
 * repository for access to that note, downloads the bytes while reporting progress, and publishes
 * them in a single state flow together with a key and chapter data. If the access request fails,
 * it falls back to the bytes and metadata stored on the device for the current user id. Two
 * separate actions exist: savePdf fetches a public copy for the UI to save, and downloadPdf stores
 * the note for offline use along with its metadata. All work runs in viewModelScope, and every
 * change is an atomic `_state.update` with `copy`, so the UI only ever observes state.
 */
package app.belrafen

import app.device.DeviceInfo
import app.download.DownloadStorage
import app.download.PlatformStub
import api.ApiResult
import platform.PlatformDetector
import preferences.PreferenceStore
import app.security.NoteKeyResolver
import app.storage.PdfNoteStore
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.common.models.currentTimeMillis
import com.selvario.home.navigation.PdfViewer
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.ErrorData
import com.selvario.models.NoteRequest
import com.selvario.models.PdfChapterWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import search2.NoteRepository

/**
 * When savedStateHandle is null, noteId and fileName stay null, so init starts no load and savePdf
 * returns at once.
 */
class PdfViewModel(
    private val noteRepository: NoteRepository,
    private val metaRepository: DownloadStorage,
    private val pdfNoteStore: PdfNoteStore,
    private val preferences: PreferenceStore,
    savedStateHandle: SavedStateHandle?
): ViewModel() {

    /**
     * Decoded once from the PdfViewer route at construction. Its itemId is used both as the server
     * note id and as the local file and metadata id.
     */
    val noteId = savedStateHandle?.let {
        it.toRoute<PdfViewer>().itemId
    }
    /**
     * The route title. It is the fallback metadata title in downloadPdf and the base of the saved
     * file name in savePdf.
     */
    val fileName = savedStateHandle?.let {
        it.toRoute<PdfViewer>().title
    }

    /**
     * This is the single source of screen state. Writers use `update`, which applies each copy
     * atomically, so progress callbacks and result handlers do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(PdfState())

    val state = _state.asStateFlow()

    /**
     * Each preference flow is started eagerly with a null initial value, so `.value` can still be
     * null right after construction until the store emits.
     */
    private val userNameFlow: StateFlow<String?> = preferences.observeString("name")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val userEmailFlow: StateFlow<String?> = preferences.observeString("user_email")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val phoneNumberFlow: StateFlow<String?> = preferences.observeString("phone_number")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The user id names the storage folder and is passed to key resolution. Callers read its value
     * and fall back to a direct preference read when it is still null.
     */
    val userIdFlow: StateFlow<String?> = preferences.observeString("student_id")
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * An empty id is treated like a missing one, so neither starts a load.
     */
    init {
        if (!noteId.isNullOrEmpty()) {
            loadPdf()
        }
    }

    /**
     * This is the offline path. It needs both the stored bytes for this user and the saved
     * metadata, then marks the PDF as loaded with full progress.
     */
    private fun loadOfflineMeta(){
        viewModelScope.launch {
            // The flow starts with null and may not have received the stored value yet, so the
            // preference is read directly as a fallback; with no user id the load ends with an error.
            val userId = userIdFlow.value ?: preferences.getString("student_id")
                ?: return@launch _state.update { it.copy(isLoading = false, errorMessage = ErrorData("Error", "Failed")) }
            val bytes = noteId?.let {
                pdfNoteStore.readPdf(it, userId)
            }
            val meta = noteId?.let {
                metaRepository.getMeta(it)
            }
            // If either the bytes or the metadata is missing, the generic failure branch below
            // runs instead.
            if (bytes != null && meta != null){
                // The key is derived from the resolved local path. If the path does not resolve,
                // noteKey is null, and the PDF is still shown, just without a key.
                val notePath = PlatformStub.resolvePath(folder = userId, fileName = noteId!!)
                val noteKey = notePath?.let {
                    NoteKeyResolver.resolve(it, userId)
                }
                _state.update {
                    it.copy(
                        isLoading = false,
                        byteArray = ByteArrayHolder(bytes = bytes),
                        loadingProgress = 1f,
                        isPdfLoaded = true,
                        noteUniqueKey = noteKey,
                        pdfMetaData = PdfChapterWrapper(meta.chapters),
                        errorMessage = null
                    )
                }
            }else{
                // Offline data is missing, so loading ends with an error and isPdfLoaded is left
                // unchanged.
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData("Error", "Failed")
                    )
                }
            }

        }
    }

    /**
     * Saving does nothing without a note id. It also does nothing while a previous save is still
     * marked as in progress.
     */
    fun savePdf(){
        val id = noteId ?:return
        if (_state.value.isSaving) return
        viewModelScope.launch {
            // Setting isSaving also clears any earlier save error, so a stale message does not
            // show during the new attempt.
            _state.update {
                it.copy(isSaving = true, saveErrorMessage = null)
            }
            // This asks for a public download link. A missing or empty URL ends the save with a
            // user-facing message, without downloading anything.
            val result = noteRepository.getPublicNoteDownload(id)
            try {
                when (result) {
                    is ApiResult.Success -> {
                        val res = result.value
                        val link = res?.data?.url
                        if (link.isNullOrEmpty()) {
                            _state.update {
                                it.copy(isSaving = false, saveErrorMessage = "This note cannot be saved")
                            }
                            return@launch
                        }
                        // The download progress is ignored while saving
                        val bytes = noteRepository.downloadFile(link) { }
                        // The server file name wins unless it is blank. For example, a blank name
                        // with title "Algebra" gives "Algebra.pdf", and with no title it gives
                        // "note.pdf".
                        val name = res?.data?.fileName?.takeIf { it.isNotBlank() }
                            ?: "${fileName ?: "note"}.pdf"
                        // The bytes are handed to the UI through savedFile. Nothing is written to
                        // storage here.
                        _state.update { it.copy(isSaving = false, savedFile = SavedPdf(bytes, name)) }
                    }
                    is ApiResult.Failure -> {
                        val message = result.message ?: "Failed to save the PDF"
                        _state.update { it.copy(isSaving = false, saveErrorMessage = message) }
                    }
                    else -> {
                        // Result kinds other than Success and Failure only clear the saving flag
                        // and set no message.
                        _state.update {
                            it.copy(isSaving = false)
                        }
                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSaving = false, saveErrorMessage = "Failed to download the PDF")
                }
            }
        }
    }

    /**
     * The message is set and savedFile is dropped in the same update, so no file stays pending
     * alongside the error.
     */
    fun showError(message: String?) {
        _state.update {
            it.copy(savedFile = null, saveErrorMessage = message)
        }
    }

    fun clearError() {
        _state.update {
            it.copy(saveErrorMessage = null)
        }
    }

    /**
     * This is the offline download. It requests access, downloads with progress, writes the bytes
     * under the user id, and then records metadata with COMPLETED status.
     */
    fun downloadPdf(){
        viewModelScope.launch {
            _state.update {
                it.copy(
                    downloadProgress = 0f,
                    isDownloading = true,
                    errorMessage = null
                )
            }
            // The access request carries the note id, device id, device name, IMEI and platform
            // name. loadPdf builds the same request.
            val metaRequest = NoteRequest(
                noteId!!,
                DeviceInfo.getDeviceId(),
                DeviceInfo.getDeviceName(),
                DeviceInfo.getImei(),
                PlatformDetector.current().name
            )
            val metaResponse = noteRepository.getNoteAccess(metaRequest)
            when(metaResponse){
                is ApiResult.Success -> {
                    val res = metaResponse.value
                    val accessUrl = res?.data?.url
                    if (accessUrl.isNullOrEmpty()){
                        _state.update {
                            it.copy(
                                isDownloading = false,
                                errorMessage = ErrorData("Error", "Failed to get access")
                            )
                        }
                        return@launch
                    }
                    // The user id is needed for the storage folder. Without one, the download
                    // stops before any bytes are fetched.
                    val userId = userIdFlow.value ?: preferences.getString("student_id")
                        ?: return@launch _state.update { it.copy(isDownloading = false, errorMessage = ErrorData("Error", "Failed to download PDF")) }
                    try {
                        // Each progress report overwrites downloadProgress, and the final 1f is
                        // set only after the metadata is saved.
                        val bytes = noteRepository.downloadFile(accessUrl){ progress ->
                            _state.update {
                                it.copy(
                                    downloadProgress = progress
                                )
                            }
                        }
                        // The bytes are written before the metadata is saved. If the download,
                        // write or save throws, the catch below reports failure and
                        // isNoteDownloaded is left unchanged.
                        pdfNoteStore.writePdf(noteId!!, bytes, userId)
                        val pdfMeta = res?.info
                        // Metadata fields come from the access response info. The title falls back
                        // to the route title when the info or its title is null.
                        val meta = DownloadedVideoMeta(
                            id = noteId!!,

                            userId = userId,

                            type = "pdf",

                            title = pdfMeta?.title ?: fileName,
                            courseTitle = pdfMeta?.courseTitle,
                            courseId = pdfMeta?.courseId,
                            subjectTitle = pdfMeta?.subjectTitle,
                            mentorName = pdfMeta?.mentorName,
                            chapterName = pdfMeta?.chapterName,
                            chapterId = pdfMeta?.chapterId,
                            batchId = pdfMeta?.batchId,
                            tags = pdfMeta?.tags,

                            status = DownloadStatus.COMPLETED,
                            downloadedAt = currentTimeMillis(),

                            isPaid = pdfMeta?.isFree != true,

                            chapters = res?.chapters
                        )
                        metaRepository.saveMeta(meta)
                        res?.data?.key?.let {
                            PlatformStub.checkVideoExists(
                                folder = userId, videoId = noteId!!, fileName = it
                            )
                        }
                        // Success marks the note as downloaded and pins progress at 1f.
                        _state.update {
                            it.copy(
                                isNoteDownloaded = true,
                                isDownloading = false,
                                downloadProgress = 1f,
                                errorMessage = null
                            )
                        }
                    } catch (e: Exception) {
                        _state.update {
                            it.copy(
                                isDownloading = false,
                                errorMessage = ErrorData("Error", "Failed to download PDF")
                            )
                        }
                    }
                }
                is ApiResult.Failure -> {
                    // The server message is shown when present, and otherwise a generic access
                    // error.
                    _state.update {
                        it.copy(
                            isDownloading = false,
                            errorMessage = ErrorData(
                                "Error",
                                metaResponse.message ?: "Failed to access content"
                            )
                        )
                    }
                }
                else -> {
                    _state.update {
                        it.copy(isDownloading = false)
                    }
                }
            }

        }
    }

    /**
     * This is the online load run from init. It first reads local metadata to set
     * isNoteDownloaded, then downloads the note from its access URL.
     */
    private fun loadPdf() {
        viewModelScope.launch {
            val meta = noteId?.let {
                metaRepository.getMeta(it)
            }
            // The stored status is turned back into a DownloadStatus by name. With no stored
            // metadata, "NOT_DOWNLOADED" is used, which never equals COMPLETED, so the flag is
            // false.
            _state.update {
                it.copy(
                    isLoading = true,
                    loadingProgress = 0f,
                    isNoteDownloaded = DownloadStatus.valueOf(meta?.status?.toString() ?: "NOT_DOWNLOADED") == DownloadStatus.COMPLETED,
                    errorMessage = null
                )
            }
            val metaRequest = NoteRequest(
                noteId!!,
                DeviceInfo.getDeviceId(),
                DeviceInfo.getDeviceName(),
                DeviceInfo.getImei(),
                PlatformDetector.current().name
            )
            val metaResponse = noteRepository.getNoteAccess(metaRequest)
            when(metaResponse){
                is ApiResult.Success -> {
                    val res = metaResponse.value
                    // A successful response without a URL is treated as an access failure, and
                    // there is no offline fallback.
                    val accessUrl = res?.data?.url
                    if (accessUrl.isNullOrEmpty()){
                        _state.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData("Error", "Failed to get access")
                            )
                        }
                        return@launch
                    }
                    val userId = userIdFlow.value
                        ?: preferences.getString("student_id")
                        ?: return@launch _state.update { it.copy(isLoading = false, errorMessage = ErrorData("Error", "Failed to load PDF")) }
                    // The online path requires a resolved key and fails without one, whereas the
                    // offline path accepts a null key.
                    val uniqueKey = res?.data?.key?.let { NoteKeyResolver.resolve(it, userId) }
                        ?: return@launch _state.update { it.copy(isLoading = false, errorMessage = ErrorData("Error", "Failed to load PDF")) }
                    try {
                        // Progress goes to loadingProgress here, not downloadProgress, so loading
                        // and offline downloading show separate progress values.
                        val bytes = noteRepository.downloadFile(accessUrl){ progress ->
                            _state.update {
                                it.copy(
                                    loadingProgress = progress
                                )
                            }
                        }
                        val pdfMeta = res?.info
                        // isFavourite and isPurchased default to false when the response has no
                        // info.
                        _state.update {
                            it.copy(
                                isLoading = false,
                                byteArray = ByteArrayHolder(bytes = bytes),
                                loadingProgress = 1f,
                                isPdfLoaded = true,
                                noteUniqueKey = uniqueKey,
                                isFavourite = pdfMeta?.isFavourite ?: false,
                                isPurchased = pdfMeta?.isPurchased ?: false,
                                pdfMetaData = PdfChapterWrapper(res?.chapters),
                                errorMessage = null
                            )
                        }
                    } catch (e: Exception) {
                        // Download errors here do not fall back to the offline copy. Only an
                        // access Failure does.
                        _state.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData("Error", "Failed to load PDF")
                            )
                        }
                    }

                }
                is ApiResult.Failure -> {
                    // Fall back to the copy stored on the device
                    loadOfflineMeta()
                }
                else -> {
                    // Other result kinds stop the loading indicator and set no error.
                    _state.update {
                        it.copy(isLoading = false)
                    }
                }
            }
        }
    }
}
