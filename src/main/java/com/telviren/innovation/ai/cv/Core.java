/*
 * Wraps native face detection behind static methods. init fills the shared static model handles
 * and load flag, then starts tracking. detect passes an int array to the native activate call and
 * turns the returned map into a Result.
 */
package com.telviren.innovation.ai.cv;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Core {
    public static long[] modelHandles;
    public static boolean modelLoaded;

    public static class Result {
        private int[] points;
        private String label;

        public int[] getPoints() {
            return points;
        }

        public String getLabel() {
            return label;
        }

        public void setPoints(int[] points) {
            this.points = points;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public static native HashMap<Integer, Object> activate(int[] values);

    public static void init(Context context) {
        Common.getLibraryVersion();
        // Each init call allocates a fresh array for the native loader to fill, replacing any
        // earlier handles.
        modelHandles = new long[14];
        modelLoaded = FaceDetection.openModelDetect(context.getAssets(), modelHandles);
        // A load failure is only logged. Tracking is still initialized, and modelLoaded stays
        // false for callers to check.
        if (!modelLoaded) {
            Log.d("INNOVATION_AI_CV", "Cannot load face detection model!");
        }
        FaceTracking.initTracking();
    }

    public static Result detect(int[] values) {
        // Key 0 must hold a String label and key 1 an int array. A missing key leaves that field
        // null, and a null map makes detect return null.
        HashMap<Integer, Object> hashMap = Core.activate(values);
        if (hashMap != null) {
            Result result = new Result();
            result.setLabel(((String) hashMap.get(0)));
            result.setPoints(((int[]) hashMap.get(1)));
            return result;
        }
        return null;
    }
}
