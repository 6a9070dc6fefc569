/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: the result of an API call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
