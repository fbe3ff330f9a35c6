package com.selvario.reels

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

public class ReelFeedController(
    private val accountKeyProvider: () -> String,
    private val json: kotlinx.serialization.json.c,
) {
    public data class FeedState(
        val items: List<ReelFeedItem> = emptyList(),
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val failed: Boolean = false,
        val hasMore: Boolean = true,
        val ended: Boolean = false,
        val loaded: Boolean = false,
        val refreshing: Boolean = false,
        val generation: Int = 0,
    )
    public data class ReplyThread(
        val replies: List<ReelComment> = emptyList(),
        val open: Boolean = false,
        val loading: Boolean = false,
        val hasMore: Boolean = false,
        val next: String? = null,
        val loaded: Boolean = false,
    )
    public data class CommentsState(
        val reelId: String? = null,
        val comments: List<ReelComment> = emptyList(),
        val loading: Boolean = false,
        val hasMore: Boolean = false,
        val sending: Boolean = false,
        val error: String? = null,
        val threads: Map<String, ReplyThread> = emptyMap(),
        val replyTo: ReelComment? = null,
    )
    public data class ResultsState(
        val summary: ResultSummary? = null,
        val attempts: List<ResultAttempt> = emptyList(),
        val loading: Boolean = false,
        val failed: Boolean = false,
        val hasMore: Boolean = false,
        val loaded: Boolean = false,
    )

    public companion object {
        @OptIn(ExperimentalTime::class)
        public fun now(): Long = Clock.System.now().toEpochMilliseconds()
    }
}

// Links invokedynamic call sites and dynamic constants, caching each linkage result per cell.
private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    private fun get(): Any? {
        val linkageError = error
        // A failed linkage is cached too, so every later use throws the same error again.
        if (linkageError != null) {
            throw linkageError
        }
        return value
    }

    companion object {
        private val cells = AtomicReferenceArray<CallSiteLinkage?>(4)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
            // Only the first linkage stored in a cell is kept, so threads that race here all get
            // back the same result, whether it is a value or an error.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                val linked = bootstrap.invokeWithArguments(*arguments)
                if (linked !is CallSite) throw ClassCastException()
                // The call site's target must have exactly the requested type, which comes third
                // after the lookup and the name.
                if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
                linked
            } catch (linkageError: Error) {
                throw linkageError
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                val linkage = bootstrap.type()
                // The bootstrap must take a Lookup first and at least one more parameter.
                if (linkage.parameterCount() < 2 ||
                    linkage.parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // The identity handle casts the bootstrap result to the requested class, so a
                // value of the wrong type fails here.
                MethodHandles.identity(arguments[2] as Class<*>).invoke(
                    bootstrap.invokeWithArguments(*arguments),
                )
            } catch (linkageError: Error) {
                throw linkageError
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A LinkageError cause is returned as it is; otherwise the reflective failure becomes
            // the matching linkage error.
            if (cause is LinkageError) {
                return cause
            }
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown as T
        }
    }
}
