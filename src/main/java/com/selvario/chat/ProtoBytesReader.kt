package com.selvario.chat

internal class ProtoBytesReader(private val payload: ByteArray) {
    /**
     * Each call makes a new buffer from payload, so calls share no buffer.
     */
    suspend operator fun invoke(): jh.l {
        val buffer = jh.a()
        buffer.a(payload)
        return buffer
    }
}
