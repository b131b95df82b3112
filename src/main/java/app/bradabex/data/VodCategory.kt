/*
 * Immutable category record; as a data class, equality compares id, name and count together.
 */
package app.bradabex.data

data class VodCategory(val id: String, val name: String, val count: Int)
