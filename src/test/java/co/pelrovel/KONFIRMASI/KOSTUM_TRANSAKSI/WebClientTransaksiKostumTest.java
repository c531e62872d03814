/*
 * Covers the links of the checkout WebView, as handled by the activity's webViewClient. buka opens
 * the page for the signed-in user with an address, and tap passes a link to
 * shouldOverrideUrlLoading and returns the latest dialog. klik optionally types into a field and
 * then presses a button, and muatUlang runs a step and returns the HTML of the load that follows.
 * bayar sets the payment method on the server with the activity as listener, so the activity
 * reacts as it does after the method dialog. berikutnya waits for the activity to finish and pops
 * the intent it started.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import co.pelrovel.AKUN.AlamatSaya;
import co.pelrovel.AKUN.OVERRIDE.OverrideTransaksi;
import co.pelrovel.DialogPIN;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.R;
import co.pelrovel.RIWAYAT_TRANSAKSI.KOSTUM_TRANSAKSI.KostumDetailTransaksi;
import co.pelrovel.ShopTest;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebClientTransaksiKostumTest extends ShopTest {
    private KostumHalamanTransaksi act;

    /** Opens the checkout page of a product for the signed-in user with an address. */
    private void buka(String... extras) {
        signIn();
        server.setAlamat("Ani", "0812", "Jl. Mawar 1", "DKI Jakarta", "Jakarta", "Menteng", "10310");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), KostumHalamanTransaksi.class);
        // Extras come as name, value pairs; an odd count would index past the end of the array.
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        act = Robolectric.buildActivity(KostumHalamanTransaksi.class, i).setup().get();
        waitFor(() -> muatan() != null);
    }

    private ShadowWebView.LoadDataWithBaseURL muatan() {
        return shadowOf(act.page_webview).getLastLoadDataWithBaseURL();
    }

    /** Runs a step and returns the page as it is reloaded after it. */
    private String muatUlang(Runnable langkah) {
        ShadowWebView.LoadDataWithBaseURL lama = muatan();
        langkah.run();
        // The load object is compared with != rather than by its HTML, so the wait ends on the
        // next load even when the page text is unchanged.
        waitFor(() -> muatan() != lama);
        return muatan().data;
    }

    /** Taps a link of the page, as the WebView hands it to its client. */
    private Dialog tap(String aksi) {
        // The client must claim the link, so the WebView never tries to open the local address
        // itself.
        assertTrue(act.webViewClient.shouldOverrideUrlLoading(act.page_webview, "http://127.0.0.1:18080/" + aksi));
        waitFor(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    private void klik(Dialog d, int tombol, int isian, String teks) {
        // An isian of 0 means press the button without typing anything.
        if (isian != 0) {
            ((EditText) d.findViewById(isian)).setText(teks);
        }
        d.findViewById(tombol).performClick();
    }

    /** Picks the payment method on the server as the method dialog does, then reloads. */
    private String bayar(String tipe) {
        return muatUlang(() -> {
            HashMap<String, String> p = new HashMap<>();
            p.put("url", act.getString(R.string.endpoint) + "transaksi/kostum_transaksi/ganti_metode_bayar.php");
            p.put("tipe_bayar", tipe);
            p.put("id_barang", act.getIdBarang());
            // Request code 3 with the activity as listener sends the response through the
            // activity's own completion handling.
            new HttpRequesterNew(act, p, 3, act);
        });
    }

    private Intent berikutnya() {
        waitFor(() -> act.isFinishing());
        // Returns null when the activity finished without starting another one, which some cases
        // assert.
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void voucherDikenalMemotongTotalYangTidakDikenalDiperingatkan() {
        buka("id_barang", "2", "jumlah_item", "1");
        // An unknown code only toasts; the known one below reloads the page with 4000 in the
        // element marked vp.
        klik(tap("input_voucher"), R.id.cek_voucher, R.id.isi_voucher, "SALAH");
        waitFor(() -> "Kode Voucher tidak ditemukan".equals(latestToast()));
        String halaman = muatUlang(() -> klik(tap("input_voucher"), R.id.cek_voucher, R.id.isi_voucher, "HEMAT10"));
        assertTrue(halaman, halaman.contains("vp\">4000<"));
    }

    @Test
    public void gantiAlamatMembukaAlamatSayaLaluMemuatUlang() {
        buka("id_barang", "2", "jumlah_item", "1");
        tap("ganti_alamat");
        Intent alamat = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(AlamatSaya.class.getName(), alamat.getComponent().getClassName());
        // The server address changes before the result arrives, so the reload must fetch it again
        // to show the new street.
        server.setAlamat("Ani", "0812", "Jl. Melati 9", "Jawa Barat", "Bandung", "Coblong", "40132");
        String halaman = muatUlang(() -> shadowOf(act).receiveResult(alamat, Activity.RESULT_OK, null));
        assertTrue(halaman, halaman.contains("Jl. Melati 9"));
    }

    @Test
    public void dropshipButuhNamaDanNomorLaluBisaDihapus() {
        buka("id_barang", "2", "jumlah_item", "1");
        Dialog d = tap("isi_dropship");
        assertEquals(View.GONE, d.findViewById(R.id.linier_dropship_kostum).getVisibility());
        // With both fields empty only the name gets an error; once the name is set, the number is
        // the field still missing.
        klik(d, R.id.btn_dropship_kostum_konfirmasi, 0, null);
        assertNotNull(((EditText) d.findViewById(R.id.txt_dropship_kostum_nama)).getError());
        klik(d, R.id.btn_dropship_kostum_konfirmasi, R.id.txt_dropship_kostum_nama, "Toko Sinar");
        assertNotNull(((EditText) d.findViewById(R.id.txt_dropship_kostum_nomor)).getError());
        String halaman = muatUlang(() -> klik(d, R.id.btn_dropship_kostum_konfirmasi, R.id.txt_dropship_kostum_nomor, "0899"));
        assertTrue(halaman, halaman.contains("Toko Sinar"));
        // The same dialog's delete button clears the dropship name from the reloaded page.
        halaman = muatUlang(() -> klik(tap("isi_dropship"), R.id.btn_dropship_kostum_hapus, 0, null));
        assertFalse(halaman, halaman.contains("Toko Sinar"));
    }

    @Test
    public void tagihanPascaDitanyaUlangSampaiDitemukan() {
        // Product 6 with a customer number in catatan makes start_transaksi open the inquiry
        // dialog instead of placing an order.
        buka("id_barang", "6", "jumlah_item", "1", "catatan", "12345678901");
        Dialog d = tap("start_transaksi");
        // count is set once repeated inquiries are scheduled; idling the main looper 5 seconds
        // then runs them until the bill is found.
        waitFor(() -> act.webViewClient.count != null);
        String halaman = muatUlang(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)));
        assertTrue(((ProgressBar) d.findViewById(R.id.progress_pasca)).getProgress() < 100);
        assertTrue(halaman, halaman.contains("tagihan Rp230000"));
        assertFalse(d.isShowing());
        // The bill reloads the page and closes the dialog without ever calling
        // start_transaksi.php.
        assertEquals(0, server.hits("transaksi/kostum_transaksi/start_transaksi.php"));
    }

    @Test
    public void pinKosongDanSalahDitolakPinBenarMembuatTransaksiSaldo() {
        buka("id_barang", "2", "jumlah_item", "1");
        bayar("saldo");
        tap("start_transaksi");
        DialogPIN pin = (DialogPIN) act.getSupportFragmentManager().findFragmentByTag("pin");
        Dialog d = pin.getDialog();
        // An empty PIN only sets a field error; a wrong one toasts and still makes no
        // start_transaksi call.
        klik(d, R.id.btn_konfirmasi_pin, 0, null);
        assertNotNull(((EditText) d.findViewById(R.id.txt_pin)).getError());
        klik(d, R.id.btn_konfirmasi_pin, R.id.txt_pin, "000000");
        waitFor(() -> "PIN yang anda masukkan salah".equals(latestToast()));
        assertEquals(0, server.hits("transaksi/kostum_transaksi/start_transaksi.php"));
        klik(d, R.id.btn_konfirmasi_pin, R.id.txt_pin, "123456");
        Intent detail = berikutnya();
        assertEquals(KostumDetailTransaksi.class.getName(), detail.getComponent().getClassName());
        assertEquals("saldo", detail.getStringExtra("tipe"));
        assertEquals("Saldo", detail.getStringExtra("metode"));
    }

    @Test
    public void startTransaksiMembukaHalamanSesuaiTipeAtauMenutupDenganPesan() {
        buka("id_barang", "2", "jumlah_item", "1");
        tap("start_transaksi");
        Intent detail = berikutnya();
        assertEquals(KostumDetailTransaksi.class.getName(), detail.getComponent().getClassName());
        // The default method opens the detail page in its rekening form with a payment number.
        assertEquals("rekening", detail.getStringExtra("tipe"));
        assertEquals("data_html_rek", detail.getStringExtra("tipe_halaman"));
        assertNotNull(detail.getStringExtra("nomor_pembayaran"));

        buka("id_barang", "2", "jumlah_item", "1");
        // gateway sends the order to OverrideTransaksi, whose page must contain the payment number
        // it was given.
        bayar("gateway");
        tap("start_transaksi");
        Intent override = berikutnya();
        assertEquals(OverrideTransaksi.class.getName(), override.getComponent().getClassName());
        OverrideTransaksi bayar = Robolectric.buildActivity(OverrideTransaksi.class, override).setup().get();
        WebView web = bayar.findViewById(R.id.web_override);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(override.getStringExtra("nomor_pembayaran")));
        // Reuses the same intent with the payment number set to "0", which the server cannot find,
        // so the activity finishes with a toast.
        OverrideTransaksi hilang = Robolectric.buildActivity(OverrideTransaksi.class, override.putExtra("nomor_pembayaran", "0")).setup().get();
        waitFor(() -> hilang.isFinishing());
        assertEquals("Data pembayaran tidak ditemukan", latestToast());

        buka("id_barang", "2", "jumlah_item", "1");
        // The price changes after the page loaded, so start_transaksi sees a different total and
        // finishes without opening a page.
        server.setHarga("2", 45000);
        tap("start_transaksi");
        assertNull(berikutnya());
        assertTrue(latestToast().startsWith("Total pesanan anda mengalami perubahan"));

        // Product 3, five items, paid with Saldo and the right PIN ends with the toast instead of
        // a detail page.
        buka("id_barang", "3", "jumlah_item", "5");
        bayar("saldo");
        tap("start_transaksi");
        Dialog d = ((DialogPIN) act.getSupportFragmentManager().findFragmentByTag("pin")).getDialog();
        klik(d, R.id.btn_konfirmasi_pin, R.id.txt_pin, "123456");
        assertNull(berikutnya());
        assertTrue(latestToast().startsWith("Terdapat kendala"));
    }
}
