// Stand-in for Google Play services' vision API (com.google.android.gms.vision, not served), decoding with ZXing.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/** One decoded code. The format constants are the vision API's bit flags; ALL_FORMATS (0) means every format. */
public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int EAN_13 = 32;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;

    public String displayValue;
    public String rawValue;
    public int format;
    private final Rect kotak;

    Barcode(String nilai, int format, Rect kotak) {
        // Both values are the same text here; the vision API's displayValue may omit parts of
        // rawValue.
        displayValue = nilai;
        rawValue = nilai;
        this.format = format;
        this.kotak = kotak;
    }

    public Rect getBoundingBox() {
        return kotak;
    }
}
