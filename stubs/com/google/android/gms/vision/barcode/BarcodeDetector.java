// Stand-in for Google Play services' vision API (com.google.android.gms.vision, not served), decoding with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes one code per frame with ZXing, in the formats it was built with. The item's id is the
 * hash of its value, so the same code keeps its tracker from frame to frame.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private static final int[] FLAG = {Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.EAN_13,
            Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E};
    private static final BarcodeFormat[] FORMAT = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.EAN_13, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E};

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> pilihan = new ArrayList<>();
            for (int i = 0; i < FLAG.length; i++) {
                if ((formats & FLAG[i]) != 0) {
                    pilihan.add(FORMAT[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, pilihan);
        }
        reader.setHints(hints);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> hasil = new SparseArray<>();
        int w = frame.getMetadata().getWidth();
        int h = frame.getMetadata().getHeight();
        LuminanceSource sumber;
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] piksel = new int[w * h];
            bitmap.getPixels(piksel, 0, w, 0, 0, w, h);
            sumber = new RGBLuminanceSource(w, h, piksel);
        } else {
            ByteBuffer data = frame.getGrayscaleImageData().duplicate();
            byte[] yuv = new byte[data.remaining()];
            data.get(yuv);
            sumber = new PlanarYUVLuminanceSource(yuv, w, h, 0, 0, w, h, false);
        }
        Result r = decode(new BinaryBitmap(new HybridBinarizer(sumber)));
        if (r == null) {
            r = decode(new BinaryBitmap(new GlobalHistogramBinarizer(sumber)));
        }
        if (r != null) {
            // At most one code is put per frame, keyed by its text's hash; the vision API's
            // detector can return every code it finds in a frame.
            hasil.put(r.getText().hashCode(), new Barcode(r.getText(), flag(r.getBarcodeFormat()), kotak(r)));
        }
        return hasil;
    }

    private Result decode(BinaryBitmap gambar) {
        try {
            return reader.decodeWithState(gambar);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private static int flag(BarcodeFormat format) {
        for (int i = 0; i < FORMAT.length; i++) {
            if (FORMAT[i] == format) {
                return FLAG[i];
            }
        }
        // Codes in formats outside these seven, which ZXing can read when ALL_FORMATS is set, get
        // format 0 here; the vision API reports their own flag, such as 64 for EAN_8.
        return Barcode.ALL_FORMATS;
    }

    private static Rect kotak(Result r) {
        Rect kotak = null;
        for (ResultPoint p : r.getResultPoints()) {
            if (p == null) {
                continue;
            }
            if (kotak == null) {
                kotak = new Rect((int) p.getX(), (int) p.getY(), (int) p.getX(), (int) p.getY());
            } else {
                kotak.union((int) p.getX(), (int) p.getY());
            }
        }
        return kotak == null ? new Rect() : kotak;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored here; the vision API's builder keeps it to load its native
         * detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
