// Stand-in for Google Play services: a call's result, worked out and delivered on the main looper
// after the call returns; await() works it out at once.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class PendingResult<R extends Result> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Supplier<R> operation;
    private R result;
    private ResultCallback<? super R> callback;

    public PendingResult(Supplier<R> operation) {
        this.operation = operation;
        MAIN.post(this::deliver);
    }

    private synchronized R result() {
        if (result == null) {
            result = operation.get();
        }
        return result;
    }

    private void deliver() {
        R value = result();
        ResultCallback<? super R> target;
        synchronized (this) {
            target = callback;
            callback = null;
        }
        if (target != null) {
            target.onResult(value);
        }
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            this.callback = callback;
        }
        if (result != null) {
            MAIN.post(this::deliver);
        }
    }

    public R await() {
        return result();
    }
}
