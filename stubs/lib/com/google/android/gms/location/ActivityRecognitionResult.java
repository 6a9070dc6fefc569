/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: the detection that the service sends in the
 * requester's PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * Carries one detected activity as type and confidence int extras of an Intent; extraction gives
 * null without the type extra.
 */
public class ActivityRecognitionResult {
    static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
    static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

    private final DetectedActivity mostProbable;

    public ActivityRecognitionResult(DetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }

    void putIn(Intent intent) {
        intent.putExtra(EXTRA_TYPE, mostProbable.getType());
        intent.putExtra(EXTRA_CONFIDENCE, mostProbable.getConfidence());
    }
}
