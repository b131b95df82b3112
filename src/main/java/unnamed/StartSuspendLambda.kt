/*
 * Suspending wrapper that just calls run on its AnimationRunner.
 */
package unnamed

class StartSuspendLambda(val delegate: AnimationRunner) {

    suspend fun invokeSuspend() {
        this.delegate.run()
    }
}
