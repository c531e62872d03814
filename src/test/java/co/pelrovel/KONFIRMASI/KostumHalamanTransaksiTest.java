/*
 * Covers how KostumHalamanTransaksi chooses what to do with a product: build its checkout from an
 * HTML template stored by version in DatabaseHelper, restart itself for another product, hand off
 * to KonfirmasiTransaksi, ask for an address through AlamatSaya, run a bill inquiry or ask for a
 * top-up amount. buka starts it as a product page would, halaman reads the last loaded HTML or
 * null, and berikutnya pops the next started intent and checks its class. pesan drives the
 * standard KonfirmasiTransaksi page to a new transaction and checks the figures shown. Server hit
 * counts on the VERSI and DATA endpoints show how often the template and order data are fetched.
 */
package co.pelrovel.KONFIRMASI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.pelrovel.AKUN.AlamatSaya;
import co.pelrovel.DatabaseHelper;
import co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI.KostumHalamanTransaksi;
import co.pelrovel.R;
import co.pelrovel.RIWAYAT_TRANSAKSI.KOSTUM_TRANSAKSI.KostumDetailTransaksi;
import co.pelrovel.ShopTest;

import id.costum.EditTextCurrency;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class KostumHalamanTransaksiTest extends ShopTest {
    private static final String VERSI = "transaksi/kostum_transaksi/get_html_checkout_versi.php";
    private static final String DATA = "transaksi/kostum_transaksi/get_kostum_transaksi.php";

    @Before
    public void masuk() {
        // Every test runs signed in; an address is added only by tests that call alamat.
        signIn();
    }

    private void alamat() {
        server.setAlamat("Budi", "0812", "Jl. Mawar 1", "DKI Jakarta", "Jakarta Selatan", "Tebet", "12810");
    }

    /** The checkout as a product page starts it, with extras given as name, value pairs. */
    private KostumHalamanTransaksi buka(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KostumHalamanTransaksi.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(KostumHalamanTransaksi.class, intent).setup().get();
    }

    private static String halaman(Activity a) {
        ShadowWebView.LoadDataWithBaseURL l = shadowOf((WebView) a.findViewById(R.id.page_webview)).getLastLoadDataWithBaseURL();
        // Unlike the other checkout tests this returns null before any load, so tests can assert
        // no page was ever built.
        return l == null ? null : l.data;
    }

    private static Intent berikutnya(Activity a, Class<?> kelas) {
        // getNextStartedActivity removes the intent it returns, so repeat calls walk through the
        // started activities in order.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(kelas.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Shows the order on the standard page, places it and returns the new transaction's page. */
    private Intent pesan(Intent intent, String produk, String ongkir, String total) {
        KonfirmasiTransaksi k = Robolectric.buildActivity(KonfirmasiTransaksi.class, intent).setup().get();
        LinearLayout list = k.findViewById(R.id.list_produk_konfirmasi);
        waitFor(() -> list.getChildCount() > 0);
        StringBuilder teks = new StringBuilder();
        // Each product row is joined with a trailing ';', which is why the expected strings end
        // with one.
        for (int i = 0; i < list.getChildCount(); i++) {
            teks.append(((TextView) list.getChildAt(i)).getText()).append(';');
        }
        assertEquals(produk, teks.toString());
        assertEquals("Ongkos kirim: " + ongkir, ((TextView) k.findViewById(R.id.txt_ongkir_konfirmasi)).getText().toString());
        assertEquals("Total bayar: " + total, ((TextView) k.findViewById(R.id.txt_total_konfirmasi)).getText().toString());
        k.findViewById(R.id.btn_buat_pesanan).performClick();
        waitFor(k::isFinishing);
        Intent baru = berikutnya(k, KostumDetailTransaksi.class);
        assertEquals("rekening Bank Satu konfirmasi", baru.getStringExtra("tipe") + " " + baru.getStringExtra("metode") + " " + baru.getStringExtra("dari"));
        assertTrue(baru.getStringExtra("nomor_pembayaran").startsWith("INV"));
        return baru;
    }

    @Test
    public void thePageIsBuiltFromTheTemplateKeptByVersion() {
        alamat();
        KostumHalamanTransaksi a = buka("id_barang", "1", "jumlah_item", "2");
        waitFor(() -> halaman(a) != null);
        String html = halaman(a);
        // 2 x 75000 = 150000 plus 8000 shipping gives the 158000 total, and the shipping link
        // carries cart id 10.
        assertTrue(html, html.contains("<title>Checkout Toko Pelrovel</title>") && html.contains("<b>Kaos Polos</b>")
                && html.contains("2 x Rp75000 = Rp150000") && html.contains("POS Indonesia Kilat (3-4 hari) Rp8000")
                && html.contains("<b id=\"tb\">158000</b>") && html.contains("href=\"/ganti_ongkir?id_keranjang=10\""));
        // No placeholder of the template may survive the fill.
        assertFalse(html.contains("{{"));
        DatabaseHelper db = new DatabaseHelper(a);
        assertEquals(1, db.getVersiHtml("html_checkout"));

        KostumHalamanTransaksi b = buka("id_barang", "2", "jumlah_item", "1");
        waitFor(() -> halaman(b) != null);
        assertTrue(halaman(b).contains("<b>Topi Rajut</b>"));
        // After two opens the version endpoint was called only once, and the second page was still
        // built.
        assertEquals(1, server.hits(VERSI));

        // Once the server reports version 2, the next open calls the version endpoint again and
        // the stored version becomes 2.
        server.setTemplateVersion(2);
        KostumHalamanTransaksi c = buka("id_barang", "1", "jumlah_item", "1");
        waitFor(() -> halaman(c) != null);
        assertEquals(2, server.hits(VERSI));
        assertEquals(2, db.getVersiHtml("html_checkout"));
        db.close();
    }

    @Test
    public void codManualOpensThePageForTheServersProductAndGagalCloses() {
        alamat();
        KostumHalamanTransaksi a = buka("id_barang", "7", "jumlah_item", "3");
        waitFor(a::isFinishing);
        // Product 7 restarts the same activity with product 1, the same quantity, and the catatan
        // and varian sent by the server.
        Intent lagi = berikutnya(a, KostumHalamanTransaksi.class);
        assertEquals("1 3 Paket COD Kaos 11", lagi.getStringExtra("id_barang") + " " + lagi.getStringExtra("jumlah_item")
                + " " + lagi.getStringExtra("catatan") + " " + lagi.getStringExtra("varian"));
        KostumHalamanTransaksi b = Robolectric.buildActivity(KostumHalamanTransaksi.class, lagi).setup().get();
        waitFor(() -> halaman(b) != null);
        assertTrue(halaman(b).contains("<b>Kaos Polos</b> Merah<br>3 x Rp75000"));

        // An unknown product finishes with a toast and never loads any HTML.
        KostumHalamanTransaksi c = buka("id_barang", "99", "jumlah_item", "1");
        waitFor(c::isFinishing);
        assertEquals("Gagal membuat transaksi, coba restart aplikasi", latestToast());
        assertNull(halaman(c));
    }

    @Test
    public void notSupportAndAnUnsupportedMultiCheckoutReachTheStandardPage() {
        alamat();
        KostumHalamanTransaksi a = buka("id_barang", "8", "jumlah_item", "2");
        waitFor(a::isFinishing);
        // Product 8 finishes into KonfirmasiTransaksi, where 2 x 90.000 = 180.000 plus 8.000
        // shipping gives 188.000.
        Intent satu = berikutnya(a, KonfirmasiTransaksi.class);
        assertEquals("8", satu.getStringExtra("id_barang"));
        Intent detail = pesan(satu, "Kaos Pre-Order\n2 x Rp90.000 = Rp180.000;", "Rp8.000", "Rp188.000");
        LinearLayout rows = Robolectric.buildActivity(KostumDetailTransaksi.class, detail).setup().get()
                .findViewById(R.id.layout_produk_transaksi);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Kaos Pre-Order\n2 x Rp90.000 = Rp180.000", ((TextView) rows.getChildAt(0)).getText().toString());

        server.addToCart("1", 1);
        server.addToCart("3", 2);
        server.setMultiCheckout(false);
        // No extras means checking out the cart; with multi-checkout off, 75.000 + 240.000 +
        // 17.000 shipping gives 332.000.
        KostumHalamanTransaksi b = buka();
        waitFor(b::isFinishing);
        assertNull(halaman(b));
        pesan(berikutnya(b, KonfirmasiTransaksi.class), "Kaos Polos\n1 x Rp75.000 = Rp75.000;Tas Kanvas\n2 x Rp120.000 = Rp240.000;",
                "Rp17.000", "Rp332.000");
    }

    @Test
    public void noOngkirOpensAlamatSayaAndTheSavedAddressReloadsTheCheckout() {
        // Without an address there is no shipping cost, so the page starts AlamatSaya for result
        // with request code 400.
        KostumHalamanTransaksi a = buka("id_barang", "1", "jumlah_item", "2");
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(400, r.requestCode);
        assertEquals(AlamatSaya.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("konfirmasi", r.intent.getStringExtra("dari"));

        AlamatSaya s = Robolectric.buildActivity(AlamatSaya.class, r.intent).setup().get();
        // Waits until the loading dialog of AlamatSaya is hidden before touching its form.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        s.findViewById(R.id.btn_simpan_alamat).performClick();
        EditText nama = s.findViewById(R.id.txt_nama_penerima);
        assertEquals("Silahkan isi nama penerima", nama.getError().toString());
        // The missing name blocks the save before any request to the server.
        assertEquals(0, server.hits("akun/alamat/simpan_alamat.php"));
        int[] ids = {R.id.txt_nama_penerima, R.id.txt_no_hp, R.id.txt_alamat_lengkap, R.id.txt_provinsi, R.id.txt_kota,
                R.id.txt_kecamatan, R.id.txt_kode_pos};
        String[] isi = {"Sari", "0813", "Jl. Melati 2", "Jawa Barat", "Bandung", "Coblong", "40132"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) s.findViewById(ids[i])).setText(isi[i]);
        }
        s.findViewById(R.id.btn_simpan_alamat).performClick();
        waitFor(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

        // Delivering RESULT_OK back to the checkout makes it reload with the saved address and its
        // shipping line.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        waitFor(() -> halaman(a) != null);
        assertTrue(halaman(a).contains("Sari, Jl. Melati 2, Bandung") && halaman(a).contains("POS Indonesia Kilat (3-4 hari) Rp8000"));
    }

    @Test
    public void plnPrepaidInquiresAndReloadsAndEmoneyAsksForAtLeast1000() {
        KostumHalamanTransaksi a = buka("id_barang", "4", "jumlah_item", "1", "catatan", "12345678901");
        waitFor(() -> halaman(a) != null && halaman(a).contains("Pelanggan Budi (12345678901), tagihan Rp51000"));
        // The meter number in catatan triggers one inquiry, and order data is fetched twice:
        // before the inquiry and for the reload after it.
        assertEquals(1, server.hits("transaksi/kostum_transaksi/inquery_pasca_kostum.php"));
        assertEquals(2, server.hits(DATA));

        KostumHalamanTransaksi b = buka("id_barang", "5", "jumlah_item", "1");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_amount_topup) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        EditTextCurrency amount = d.findViewById(R.id.txt_amount_topup);
        // Both an empty value and 999 are below the 1000 minimum, so the dialog stays open and no
        // amount is stored.
        for (String nilai : new String[]{"", "999"}) {
            amount.setText(nilai);
            d.findViewById(R.id.konfirmasi_amount_topup).performClick();
            assertEquals("Silahkan isi nilai topup", amount.getError().toString());
            assertTrue(d.isShowing());
            assertNull(b.getAmount_topup());
        }
        amount.setText("1000");
        // EditTextCurrency shows the value with a thousands separator, while getAmount_topup
        // returns the plain digits "1000".
        assertEquals("1.000", amount.getText().toString());
        d.findViewById(R.id.konfirmasi_amount_topup).performClick();
        assertFalse(d.isShowing());
        assertEquals("1000", b.getAmount_topup());
    }
}
