/*
 * Continuation for RetryHelper.retry: when resumed it stores the result, sets the top bit of label
 * and calls retry again with itself, a null context, zero delay and a null block.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class RetryContinuation(context: Continuation<Any?>?) : ContinuationImpl(context) {
    var source: ChannelSource? = null
    var block: ((Any?) -> Any?)? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        val coroutineContext = null
        return RetryHelper.retry(coroutineContext, 0L, null, this)
    }
}
