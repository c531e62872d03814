package co.pelrovel.RIWAYAT_TRANSAKSI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.pelrovel.GueUtils;
import co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI.KostumHalamanTransaksi;
import co.pelrovel.R;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING.DialogPrintStruk;
import co.pelrovel.RIWAYAT_TRANSAKSI.KOSTUM_TRANSAKSI.KostumDetailTransaksi;
import co.pelrovel.ShopTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PrintingTest extends ShopTest {
    BluetoothDevice printer;
    Intent halamanTransaksi;

    @Before
    public void siapkan() {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    /** Checks out a cart of two origins and opens the page that start_transaksi leads to. */
    private KostumDetailTransaksi checkout() {
        server.addToCart("1", 2);
        server.addToCart("3", 1);
        server.setAlamat("Budi", "0812", "Jl. Mawar 1", "DKI Jakarta", "Jakarta Selatan", "Tebet", "12810");
        KostumHalamanTransaksi page = Robolectric.buildActivity(KostumHalamanTransaksi.class).setup().get();
        WebView web = page.findViewById(R.id.page_webview);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/input_voucher");
        Dialog voucher = ShadowDialog.getLatestDialog();
        ((EditText) voucher.findViewById(R.id.isi_voucher)).setText("HEMAT10");
        voucher.findViewById(R.id.cek_voucher).performClick();
        waitFor(() -> server.hits("transaksi/kostum_transaksi/get_kostum_transaksi.php") == 2);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/start_transaksi");
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        halamanTransaksi = shadowOf(page).getNextStartedActivity();
        return tekanCetak(halamanTransaksi);
    }

    private KostumDetailTransaksi tekanCetak(Intent intent) {
        KostumDetailTransaksi detail = Robolectric.buildActivity(KostumDetailTransaksi.class, intent).setup().get();
        detail.findViewById(R.id.btn_print_struk).performClick();
        return detail;
    }

    private DialogPrintStruk dialogCetak() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogPrintStruk);
        return (DialogPrintStruk) ShadowDialog.getLatestDialog();
    }

    /** Taps print and returns what the paired printer received. */
    private String cetak(Dialog dialog) throws Exception {
        PipedInputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream diterima = new ByteArrayOutputStream();
        dialog.findViewById(R.id.btn_cetak_struk).performClick();
        waitFor(() -> {
            try {
                while (sink.available() > 0) diterima.write(sink.read());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return "Struk berhasil dicetak".equals(latestToast());
        });
        while (sink.available() > 0) diterima.write(sink.read());
        return diterima.toString("ISO-8859-1");
    }

    @Test
    public void strukBeberapaKeranjang() throws Exception {
        checkout();
        DialogPrintStruk dialog = dialogCetak();
        Spinner template = dialog.findViewById(R.id.spinner_template_struk);
        waitFor(() -> template.getCount() == 3);
        template.setSelection(1);
        waitFor(() -> dialog.findViewById(R.id.txt_catatan_struk).getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.txt_catatan_struk)).setText("Barang diambil sendiri");

        String struk = cetak(dialog);
        long total = Long.parseLong(halamanTransaksi.getStringExtra("total_bayar"));
        for (String s : new String[]{"Toko Pelrovel", "Kaos Polos", " 2 x Rp75.000", "Rp150.000", "Tas Kanvas",
                " 1 x Rp120.000", "Rp270.000", "Ongkos Kirim", "Kode Unik", "Voucher                -Rp20.000", "Catatan: Barang diambil sendiri"}) {
            assertTrue(s + " in\n" + struk, struk.contains(s));
        }
        assertTrue(struk, struk.matches("(?s).*Total Bayar +" + GueUtils.rupiah(total) + "\n.*"));
        assertFalse(struk.contains("Reseller"));
    }

    @Test
    public void bluetoothMatiAtauTanpaPrinter() throws Exception {
        checkout();
        DialogPrintStruk dialog = dialogCetak();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        dialog.findViewById(R.id.btn_cetak_struk).performClick();
        assertTrue(latestToast().startsWith("Bluetooth tidak aktif"));
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        dialog.findViewById(R.id.btn_cetak_struk).performClick();
        assertEquals("Belum ada printer bluetooth yang dipasangkan", latestToast());
        assertEquals(0, shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().available());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strukMemberDenganHargaDanLogo() throws Exception {
        server.setReseller(true);
        RuntimeEnvironment.getApplication().getSharedPreferences(GueUtils.PREF_SESI, Context.MODE_PRIVATE).edit()
                .putBoolean("is_reseller", true).commit();
        KostumDetailTransaksi detail = checkout();
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("edit_harga_struk") != null);
        View edit = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("edit_harga_struk")).getView();
        ((EditText) ((LinearLayout) edit.findViewById(R.id.layout_harga_produk)).getChildAt(1)).setText("80000");
        ((EditText) edit.findViewById(R.id.txt_nama_toko_struk)).setText("Toko Budi");

        File png = new File(detail.getCacheDir(), "logo.png");
        Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        try (FileOutputStream fos = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        // below Android 10 the camera needs storage too: a lasting denial of it leads to the
        // settings, not to another request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            pilihLogo(edit, 0);
            ShadowActivity.PermissionsRequest izin = shadowOf(detail).getLastRequestedPermission();
            detail.onRequestPermissionsResult(izin.requestCode, izin.requestedPermissions, new int[]{0, -1, -1});
            assertSame(izin, shadowOf(detail).getLastRequestedPermission());
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                    .contains("memerlukan izin mengakses gambar"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // the camera app wrote nothing
        shadowOf(detail).clearNextStartedActivities();
        pilihLogo(edit, 0);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Maaf, gambar gagal dipilih", latestToast());

        pilihLogo(edit, 1);
        ShadowActivity.IntentForResult galeri = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, galeri.intent.getAction());
        shadowOf(detail).receiveResult(galeri.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        edit.findViewById(R.id.btn_lanjut_cetak_struk).performClick();

        String struk = cetak(dialogCetak());
        for (String s : new String[]{"Toko Budi", " 2 x Rp80.000", "Rp160.000", "Rp280.000", "Potongan Reseller (5%) -Rp14.000",
                "\u001Dv0\u0000"}) {
            assertTrue(s, struk.contains(s));
        }
    }

    private void pilihLogo(View edit, int kameraAtauGaleri) {
        edit.findViewById(R.id.btn_pilih_logo_struk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kameraAtauGaleri, kameraAtauGaleri);
    }

    @Test
    public void nomorTidakDikenal() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KostumDetailTransaksi.class)
                .putExtra("nomor_pembayaran", "INV999").putExtra("total_bayar", "1000").putExtra("tipe_halaman", "data_html_rek");
        tekanCetak(intent);
        waitFor(() -> "Transaksi tidak ditemukan".equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogPrintStruk);
        assertEquals(0, shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().available());
    }
}
