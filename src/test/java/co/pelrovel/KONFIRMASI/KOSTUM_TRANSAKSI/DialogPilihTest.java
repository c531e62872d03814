/*
 * Drives the shipping and payment pick lists of the checkout page. Each test opens
 * KostumHalamanTransaksi for product 2 with an address on the shop server, then buka passes a link
 * to the activity's webViewClient as a tap would and waits for the DialogFragment tagged
 * pilih_ongkir to have a view. baris lays out a dialog's RecyclerView so a row at a given position
 * can be clicked, and halaman reads the page's last loaded HTML to see whether a pick reloaded it.
 * The tests walk rows by fixed positions, so they depend on the order of rows the shop server
 * returns.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.pelrovel.R;
import co.pelrovel.ShopTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class DialogPilihTest extends ShopTest {
    KostumHalamanTransaksi activity;

    @Before
    public void bukaHalaman() {
        signIn();
        server.setAlamat("Ani", "0812", "Jl. Mawar 1", "DKI Jakarta", "Jakarta", "Menteng", "10310");
        Intent intent = new Intent().putExtra("id_barang", "2").putExtra("jumlah_item", "1");
        activity = Robolectric.buildActivity(KostumHalamanTransaksi.class, intent).setup().get();
        // The default shipping line marks the first full load of the page.
        waitFor(() -> halaman().contains("POS Indonesia Kilat (3-4 hari) Rp8000"));
    }

    String halaman() {
        ShadowWebView.LoadDataWithBaseURL l = shadowOf(activity.page_webview).getLastLoadDataWithBaseURL();
        // Gives an empty string before any load so callers can call contains without a null check.
        return l == null ? "" : l.data;
    }

    DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pilih_ongkir");
    }

    DialogFragment buka(String link) {
        // Waits for any earlier dialog to be gone, so a dialog that is still closing is not
        // returned as the new one.
        waitFor(() -> dialog() == null);
        activity.webViewClient.shouldOverrideUrlLoading(activity.page_webview, "http://127.0.0.1:18080/" + link);
        waitFor(() -> dialog() != null && dialog().getView() != null);
        return dialog();
    }

    View baris(RecyclerView rv, int posisi) {
        // An exact 480 by 3000 size leaves room for every row to be bound;
        // findViewHolderForAdapterPosition returns null for a row that was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 3000);
        return rv.findViewHolderForAdapterPosition(posisi).itemView;
    }

    View baris(DialogFragment d, int posisi) {
        return baris((RecyclerView) d.getView().findViewById(R.id.rv_pilih_ongkir), posisi);
    }

    void pilihOngkir(int posisi) {
        // The link carries id_keranjang=10, the same cart id the page's shipping link holds.
        baris(buka("ganti_ongkir?id_keranjang=10"), posisi).performClick();
    }

    void konfirmasi(DialogFragment d) {
        d.getView().findViewById(R.id.btn_pilih_checkout).performClick();
    }

    void tanpaLogoLama(RecyclerView rv, int idLogo) {
        ImageView logo = baris(rv, 0).findViewById(idLogo);
        // The logo gets a drawable first, so the null check below shows that rebinding cleared it
        // rather than that it was never set.
        logo.setImageResource(R.drawable.progress_image);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // Binds position 1's data into the holder that showed position 0, as recycling would.
        adapter.onBindViewHolder(rv.findViewHolderForAdapterPosition(0), 1);
        assertNull(logo.getDrawable());
    }

    @Test
    public void pilihOngkirMemuatUlangHalaman() {
        // rows: JNE, REG, YES, POS Indonesia, Kilat, COD Kurir Toko, COD
        DialogFragment d = buka("ganti_ongkir?id_keranjang=10");
        assertEquals("JNE", ((TextView) baris(d, 0)).getText().toString());
        assertEquals("Rp18.000", ((TextView) baris(d, 2).findViewById(R.id.harga_ongkir)).getText().toString());
        // Row 0 is the courier heading: tapping it closes the dialog without any call to
        // ganti_ongkir.php.
        baris(d, 0).performClick();
        waitFor(() -> dialog() == null);
        assertEquals(0, server.hits("transaksi/kostum_transaksi/ganti_ongkir.php"));
        assertTrue(!activity.isFinishing());

        // Row 2 is the YES service priced Rp18.000 above, and picking it reloads the page with
        // that line.
        pilihOngkir(2);
        waitFor(() -> halaman().contains("JNE YES (1 hari) Rp18000"));
        assertNull(dialog());
    }

    @Test
    public void pilihMetodeBayarMemuatUlangHalaman() {
        DialogFragment d = buka("ganti_metode_bayar");
        // Confirming before anything is picked only toasts and leaves the dialog open.
        konfirmasi(d);
        assertEquals("Tidak ada metode yang terpilih", latestToast());

        // methods: Saldo, Transfer Bank (Bank Satu, Bank Dua), Cash On Delivery, Bayar Online
        RecyclerView rekening = baris(d, 1).findViewById(R.id.rv_list_rekening);
        // a recycled row for a method or bank with no logo drops the one it showed before
        tanpaLogoLama((RecyclerView) d.getView().findViewById(R.id.rv_pilih_ongkir), R.id.img_metode_bayar);
        tanpaLogoLama(rekening, R.id.img_rekeninglist_select);
        // Row 1 of the nested list is the second bank, and picking it makes the confirm button
        // visible.
        baris(rekening, 1).performClick();
        assertEquals(View.VISIBLE, d.getView().findViewById(R.id.btn_pilih_checkout).getVisibility());
        konfirmasi(d);
        waitFor(() -> halaman().contains(">Transfer Bank - Bank Dua<"));

        d = buka("ganti_metode_bayar");
        // A bank is picked and then Saldo; the page shows only Saldo, so the last pick replaces
        // the first.
        baris((RecyclerView) baris(d, 1).findViewById(R.id.rv_list_rekening), 0).performClick();
        baris(d, 0).performClick();
        konfirmasi(d);
        waitFor(() -> halaman().contains(">Saldo<"));

        // Row 6 is the COD service; with it chosen, confirming Saldo ends in an AlertDialog whose
        // message names Cash On Delivery.
        pilihOngkir(6);
        waitFor(() -> halaman().contains("COD Kurir Toko COD"));
        d = buka("ganti_metode_bayar");
        baris(d, 0).performClick();
        konfirmasi(d);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog cod = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) cod.findViewById(android.R.id.message)).getText().toString().contains("Cash On Delivery"));
    }
}
