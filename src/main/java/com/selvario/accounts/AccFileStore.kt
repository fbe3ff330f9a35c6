package com.selvario.accounts

/** Local store for named byte contents. */
interface AccFileStore {
    suspend fun saveFile(name: String, bytes: ByteArray)
    /**
     * The return type is nullable, so callers must handle a name with no bytes.
     */
    suspend fun loadFile(name: String): ByteArray?
    suspend fun deleteFile(name: String)
}
