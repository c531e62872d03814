// Stand-in for Google Play services' vision API (com.google.android.gms.vision, not served), decoding with ZXing.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Drives android.hardware.Camera and hands each NV21 preview frame to the detector. Unlike the real
 * one, which detects on a thread of its own, frames are detected on the camera's callback thread.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int lebar = 1024;
    private int tinggi = 768;
    private float fps = 30f;
    private boolean autoFocus;
    private Camera kamera;
    private Size ukuran;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public Size getPreviewSize() {
        return ukuran;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (kamera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        Camera.Size pilihan = null;
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            if (pilihan == null || selisih(s.width, s.height) < selisih(pilihan.width, pilihan.height)) {
                pilihan = s;
            }
        }
        p.setPreviewSize(pilihan.width, pilihan.height);
        p.setPreviewFormat(ImageFormat.NV21);
        List<int[]> rentang = p.getSupportedPreviewFpsRange();
        if (rentang != null) {
            for (int[] r : rentang) {
                if (r[0] <= fps * 1000 && fps * 1000 <= r[1]) {
                    p.setPreviewFpsRange(r[0], r[1]);
                    break;
                }
            }
        }
        List<String> fokus = p.getSupportedFocusModes();
        if (autoFocus && fokus != null && fokus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(p);
        final int w = pilihan.width;
        final int h = pilihan.height;
        // Each frame is delivered through setPreviewCallback with its own array, whereas Play
        // services' CameraSource reuses buffers through setPreviewCallbackWithBuffer.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), w, h, ImageFormat.NV21).build());
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        kamera = camera;
        ukuran = new Size(w, h);
        return this;
    }

    private int selisih(int w, int h) {
        return Math.abs(w - lebar) + Math.abs(h - tinggi);
    }

    public void stop() {
        if (kamera != null) {
            kamera.stopPreview();
            kamera.setPreviewCallback(null);
            kamera.release();
            kamera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final CameraSource source;

        /**
         * The context is ignored and neither argument is checked, unlike the Play services
         * builder, which throws IllegalArgumentException for a null context or detector.
         */
        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.lebar = width;
            source.tinggi = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            source.autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
