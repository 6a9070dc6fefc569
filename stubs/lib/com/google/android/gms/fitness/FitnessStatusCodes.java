/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: the Fit status codes that callers compare with.
 */
package com.google.android.gms.fitness;

public class FitnessStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;
}
