/*
 * Internal, module-only holder of three read-only values: two Ints and one Long.
 */
package app.bradabex.ui

internal class Bank(
    val want: Int,
    val from: Int,
    val t0: Long,
)
