// Stand-in for Google Play services' vision API (com.google.android.gms.vision, not served), decoding with ZXing.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** Runs several detectors on each frame, each with its own processor. */
public class MultiDetector extends Detector<Object> {
    private final List<Detector<?>> detectors = new ArrayList<>();

    @Override
    public SparseArray<Object> detect(Frame frame) {
        SparseArray<Object> semua = new SparseArray<>();
        for (Detector<?> detector : detectors) {
            SparseArray<?> items = detector.detect(frame);
            for (int i = 0; i < items.size(); i++) {
                // Items are keyed here by running position, not by each detector's ids; the vision
                // API keeps those ids and throws IllegalStateException when two overlap.
                semua.append(semua.size(), items.valueAt(i));
            }
        }
        return semua;
    }

    @Override
    public void receiveFrame(Frame frame) {
        for (Detector<?> detector : detectors) {
            detector.receiveFrame(frame);
        }
    }

    @Override
    public boolean isOperational() {
        for (Detector<?> detector : detectors) {
            if (!detector.isOperational()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void release() {
        for (Detector<?> detector : detectors) {
            detector.release();
        }
    }

    public static class Builder {
        private final MultiDetector multiDetector = new MultiDetector();

        public Builder add(Detector<?> detector) {
            multiDetector.detectors.add(detector);
            return this;
        }

        public MultiDetector build() {
            return multiDetector;
        }
    }
}
