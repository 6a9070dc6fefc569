/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: a field of a Fit data point.
 */
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
