/*
 * Adapts a coroutine Deferred to a ListenableFuture. CallbackToFutureAdapter calls attachCompleter
 * once, which registers a completion handler that copies the Deferred's outcome into the future.
 */
package listenable

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import java.util.concurrent.CancellationException

/**
 * Completes a future with a coroutine's result (kind 11: Deferred.asListenableFuture): its value,
 * its failure, or a cancellation; [tag] names the future.
 */
class DeferredFutureTask(
    @JvmField val deferred: Deferred<*>,
    @JvmField val tag: String,
    @JvmField val kind: Int
) : CallbackToFutureAdapter.Resolver<Any?> {

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        deferred.invokeOnCompletion { cause ->
            when (cause) {
                // A null cause means the Deferred completed normally, so getCompleted returns its
                // value at once. A cancellation cancels the future, and any other cause fails it.
                null -> completer.set(deferred.getCompleted())
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(cause)
            }
        }
        // The adapter uses the returned tag only as a debug label for the future.
        return tag
    }
}
