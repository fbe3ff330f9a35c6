package com.selvario.accounts

/** Local store for named byte contents. */
interface AccFileStore {
    suspend fun save(name: String, bytes: ByteArray)
    /**
     * The return type is nullable, so callers must handle a name with no bytes.
     */
    suspend fun read(name: String): ByteArray?
    suspend fun remove(name: String)
}
