/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: the callback that receives an API call's result.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
