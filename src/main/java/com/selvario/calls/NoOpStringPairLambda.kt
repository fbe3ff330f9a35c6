/*
 * A suspend function of two strings that ignores its arguments and does nothing.
 */
package com.selvario.calls

internal class NoOpStringPairLambda : suspend (String, String?) -> Unit {
    override suspend fun invoke(first: String, second: String?) {}
}
