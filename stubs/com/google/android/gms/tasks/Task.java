/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which is not served here:
 * the result of a piece of work done by the other stand-ins (accounts, storage uploads). The stand-in
 * that does the work completes it with setResult or setException. Listeners run on the main looper
 * once the work has ended, or soon after they are added if it already has.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete here; the library's Task is abstract.
 */
public class Task<TResult> {

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    /** Ends the work successfully (for the stand-ins that do the work). */
    public void setResult(TResult result) {
        // TaskCompletionSource throws when the task is already complete; here a second call just
        // overwrites the outcome, and listeners that already ran do not run again.
        this.result = result;
        complete();
    }

    /** Ends the work with a failure (for the stand-ins that do the work). */
    public void setException(Exception exception) {
        this.exception = exception;
        complete();
    }

    private void complete() {
        complete = true;
        for (Runnable runnable : waiting) {
            post(runnable);
        }
        waiting.clear();
    }

    private void whenComplete(Runnable runnable) {
        if (complete) {
            post(runnable);
        } else {
            waiting.add(runnable);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
