/*
 * Tests DialogScanner on a bare AppCompatActivity. Native graphics mode gives Bitmaps real pixels,
 * so ZXing can find codes drawn into them. Each scanner reports results through a JsKontakCallback
 * that appends "key=value" to hasil. The gallery path taps image_scan, answers the started intent
 * with a PNG registered on the content resolver, and relies on GaleriAsli to decode it. The camera
 * path fires the preview surface's callbacks, then pushes NV21 frames into the camera that
 * KameraTerakhir kept.
 */
package id.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import co.pelrovel.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import id.webview.JsKontakCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DialogScannerTest.KameraTerakhir.class, DialogScannerTest.GaleriAsli.class})
public class DialogScannerTest {
    /** Keeps the camera the scanner opens, to hand it preview frames. */
    @Implements(Camera.class)
    public static class KameraTerakhir extends ShadowCamera {
        /**
         * Static, so it holds the camera opened most recently, possibly from an earlier test. It
         * is null until a scanner opens one.
         */
        static Camera kamera;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to ShadowCamera.open so the returned camera still accepts Robolectric's
            // invokePreviewCallback, then keeps it.
            return kamera = ShadowCamera.open(id);
        }
    }

    /** The framework's getBitmap (Robolectric's gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class GaleriAsli {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws Exception {
            // Decodes the bytes registered on the shadow ContentResolver. Without this,
            // pilihGambar's image would come back blank and no code could be found.
            return BitmapFactory.decodeStream(cr.openInputStream(uri));
        }
    }

    // Results are kept in delivery order. Tests compare the whole list, so a second delivery of
    // one scan would fail them.
    private final List<String> hasil = new ArrayList<>();
    private AppCompatActivity activity;
    private DialogScanner scanner;

    @Before
    public void bukaScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Every test starts with a scanner in "qr" mode; modeBarcodeMembacaEan13DariGaleri opens
        // another in "barcode" mode.
        scanner = buka("qr");
    }

    private DialogScanner buka(String tipe) {
        DialogScanner baru = new DialogScanner();
        baru.setTipe_scan(tipe);
        baru.setJsKontakCallback(new JsKontakCallback() {
            @Override
            public void onKontakSelected(String key, String value) {
                hasil.add(key + "=" + value);
            }
        });
        baru.show(activity.getSupportFragmentManager(), tipe);
        // Idling lets the fragment transaction run, so getView is non-null for the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return baru;
    }

    @Test
    public void gambarDariGaleri() throws Exception {
        // With null text, pilihGambar leaves the bitmap plain white, so the scanner finds nothing,
        // shows the toast and never calls back.
        pilihGambar(null, BarcodeFormat.QR_CODE);
        assertEquals("Barcode tidak ditemukan", ShadowToast.getTextOfLatestToast());
        assertTrue(hasil.isEmpty());
        pilihGambar("INV-2026-0042", BarcodeFormat.QR_CODE);
        assertEquals(Arrays.asList("hasil_scan=INV-2026-0042"), hasil);
    }

    @Test
    public void modeBarcodeMembacaEan13DariGaleri() throws Exception {
        scanner = buka("barcode");
        pilihGambar("5901234123457", BarcodeFormat.EAN_13);
        assertEquals(Arrays.asList("hasil_scan=5901234123457"), hasil);
    }

    @Test
    public void galeriDiBawahAndroid10MemintaIzinPenyimpanan() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 28 takes the below-Android-10 branch. SDK_INT is static, so the finally block
        // restores it to keep it from leaking into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            scanner.getView().findViewById(R.id.image_scan).performClick();
            ShadowActivity.PermissionsRequest izin = shadowOf(activity).getLastRequestedPermission();
            assertEquals(401, izin.requestCode);
            // Clears what is already queued, so the check below sees only the activity started
            // after permission is granted.
            shadowOf(activity).clearNextStartedActivities();
            // The shadow application is also given the requested permissions, so a later check by
            // the scanner agrees with the granted answer passed below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(izin.requestedPermissions);
            // the host hands the answer on to its visible dialog
            scanner.onRequestPermissionsResult(izin.requestCode, izin.requestedPermissions, new int[]{0, 0});
            assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void kameraLangsungMenungguEmpatBacaanSama() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera with id 0, so the camera lookup finds one instead of
        // failing with an IOException.
        ShadowCamera.addCameraInfo(0, info);
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.getView().findViewById(R.id.ScanPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback runs the scanner's surface handling
        // as if the surface had just appeared. After that, KameraTerakhir.kamera holds the opened
        // camera.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // Frames are built at the chosen preview size, because each frame is wrapped with those
        // width and height values.
        Camera.Size s = KameraTerakhir.kamera.getParameters().getPreviewSize();
        byte[] a = nv21("A-1", s.width, s.height);
        byte[] b = nv21("B-2", s.width, s.height);
        // The run of a frames is broken by b, and the test expects only the steadiness toast. Four
        // more a frames still give nothing, and one further a frame gives exactly one result.
        kirim(a, b, a, a, a);
        assertEquals("Stabilkan kamera anda", ShadowToast.getTextOfLatestToast());
        kirim(a, a, a, a);
        assertTrue(hasil.isEmpty());
        kirim(a);
        assertEquals(Arrays.asList("hasil_scan=A-1"), hasil);
    }

    @Test
    public void izinKameraMenyalakanPreview() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        DialogScanner baru = new DialogScanner();
        baru.show(activity.getSupportFragmentManager(), "baru");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest izin = shadowOf(activity).getLastRequestedPermission();
        // the host hands the answer on to its visible dialog, as the app's screens do
        baru.onRequestPermissionsResult(izin.requestCode, izin.requestedPermissions, new int[]{0});
        assertEquals(View.VISIBLE, baru.getView().findViewById(R.id.ScanPreview).getVisibility());
    }

    private void kirim(byte[]... frames) {
        for (byte[] f : frames) {
            shadowOf(KameraTerakhir.kamera).invokePreviewCallback(f);
        }
        // Advancing the looper clock one second runs delayed as well as immediate posts from the
        // frames just sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pilihGambar(String teks, BarcodeFormat format) throws Exception {
        scanner.getView().findViewById(R.id.image_scan).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // "-" is encoded only so encode has valid input. The loop condition skips drawing when
        // teks is null, so that image stays white.
        BitMatrix m = new MultiFormatWriter().encode(teks == null ? "-" : teks, format, 300, 300);
        for (int y = 0; teks != null && y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (m.get(x, y)) bmp.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // hasil.size() and teks make each URI distinct. For example, the first call in
        // gambarDariGaleri gives ".../media/0null", and the second gives
        // ".../media/0INV-2026-0042".
        Uri uri = Uri.parse("content://media/external/images/media/" + hasil.size() + teks);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NV21 preview frame: the QR code in the Y plane. */
    private static byte[] nv21(String teks, int w, int h) throws Exception {
        BitMatrix m = qr(teks, h);
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes. For example, 640
        // by 480 needs 460800 bytes. Filling with 128 leaves the chroma neutral.
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 128);
        for (int i = 0; i < w * h; i++) {
            // For index i, x = i % w and y = i / w. The h-by-h matrix fills the left h columns,
            // dark modules become 0 and all else is 255. This expects w >= h.
            f[i] = i % w < h && m.get(i % w, i / w) ? 0 : (byte) 255;
        }
        return f;
    }

    private static BitMatrix qr(String teks, int ukuran) throws Exception {
        // The writer scales the code, quiet zone included, to fill a square of ukuran pixels per
        // side.
        return new QRCodeWriter().encode(teks, BarcodeFormat.QR_CODE, ukuran, ukuran);
    }
}
