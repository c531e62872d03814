/*
 * Full-screen dialog that reads a barcode or QR code, either live from the back camera through
 * Google Mobile Vision or from an image picked from the gallery, and passes the decoded text to a
 * JsKontakCallback under the key "hasil_scan". The view setup builds the detectors and camera
 * source once camera permission exists, onStart starts the preview, onPause stops it and
 * dismissing releases it. Live results pass a stability check: decoded values collect in
 * list_barcode and are accepted only when the collected values agree. setJsKontakCallback, and
 * setTipe_scan if needed, must be called before the dialog is shown, because tipe_scan is read
 * during view creation and the callback is used without a null check.
 */
package id.Scanner;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import co.pelrovel.GueUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import es.dmoral.toasty.Toasty;

import id.Scanner.plugin.BarcodeTrackerFactory;
import id.Scanner.plugin.CameraSourcePreview;
import id.Scanner.plugin.GraphicOverlay;
import id.webview.JsKontakCallback;

import java.io.IOException;
import java.util.ArrayList;

import co.pelrovel.R;

public class DialogScanner extends DialogFragment {

    private CameraSourcePreview mPreview;
    /**
     * Stays null until initialize finds the detector operational, and is set back to null when
     * starting the preview fails; every release and start is guarded on it.
     */
    private CameraSource mCameraSource = null;
    private GraphicOverlay mGraphicOverlay;
    JsKontakCallback jsKontakCallback;
    /**
     * Kept as a field so onImageReceived can reuse the same format filter to decode still images;
     * its live output only drives the overlay graphics.
     */
    BarcodeDetector barcodeDetector;
    ImageView image_scan;
    TextView title_scan;
    /**
     * Decoded values from the live camera, filled by the second detector's processor and cleared
     * only when a check finds values that disagree.
     */
    ArrayList<String> list_barcode = new ArrayList<>();
    /**
     * "qr" limits detection to QR codes, "barcode" to six linear formats, and any other value,
     * including the default, allows all formats.
     */
    String tipe_scan = "all";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.scanner_container, container, false);

        mPreview = rootView.findViewById(R.id.ScanPreview);
        mGraphicOverlay = rootView.findViewById(R.id.faceOverlay);
        ImageView closeBtn = rootView.findViewById(R.id.close_btn);
        image_scan = rootView.findViewById(R.id.image_scan);
        title_scan = rootView.findViewById(R.id.title_scan);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is released only if a camera source was actually built.
                if (mCameraSource != null) {
                    mPreview.release();
                }
                dismiss();
            }
        });

        if(getActivity() != null && !getActivity().isFinishing()){
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 402 matches the branch in onRequestPermissionsResult that makes the
                // preview visible and builds and starts the camera when access is granted.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 402);
            }else {
                mPreview.setVisibility(View.VISIBLE);
                // initialize only builds the camera source; the preview starts later in onStart,
                // which runs after view creation.
                initialize();
            }
        }

        image_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVisible()){
                    // The preview is stopped before leaving for the picker; when the fragment
                    // returns, onStart starts it again through initialiseDetectorsAndSources.
                    mPreview.stop();
                    showPictureDialog();
                }
            }
        });

        return rootView;
    }

    public void setTipe_scan(String tipe_scan) {
        this.tipe_scan = tipe_scan;
    }

    /**
     * Builds two detectors with the same format filter and joins them in a MultiDetector so each
     * camera frame reaches both. The first draws tracked codes on the overlay, and the second
     * feeds the stability check.
     */
    private void initialize() {
        if (tipe_scan.equals("qr")) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
        }else if (tipe_scan.equals("barcode")) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.CODE_128|Barcode.CODE_39|Barcode.CODE_93|Barcode.EAN_13|Barcode.UPC_A|Barcode.UPC_E).build();
        }else {
            barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        // The factory creates one tracker per detected code, and setMaxGapFrames(8) keeps a
        // tracker alive through up to 8 frames without a detection, so overlay graphics do not
        // flicker.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).setMaxGapFrames(8).build());

        // A second instance is needed because a detector holds only one processor.
        BarcodeDetector barcodeDetector2;
        if (tipe_scan.equals("qr")) {
            barcodeDetector2 = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
        }else if (tipe_scan.equals("barcode")) {
            barcodeDetector2 = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.CODE_128|Barcode.CODE_39|Barcode.CODE_93|Barcode.EAN_13|Barcode.UPC_A|Barcode.UPC_E).build();
        }else {
            barcodeDetector2 = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }

        barcodeDetector2.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodelist = detections.getDetectedItems();
                if(barcodelist.size() != 0){
                    // Example: four detections fill entries 0–3; the fifth finds size 4 > 3 and
                    // runs startChecking instead of adding its own value. Only the first code in
                    // each frame is taken.
                    if(list_barcode.size()>3){
                        startChecking();
                    }else {
                        list_barcode.add(barcodelist.valueAt(0).displayValue);
                    }
                }
            }
            @Override
            public void release() {
            }
        });

        MultiDetector detector = new MultiDetector.Builder()
                .add(barcodeDetector)
                .add(barcodeDetector2)
                .build();

        // When the detector's native part is not available yet, no camera source is built, so
        // later starts are skipped and an alert is shown after 500 ms.
        if (detector.isOperational()) {
            mCameraSource = new CameraSource.Builder(getActivity(), detector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1920, 1080)
                    .setRequestedFps(16f)
                    .setAutoFocusEnabled(true)
                    .build();
        }else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Modul scanner belum terdownload")
                            .setMessage("Aplikasi "+ getActivity().getString(R.string.app_name)+ " memerlukan Google Play Service versi terbaru untuk mendownload modul yang diperlukan, pastikan anda menggunakan aplikasi ini diperangkat asli (bukan emulator).\n" +
                                    "\n" +
                                    "- Pastikan sistem operasi android anda sudah terupdate\n"+
                                    "- Pastikan anda sudah login ke akun google di android.\n" +
                                    "\n" +
                                    "Coba tutup dan buka kembali halaman scanner ini.")
                            .setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                            .show();
                }
            },500);
        }
    }

    /**
     * Called from receiveDetections with more than three entries in the list, so get(0) always has
     * an element. The toast is posted to the UI thread because detections arrive on a worker
     * thread. On a mismatch the list is cleared and collection starts over, so four new agreeing
     * frames are needed.
     */
    private void startChecking() {
        if(isVisible()){
            boolean allValuesAreTheSame = true;
            String firstElement = list_barcode.get(0);
            for (String element : list_barcode) {
                if (!element.equals(firstElement)) {
                    allValuesAreTheSame = false;
                    break;
                }
            }
            if(allValuesAreTheSame){
                returnToCallback(firstElement);
            }else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.warning(getActivity(),"Stabilkan kamera anda").show();
                    }
                });
                list_barcode.clear();
            }
        }
    }

    /**
     * Posting to the UI thread first makes the new Handler use the main looper. After the 800 ms
     * delay, the activity and visibility are checked again because the dialog may have been closed
     * in the meantime.
     */
    private void returnToCallback(final String hasil) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null && isVisible()){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    jsKontakCallback.onKontakSelected("hasil_scan",hasil);
                                    if (mCameraSource != null) {
                                        mPreview.release();
                                    }
                                }
                            });

                            dismiss();
                        }
                    }
                },800);
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mCameraSource != null && mPreview != null){
            mPreview.release();
        }
    }

    private void showPictureDialog() {
        // From Android Q onward the picker is opened without asking for storage access. Older
        // versions request read and write storage first under code 401, and
        // onRequestPermissionsResult calls this method again when access is granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 300; onActivityResult handles any result that carries data, and a
            // cancelled pick normally returns no data, so nothing happens.
            startActivityForResult(intent,300);
        }else {
            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if(!GueUtils.hasPermissions(getActivity(), PERMISSIONS)){
                ActivityCompat.requestPermissions(getActivity(),PERMISSIONS,401);
            }else {
                Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,300);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(getActivity() != null && isVisible()){
            if(data != null){
                Uri contentURI = data.getData();
                try {
                    // Any failure to load the image is printed and ignored, which leaves the
                    // dialog open.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentURI);
                    if (bitmap != null) {
                        onImageReceived(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    public void setJsKontakCallback(JsKontakCallback jsKontakCallback) {
        this.jsKontakCallback = jsKontakCallback;
    }

    /**
     * Decodes a single still frame with the same format filter and reports the first code at once,
     * with no stability check. If nothing is found, the dialog stays open with a warning.
     */
    public void onImageReceived(Bitmap bitmap) {
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        if (barcodeDetector.isOperational()) {
            SparseArray<Barcode> barcodelist = barcodeDetector.detect(frame);
            if (barcodelist.size() != 0) {
                final String hasil = barcodelist.valueAt(0).displayValue;
                jsKontakCallback.onKontakSelected("hasil_scan",hasil);
                if (mCameraSource != null) {
                    mPreview.release();
                }
                dismiss();
            }else {
                Toasty.warning(getActivity(),"Barcode tidak ditemukan", Toast.LENGTH_LONG).show();
            }
        }else {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Aplikasi "+ getActivity().getString(R.string.app_name)+ " memerlukan Google Play Service versi terbaru untuk mendownload modul yang diperlukan, pastikan anda menggunakan aplikasi ini diperangkat asli (bukan emulator). Pastikan sistem operasi android anda sudah terupdate.")
                    .setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog is created, so the full-screen size and
            // animation are set here rather than in onCreate.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimationGo);
            // Runs on every start, pairing with the stop in onPause and with the stop before the
            // gallery picker.
            initialiseDetectorsAndSources();
            if (tipe_scan.equals("barcode")){
                title_scan.setText("Scan Barcode");
            }else if (tipe_scan.equals("qr")){
                title_scan.setText("Scan QR Code");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPreview.stop();
    }

    /**
     * Warns when Google Play Services is unavailable, then starts the preview if camera permission
     * is held and a source exists.
     */
    private void initialiseDetectorsAndSources() {
        //check Google Play Services availability
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        // Execution continues after the alert, so the start below is still attempted.
        if (resultCode != ConnectionResult.SUCCESS) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Aplikasi "+ getActivity().getString(R.string.app_name)+ " memerlukan Google Play Service untuk mendownload modul yang diperlukan, pastikan anda menggunakan aplikasi ini diperangkat asli (bukan emulator).")
                    .setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .show();
        }
        if(getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            if (mCameraSource != null) {
                try {
                    mPreview.start(mCameraSource, mGraphicOverlay);
                } catch (IOException e) {
                    Toasty.error(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
                    // A failed start frees the source and nulls it, so later start and release
                    // calls skip it.
                    mCameraSource.release();
                    mCameraSource = null;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(getActivity() != null){
            // Only the first entry is checked; for code 401 that is the read-storage result.
            if(isVisible() && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(requestCode == 402){
                    mPreview.setVisibility(View.VISIBLE);
                    initialize();
                    // An explicit start is needed because onStart already ran while permission was
                    // pending, when no camera source existed.
                    initialiseDetectorsAndSources();
                }else if(requestCode == 401){
                    showPictureDialog();
                }
            }else {
                Toasty.warning(getActivity(),"Izin aplikasi diperlukan", Toast.LENGTH_LONG).show();
            }
        }
    }
}
