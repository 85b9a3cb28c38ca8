package g0;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/** Futures helpers. */
public final class f_2 {

    private f_2() {
    }

    /** A future already completed with the value. */
    public static <V> ListenableFuture<V> c(V value) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(value);
            return "ImmediateFuture";
        });
    }
}
