/*
 * Starts a CameraSource only when two things hold at once: a caller has asked through start(), and
 * the SurfaceView's surface exists. Either event may come first. Each calls startIfReady, and
 * whichever arrives second starts the camera and tells the overlay the preview size so it can
 * scale. stop() drops a pending request and clears the overlay, and release() frees the camera.
 */
package id.Scanner.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera on a SurfaceView. start() only asks: the camera starts once the surface exists.
 * Every child (the surface, and an overlay put inside in the layout) fills the whole view.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // A start() that came before the surface existed is carried out here.
                    startIfReady();
                } catch (IOException e) {
                    Log.e("CameraSourcePreview", "Kamera tidak bisa dibuka", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera is not stopped here. The flag only makes a later start() wait for the
                // next surface.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            Size ukuran = cameraSource.getPreviewSize();
            overlay.setCameraInfo(ukuran.getWidth(), ukuran.getHeight());
            // Cleared so that a recreated surface does not start the camera again without a new
            // start().
            startRequested = false;
        }
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
            overlay.clear();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Set to null so a later stop() or release() skips the camera. start() must then be
            // given a new one.
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
