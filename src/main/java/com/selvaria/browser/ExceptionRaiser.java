/*
 * Handler for CompletableFuture failures that rethrows any non-null throwable on the main thread,
 * wrapped in IllegalStateException.
 */
package com.selvaria.browser;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;

public class ExceptionRaiser<T> implements Function<Throwable, T> {

    @Override
    public T apply(Throwable throwable) {
        if (throwable != null) {
            // Rethrow on the main thread so the failure is not swallowed.
            new Handler(Looper.getMainLooper()).post(() -> {
                throw new IllegalStateException(throwable);
            });
        }
        // Returns null whether or not there was a failure, so a future recovered through this
        // handler yields null.
        return null;
    }

    @Override
    public <V> Function<Throwable, V> andThen(Function<? super T, ? extends V> after) {
        return null;
    }

    @Override
    public <V> Function<V, T> compose(Function<? super V, ? extends Throwable> before) {
        return null;
    }
}
