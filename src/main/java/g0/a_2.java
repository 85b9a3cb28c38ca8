package g0;

import com.google.common.util.concurrent.ListenableFuture;

/** Turns a value into a future of another value (the futures helpers' async function). */
public interface a_2<I, O> {

    ListenableFuture<O> apply(I input) throws Exception;
}
