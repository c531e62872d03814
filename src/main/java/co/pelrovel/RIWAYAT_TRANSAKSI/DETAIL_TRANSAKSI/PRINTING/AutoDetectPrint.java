/*
 * Pads and wraps plain text to the column count given at construction, so receipts line up on a
 * character printer. Every method works from that single width.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lays text out in the character columns of the paper: 32 characters a line for a 58 mm
 * thermal printer at normal size, half of that at double width.
 */
public class AutoDetectPrint implements Serializable {
    int lebar;

    public AutoDetectPrint(int lebar) {
        this.lebar = lebar;
    }

    /**
     * kiri at the left edge and kanan at the right edge of one line; when both do not fit, kanan
     * goes right-aligned on the next line.
     */
    public String kiriKanan(String kiri, String kanan) {
        // At width 32, a kiri of 12 characters and a kanan of 9 characters leave 11 spaces between
        // them.
        int spasi = lebar - kiri.length() - kanan.length();
        if (spasi < 1) {
            // Math.max keeps the padding at zero when kanan alone is wider than the line; such an
            // overlong kanan is left for potong to split.
            return kiri + "\n" + ulang(' ', Math.max(0, lebar - kanan.length())) + kanan;
        }
        return kiri + ulang(' ', spasi) + kanan;
    }

    /**
     * Splits text into lines of at most the paper width, breaking at spaces where possible.
     */
    public ArrayList<String> potong(String teks) {
        ArrayList<String> baris = new ArrayList<>();
        for (String paragraf : teks.split("\n")) {
            String sisa = paragraf;
            while (sisa.length() > lebar) {
                // A space at index lebar or before it ends a piece of at most lebar characters;
                // with no usable space, the cut falls hard at lebar.
                int putus = sisa.lastIndexOf(' ', lebar);
                if (putus <= 0) {
                    putus = lebar;
                }
                baris.add(sisa.substring(0, putus));
                sisa = sisa.substring(putus).trim();
            }
            baris.add(sisa);
        }
        return baris;
    }

    public String garis() {
        return ulang('-', lebar);
    }

    private String ulang(char c, int jumlah) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jumlah; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
