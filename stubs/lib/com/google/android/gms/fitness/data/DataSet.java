/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: a set of Fit readings.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final List<DataPoint> points = new ArrayList<>();

    public DataSet add(DataPoint point) {
        points.add(point);
        return this;
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }
}
