// Stand-in for Google Play services' tasks: the work runs on the main looper after the call that
// made the task returns, and its result or failure goes to the listeners added by then.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class Task<T> {
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public Task(final Callable<T> work) {
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                for (OnFailureListener listener : failureListeners) {
                    listener.onFailure(e);
                }
                return;
            }
            for (OnSuccessListener<? super T> listener : successListeners) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }
}
