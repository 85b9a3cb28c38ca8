/*
 * Holds the input futures and the completer of the combined list future; a resolver elsewhere
 * fills in the completer.
 */
package futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/** A future of the list of results of several futures; its completer is attached once. */
public class ListFuture<T> {

    /** The futures whose results the list future gathers, in order. */
    public final List<? extends ListenableFuture<? extends T>> futures;

    /** Completes the list future; set once by the resolver that builds the future. */
    public CallbackToFutureAdapter.Completer<List<T>> completer;

    public ListFuture(List<? extends ListenableFuture<? extends T>> futures) {
        // The list is stored as given and not copied, so later changes to it are seen here.
        this.futures = futures;
    }
}
