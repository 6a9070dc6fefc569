/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: a value of a Fit data point.
 */
package com.google.android.gms.fitness.data;

public final class Value {
    private final int value;

    public Value(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
