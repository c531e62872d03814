/*
 * Keeps a set of graphics under one lock and draws them all on each redraw. add, remove, clear and
 * setCameraInfo change state under the lock and then call postInvalidate, which works from any
 * thread. onDraw walks the set under the same lock, so the set never changes during iteration.
 */
package id.Scanner.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws graphics over the camera preview. Graphics give positions in camera frame pixels; the
 * overlay scales them to its own size once setCameraInfo has told it the frame size.
 */
public class GraphicOverlay extends View {
    private final Object kunci = new Object();
    /**
     * A HashSet, so adding a graphic that is already present does nothing and each graphic is
     * drawn at most once.
     */
    private final Set<Graphic> graphics = new HashSet<>();
    private int lebarFrame;
    private int tinggiFrame;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // Scales by view width over frame width: x 400 in a 1280-wide frame on a 640-wide view
            // gives 200. Before setCameraInfo the frame width is 0, and x is returned unchanged.
            return overlay.lebarFrame == 0 ? x : x * overlay.getWidth() / overlay.lebarFrame;
        }

        public float translateY(float y) {
            return overlay.tinggiFrame == 0 ? y : y * overlay.getHeight() / overlay.tinggiFrame;
        }
    }

    public void setCameraInfo(int lebarFrame, int tinggiFrame) {
        synchronized (kunci) {
            this.lebarFrame = lebarFrame;
            this.tinggiFrame = tinggiFrame;
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (kunci) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (kunci) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (kunci) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (kunci) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
