/*
 * Opens DialogScanner in QR mode over an empty activity and taps its gallery button. It answers
 * the gallery intent with a content Uri whose stream is a PNG of a generated QR code, then prints
 * what the callback receives. Native graphics mode makes Bitmap pixels and PNG encoding and
 * decoding real, and the GaleriAsli shadow makes MediaStore read the image that is actually
 * registered for the Uri.
 */
package id.Scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import co.pelrovel.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import id.webview.JsKontakCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Does what a calling screen does: opens DialogScanner for QR codes and takes its result, here from
 * a gallery image holding a QR code made with ZXing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScannerExample.GaleriAsli.class)
public class ScannerExample {
    /** The framework's own getBitmap: Robolectric's answers a blank bitmap whatever the image. */
    @Implements(MediaStore.Images.Media.class)
    public static class GaleriAsli {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws Exception {
            // Decodes the stream the content resolver gives for the Uri, which here is the one
            // registered in the test.
            return BitmapFactory.decodeStream(cr.openInputStream(uri));
        }
    }

    @Test
    public void scanGambarGaleri() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogScanner scanner = new DialogScanner();
        scanner.setTipe_scan("qr");
        scanner.setJsKontakCallback(new JsKontakCallback() {
            @Override
            public void onKontakSelected(String key, String value) {
                System.out.println(key + " -> " + value);
            }
        });
        scanner.show(activity.getSupportFragmentManager(), "scanner");
        // Running the main looper lets the dialog create its view, so getView is not null below.
        shadowOf(Looper.getMainLooper()).idle();

        // The user taps the gallery button and picks a photo of a QR code.
        scanner.getView().findViewById(R.id.image_scan).performClick();
        // The intent the dialog started to pick an image, kept so it can be answered below.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        BitMatrix m = new QRCodeWriter().encode("TRX-20261215-0042", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Each set module of the 400 by 400 matrix becomes a black pixel, and every other
                // pixel is white.
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the modules come through
        // exactly.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri foto = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the Uri as the answer to that same intent. The looper run after
        // it carries out the dialog's handling of the answer.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(foto));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
