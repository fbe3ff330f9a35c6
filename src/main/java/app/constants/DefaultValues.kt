/*
 * Returns a Long zero, because the literal 0 takes its Long type from the return type.
 */
package app.constants

fun getZero(): Long {
    return 0
}
