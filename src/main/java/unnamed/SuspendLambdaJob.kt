/*
 * Runs one of three suspending bodies chosen by kind, casting firstArg and secondArg to the types
 * that body needs. Kind 0 collects a FlowBuilder into the producer scope, kind 1 calls g() on an
 * emitter and then runs a setup handler, and every other kind value runs a TryHandler between a
 * TryBlock's optional onStart and onFinish actions. If kind and the argument types don't match,
 * the cast throws a ClassCastException.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope

class SuspendLambdaJob(val kind: Byte, val firstArg: Any, val secondArg: Any) {

    suspend fun invokeSuspend(scope: Any) {

        when (this.kind) {
            0.toByte() -> {
                val context = this.firstArg as CoroutineContext
                val block = this.secondArg as FlowBuilder
                val producerScope = scope as ChannelCoroutine
                // With an empty context the block is collected right here through EmitAdapter;
                // otherwise it is handed, with the context, to a CollectorRunner through
                // kotlinx.coroutines.a.b.
                if (context == EmptyCoroutineContext) {
                    block.collect(EmitAdapter(producerScope, 0))
                    return
                } else {
                    kotlinx.coroutines.a.b(context, CollectorRunner(block, producerScope, null, 15))
                    return
                }
            }

            1.toByte() -> {
                val emitter = this.firstArg as kotlinx.coroutines.l
                val setupHandler = this.secondArg as suspend (CoroutineScope) -> Any?
                val emitterScope = scope as CoroutineScope
                // emitter.g() runs before the setup handler, which receives the scope passed to
                // invokeSuspend.
                emitter.g()
                setupHandler(emitterScope)
            }

            else -> {
                val tryBlock = this.firstArg as TryBlock
                var thrown: Throwable? = null
                try {
                    // onStart sits inside the try, so if it throws, onFinish still runs and that
                    // exception is rethrown.
                    val beforeAction = tryBlock.onStart
                    if (beforeAction != null) {
                        beforeAction.invoke()
                    }
                    val callback = this.secondArg as TryHandler
                    callback.handle(tryBlock)
                } catch (t: Throwable) {
                    thrown = t
                }
                // onFinish runs once on either path; a caught Throwable is rethrown unchanged
                // after it.
                if (thrown != null) {
                    val afterAction = tryBlock.onFinish
                    if (afterAction != null) {
                        afterAction.invoke()
                    }
                    throw thrown
                } else {
                    val afterAction = tryBlock.onFinish
                    if (afterAction != null) {
                        afterAction.invoke()
                    }
                    return
                }
            }
        }
    }
}
