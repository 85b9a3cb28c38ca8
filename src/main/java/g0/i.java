package g0;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.List;

/** A future of the list of results of several futures; its completer is attached once. */
public class i<T> {

    /** Completes the list future; set once by the resolver that builds the future. */
    public CallbackToFutureAdapter.Completer<List<T>> f;
}
