/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: one Fit reading, with a value per field.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

public final class DataPoint {
    private final Map<Field, Value> values = new HashMap<>();

    public DataPoint setIntValue(Field field, int value) {
        values.put(field, new Value(value));
        return this;
    }

    public Value getValue(Field field) {
        return values.get(field);
    }
}
