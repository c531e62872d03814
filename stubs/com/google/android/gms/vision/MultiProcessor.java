// Stand-in for Google Play services' vision API (com.google.android.gms.vision, not served), decoding with ZXing.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Keeps one Tracker per item id: onNewItem and onUpdate when the item is seen, onMissing while it
 * is unseen for up to maxGapFrames frames, then onDone.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;
    private int maxGapFrames = 3;
    private final SparseArray<Jejak<T>> jejak = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Jejak<T> j = jejak.get(id);
            if (j == null) {
                j = new Jejak<>(factory.create(item));
                j.tracker.onNewItem(id, item);
                jejak.put(id, j);
            }
            j.gap = 0;
            j.tracker.onUpdate(detections, item);
        }
        for (int i = jejak.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(jejak.keyAt(i)) >= 0) {
                continue;
            }
            Jejak<T> j = jejak.valueAt(i);
            j.gap++;
            if (j.gap > maxGapFrames) {
                j.tracker.onDone();
                jejak.removeAt(i);
            } else {
                j.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < jejak.size(); i++) {
            jejak.valueAt(i).tracker.onDone();
        }
        jejak.clear();
    }

    private static class Jejak<T> {
        final Tracker<T> tracker;
        int gap;

        Jejak(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final MultiProcessor<T> processor;

        public Builder(Factory<T> factory) {
            processor = new MultiProcessor<>(factory);
        }

        /**
         * Any value is taken here, negative ones included; the vision API's builder throws
         * IllegalArgumentException for a negative gap.
         */
        public Builder<T> setMaxGapFrames(int maxGapFrames) {
            processor.maxGapFrames = maxGapFrames;
            return this;
        }

        public MultiProcessor<T> build() {
            return processor;
        }
    }
}
