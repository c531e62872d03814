/*
 * Lets the user take a photo or pick one from the gallery and hands back a JPEG copy, written to
 * the app's external cache, through OnImageUriSelected. startPicker offers the choice, and each
 * branch checks runtime permissions first. A branch that lacks permission requests it with code
 * 599 or 600 and stops; otherwise it launches the activity with that code plus 2. The host
 * activity must forward permission results to handlePermission, which retries the branch once
 * granted, and activity results to handleActivityResult. handleActivityResult decodes, scales,
 * rotates and recompresses the image, and createFileToTemp writes it and notifies the callback.
 */
package co.pelrovel;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class ImagePicker {

    private final Activity activity;
    /**
     * Raw value is the permission request code; the gallery activity result uses 600 + 2 = 602.
     */
    private final int ID_galeri = 600;
    /**
     * Raw value is the permission request code; the camera activity result uses 599 + 2 = 601.
     */
    private final int ID_kamera = 599;
    /**
     * Set when the camera launches and read when its result arrives. It lives only in this
     * instance, so a new instance sees null and falls back to the thumbnail path.
     */
    String photoFileName;
    /**
     * Called without a null check by every result path, so it must be set before any result is
     * handled.
     */
    private OnImageUriSelected onImageUriSelected;
    /**
     * True: the camera writes a full-size file through EXTRA_OUTPUT and scaled images fit 800 px.
     * False: the camera's small "data" thumbnail is used, and large gallery images fit 250 px.
     */
    private Boolean full_output = true;

    public ImagePicker(final Activity activity) {
        this.activity = activity;
    }

    public ImagePicker(final Activity activity, final Boolean full_output) {
        this.activity = activity;
        this.full_output = full_output;
    }

    public void setOnImageUriSelected(OnImageUriSelected onImageUriSelected) {
        this.onImageUriSelected = onImageUriSelected;
    }

    /**
     * The item index follows the array order: 0 opens the camera, 1 opens the gallery.
     */
    public void startPicker() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Pilih gambar");
        builder.setIcon(R.drawable.ic_camera_alt);
        builder.setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        takePhotoFromCamera();
                        break;

                    case 1:
                        choosePhotoFromGallary();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Without permission this only requests it; handlePermission calls back into this method once
     * the request is granted.
     */
    private void takePhotoFromCamera() {
        if (checkPermission(ID_kamera)) {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // A temp file is created and its path stored even when full_output is false;
                // handleActivityResult checks full_output first in that case.
                File image_img = createTempImageFile();
                photoFileName = image_img.getAbsolutePath();

                try {
                    if (image_img.exists()) {
                        if (full_output) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image_img));
                            } else {
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image_img));
                            }
                        }
                        // Request code 601, matched again in handleActivityResult.
                        activity.startActivityForResult(cameraIntent, (ID_kamera + 2));
                    }
                } catch (Exception exc) {
                    Toasty.warning(activity, Objects.requireNonNull(exc.getMessage()), Toasty.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toasty.warning(activity, Objects.requireNonNull(e.getMessage()), Toasty.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates a uniquely named "image_….jpg" file in an "ImageCaptured" folder of the external
     * cache. On IOException it shows a toast and returns null.
     */
    public File createTempImageFile() {
        try {
            File tempDir = new File(activity.getExternalCacheDir(), "ImageCaptured");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            return File.createTempFile("image_", ".jpg", tempDir);
        } catch (IOException e) {
            Toasty.error(activity, "gagal_cetak : " + e.getMessage(), Toasty.LENGTH_LONG).show();
        }
        return null;
    }

    private void choosePhotoFromGallary() {
        if (checkPermission(ID_galeri)) {
            // ACTION_PICK over external images; the result comes back with request code 602.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(galleryIntent, (ID_galeri + 2));
        }
    }

    /**
     * Returns true when the action may go ahead now, false once a permission request has been
     * issued. For example, the camera on API 28 with CAMERA missing asks for CAMERA,
     * WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE under code 599.
     */
    private boolean checkPermission(int ID_kamera_galeri) {
        if (needToAskPermissions(ID_kamera_galeri)) {
            ArrayList<String> aReq = new ArrayList<>();
            String[] izin = null;

            if (ID_kamera_galeri == (ID_kamera)) {
                aReq.add(Manifest.permission.CAMERA);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                aReq.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                aReq.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // izin stays null when nothing was added, for instance for the gallery on Q and later;
            // the method then returns true.
            if (!aReq.isEmpty()) {
                izin = new String[aReq.size()];
                for (int i = 0; i < aReq.size(); i++) {
                    izin[i] = aReq.get(i);
                }
            }

            if (izin != null) {
                ActivityCompat.requestPermissions(activity, izin, ID_kamera_galeri);
                return false;
            }
        }
        return true;
    }

    /**
     * Camera: below Q, true if CAMERA or READ_EXTERNAL_STORAGE is missing; from Q, only CAMERA
     * counts. Gallery: below Q, true if READ_EXTERNAL_STORAGE is missing; from Q, always false.
     */
    private boolean needToAskPermissions(int ID_kamera_galeri) {
        if (ID_kamera_galeri == (ID_kamera)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            } else {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public void handlePermission(int requestCode, String[] permissionResult, int[] grantedResult) {
        // Every requested permission must be granted, else the flow would ask again at once.
        boolean granted = grantedResult.length > 0;
        // An empty array, as for a cancelled request, leaves granted false. For example, {GRANTED,
        // DENIED} also gives false.
        for (int hasil : grantedResult) {
            granted = granted && hasil == PackageManager.PERMISSION_GRANTED;
        }
        // requestCode here is the raw 599 or 600, not the +2 activity codes.
        if (requestCode == ID_kamera && granted) {
            takePhotoFromCamera();
        } else if (requestCode == ID_galeri && granted) {
            choosePhotoFromGallary();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionResult.length > 0) {
            // shouldShowRequestPermissionRationale returns false typically after the user chose
            // "don't ask again". In that case a dialog offers the app's settings screen or another
            // try.
            if (!activity.shouldShowRequestPermissionRationale(permissionResult[0])) {
                new AlertDialog.Builder(activity).setMessage("Aplikasi " + activity.getString(R.string.app_name) + " memerlukan izin mengakses gambar. \n\nSilahkan klik tombol dibawah dan izinkan akses ke Camera dan Storage/Penyimpanan ").setNeutralButton("Periksa Pengaturan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                }).setPositiveButton("Coba Kembali", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry button always goes back to the camera flow, whichever request
                        // was denied.
                        takePhotoFromCamera();
                    }
                }).show();
            } else {
                Toast.makeText(activity, "Izin kamera diperlukan", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached before Android M or when the permission array is empty.
            Toast.makeText(activity, "Izin kamera diperlukan", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On RESULT_OK, only codes 601 and 602 are handled and others are ignored. Any other result
     * code, for any request, shows a toast and passes null to the callback.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == (ID_kamera + 2)) {
                    // Thumbnail path: the camera returns a small Bitmap in the "data" extra. If
                    // the extra is missing, nothing is written and the callback is not called.
                    if (!full_output || photoFileName == null) {
                        if (data != null && data.hasExtra("data")) {
                            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                createFileToTemp(baos);
                            } else {
                                Toasty.warning(activity, "Maaf, gambar gagal dipilih", Toasty.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        File imgFile = new File(photoFileName);
                        BitmapFactory.Options setting = new BitmapFactory.Options();
                        setting.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        setting.inMutable = true; //bisa diedit
                        // Halves each side while decoding, e.g. 4000×3000 becomes 2000×1500. At 4
                        // bytes per ARGB_8888 pixel that is 12,000,000 bytes instead of
                        // 48,000,000.
                        setting.inSampleSize = 2;

                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath(), setting);
                        // An empty or undecodable capture, e.g. when the camera app wrote nothing.
                        if (bitmap == null) {
                            Toasty.warning(activity, "Maaf, gambar gagal dipilih", Toasty.LENGTH_LONG).show();
                            return;
                        }
                        int maxDimension = 800;
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        // CENTER scales uniformly to fit an 800×800 box, up or down. For example,
                        // 2000×1500 takes scale min(0.4, 0.533) = 0.4, giving 800×600; 400×300 is
                        // scaled up to 800×600 as well.
                        matrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, maxDimension, maxDimension), Matrix.ScaleToFit.CENTER);
                        Integer deg = getRotate(imgFile);
                        if (deg != null) {
                            // The rotation is applied after the scaling, so a 90° turn makes the
                            // 800×600 result 600×800.
                            matrix.postRotate(deg);
                        }
                        Bitmap bitmap_rotate = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap_rotate.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        createFileToTemp(baos);
                        // The camera's original temp file is removed once its converted copy has
                        // been written.
                        imgFile.delete();
                    }
                } else if (requestCode == (ID_galeri + 2)) {
                    if (data != null) {
                        Uri uri = data.getData();
                        try {
                            // Loads the full-resolution image with no subsampling; an
                            // OutOfMemoryError here falls to the outer catch.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                            int maxSize = 500;

                            Integer imageSize = getSizeFromMediaStore(uri);
                            if (imageSize != null) {
                                // MediaStore size is in bytes, so this turns it into KiB. For
                                // example, 600,000 bytes gives 585, which is above 500, so the
                                // image is scaled.
                                imageSize = (imageSize / 1024);
                            }
                            if (imageSize != null && imageSize > maxSize) {
                                //jika melebihi 500kb maka di compress ukurannya
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.setRectToRect(new RectF(0, 0, width, height),
                                        new RectF(0, 0, 800, 800),
                                        Matrix.ScaleToFit.CENTER);
                                // setRectToRect replaces the earlier mapping instead of adding to
                                // it, so the 250 px box alone applies.
                                if (!full_output) {
                                    //kurangi ukuran
                                    matrix.setRectToRect(new RectF(0, 0, width, height),
                                            new RectF(0, 0, 250, 250),
                                            Matrix.ScaleToFit.CENTER);
                                }

                                // Uses the ORIENTATION column from MediaStore rather than EXIF, so
                                // this works below Q as well.
                                matrix.postRotate(getRotationFromMediaStore(uri));

                                Bitmap bitmap_rotate = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap_rotate.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                createFileToTemp(baos);
                            } else {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Images of 500 KiB or less, or of unknown size, keep their
                                // dimensions and are recompressed at quality 90.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                createFileToTemp(baos);
                            }
                        } catch (IOException e) {
                            // getBitmap failed, for example because the URI could not be opened;
                            // the callback gets nulls.
                            onImageUriSelected.OnImageUriSelected(null, null);
                            Toasty.warning(activity, "Silahkan ulangi kembali", Toasty.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // Catches memory exhaustion from any decode, scale or compress step in both
                // branches.
                onImageUriSelected.OnImageUriSelected(null, null);
                Toasty.warning(activity, "Memory tidak cukup, silahkan coba lagi", Toasty.LENGTH_LONG).show();
            }
        } else {
            Toasty.warning(activity, "Gambar belum dipilih", Toasty.LENGTH_LONG).show();
            onImageUriSelected.OnImageUriSelected(null, null);
        }
    }

    private void createFileToTemp(ByteArrayOutputStream baos) {
        try {
            File tempDir = new File(activity.getExternalCacheDir(), "ImageCapturedConvert");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            final File file = File.createTempFile("image_", ".jpg", tempDir);
            if (file.exists()) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(baos.toByteArray());
                }
                onImageUriSelected.OnImageUriSelected(Uri.fromFile(file), file.getAbsolutePath());
            } else {
                onImageUriSelected.OnImageUriSelected(null, null);
                Toasty.warning(activity, "Gagal melakukan convert file", Toasty.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toasty.warning(activity, "Gagal menyimpan file ke folder cache", Toasty.LENGTH_LONG).show();
            onImageUriSelected.OnImageUriSelected(null, null);
        }
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF orientation. It returns null below Q, where the
     * ExifInterface(File) constructor is not available, and also for normal, undefined or mirrored
     * orientations and on read errors.
     */
    private Integer getRotate(File imgFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ExifInterface exif;
            try {
                exif = new ExifInterface(imgFile);
                int answer = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (answer == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180;
                } else if (answer == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                } else if (answer == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Reads the ORIENTATION of the first row in degrees; it returns 0 when the query gives no
     * cursor.
     */
    public int getRotationFromMediaStore(Uri imageUri) {
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        Cursor imageCursor = activity.getContentResolver().query(imageUri, columns, null, null, null);
        if (imageCursor == null) return 0;
        imageCursor.moveToFirst();

        int orientationColumnIndex = imageCursor.getColumnIndex(columns[1]);
        int rotation = imageCursor.getInt(orientationColumnIndex);
        imageCursor.close();
        return rotation;
    }

    /**
     * Returns the size in bytes from the first row. A null URI gives null and a missing cursor
     * gives 0; the gallery path treats both as small images and does not scale them.
     */
    public Integer getSizeFromMediaStore(Uri imageUri) {
        if (imageUri == null) return null;

        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
        Cursor imageCursor = activity.getContentResolver().query(imageUri, columns, null, null, null);
        if (imageCursor == null) return 0;
        imageCursor.moveToFirst();

        int sizeColumnIndex = imageCursor.getColumnIndex(columns[1]);
        int size = imageCursor.getInt(sizeColumnIndex);
        imageCursor.close();
        return size;
    }
}
