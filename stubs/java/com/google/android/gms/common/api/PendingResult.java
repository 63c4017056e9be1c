// Stand-in for Google Play services' PendingResult (not served): holds a result that is already known
// and hands it to the callback at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    final R result;

    PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        if (callback != null) {
            // Runs inside this call; the real one calls back later.
            callback.onResult(result);
        }
    }

    /** The stand-in's only way to make one: an already-finished result. */
    public static <R extends Result> OptionalPendingResult<R> immediate(R result) {
        return new OptionalPendingResult<R>(result);
    }
}
