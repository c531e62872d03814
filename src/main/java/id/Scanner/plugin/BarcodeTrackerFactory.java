/*
 * Draws a green box and the decoded text for each barcode the multi-processor tracks. create
 * builds one BarcodeGraphic per barcode and returns a Tracker that points that graphic at the
 * latest Barcode and puts it on the overlay. The Tracker takes the graphic off when the barcode
 * goes missing or tracking ends, and the overlay redraws after every add or remove.
 */
package id.Scanner.plugin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/** Gives each tracked barcode a box with its text on the overlay while it stays in view. */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay overlay;

    public BarcodeTrackerFactory(GraphicOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        final BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                graphic.barcode = item;
                overlay.add(graphic);
            }

            @Override
            public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
                graphic.barcode = item;
                // Adding again on each update is harmless because the overlay keeps a set. It also
                // puts the graphic back after onMissing removed it.
                overlay.add(graphic);
            }

            @Override
            public void onMissing(Detector.Detections<Barcode> detections) {
                overlay.remove(graphic);
            }

            @Override
            public void onDone() {
                overlay.remove(graphic);
            }
        };
    }

    private static class BarcodeGraphic extends GraphicOverlay.Graphic {
        private final Paint garis = new Paint();
        private final Paint tulisan = new Paint();
        /**
         * Marked volatile because the tracker callbacks may set it on a different thread from the
         * one that draws.
         */
        volatile Barcode barcode;

        BarcodeGraphic(GraphicOverlay overlay) {
            super(overlay);
            garis.setColor(Color.GREEN);
            garis.setStyle(Paint.Style.STROKE);
            garis.setStrokeWidth(4f);
            tulisan.setColor(Color.WHITE);
            tulisan.setTextSize(36f);
        }

        @Override
        public void draw(Canvas canvas) {
            // Read once into a local, so a concurrent update cannot change the barcode between the
            // null check and its use.
            Barcode b = barcode;
            if (b == null) {
                return;
            }
            Rect kotak = b.getBoundingBox();
            RectF r = new RectF(translateX(kotak.left), translateY(kotak.top),
                    translateX(kotak.right), translateY(kotak.bottom));
            canvas.drawRect(r, garis);
            // The text baseline sits one text size below the box bottom, so the text hangs under
            // the box.
            canvas.drawText(b.displayValue, r.left, r.bottom + tulisan.getTextSize(), tulisan);
        }
    }
}
