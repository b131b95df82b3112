/*
 * Wraps a mutable state; resolving ignores the scope and returns the state's current value.
 */
package unnamed

data class DynamicValueHolder(val state: MutableState) : ValueProvider {

    override fun resolve(scope: ReadScope): Any? {
        return this.state.value
    }
}
