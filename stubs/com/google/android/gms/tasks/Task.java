// Stand-in for Google Play services' Task: the outcome of an operation, here always complete
// when the Task is made (the operations behind it do not wait on a service).
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    /** A task that succeeded with result when exception is null, and failed with it otherwise. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** On success the listener runs on the executor with the result; on failure it never runs. */
    public Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            executor.execute(() -> listener.onSuccess(result));
        }
        return this;
    }
}
