/*
 * Shows a transaction that was just made. The header and the payment instruction come straight
 * from the Intent extras, while the product rows arrive later from the server. onCreate fills the
 * header and wires the print button, then sends nomor_pembayaran to
 * riwayat_transaksi/get_detail_transaksi.php. The answer comes back through onTaskCompleted, or
 * onTimeOut, and both hide the progress bar. Each product becomes a plain TextView in
 * layout_produk_transaksi, and activity results and permission answers are passed on to visible
 * fragments.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.KOSTUM_TRANSAKSI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.R;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING.HtmlPrinting;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page of a transaction just made: its payment (from the checkout's extras), what to do next,
 * its products from the server and the receipt print action.
 */
public class KostumDetailTransaksi extends AppCompatActivity implements AsyncTaskCompleteListener {
    /**
     * Read from the extra of the same name. It is used for the header, the print action and the
     * server request, and is null if the extra is missing.
     */
    String nomor_pembayaran;
    LinearLayout layout_produk_transaksi;
    ProgressBar progress_detail_transaksi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kostum_detail_transaksi);
        getSupportActionBar().setTitle("Detail Transaksi");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nomor_pembayaran = getIntent().getStringExtra("nomor_pembayaran");
        layout_produk_transaksi = findViewById(R.id.layout_produk_transaksi);
        progress_detail_transaksi = findViewById(R.id.progress_detail_transaksi);
        TextView txt_nomor_pembayaran = findViewById(R.id.txt_nomor_pembayaran);
        TextView txt_tanggal_transaksi = findViewById(R.id.txt_tanggal_transaksi);
        TextView txt_metode_bayar = findViewById(R.id.txt_metode_bayar);
        TextView txt_total_bayar = findViewById(R.id.txt_total_bayar);
        TextView txt_petunjuk_bayar = findViewById(R.id.txt_petunjuk_bayar);
        Button btn_print_struk = findViewById(R.id.btn_print_struk);

        String total_bayar = getIntent().getStringExtra("total_bayar");
        // Formats a numeric total such as "150000" through GueUtils.rupiah. A missing extra (which
        // throws at trim) or non-numeric text is caught, and the raw value is kept.
        try {
            total_bayar = GueUtils.rupiah(Long.parseLong(total_bayar.trim()));
        } catch (Exception e) {
            // shown as the server sent it
        }
        String metode = getIntent().getStringExtra("metode");
        txt_nomor_pembayaran.setText("No. Pembayaran " + nomor_pembayaran);
        txt_tanggal_transaksi.setText(getIntent().getStringExtra("tanggal_transaksi"));
        txt_metode_bayar.setText("Metode pembayaran: " + metode);
        txt_total_bayar.setText(total_bayar);

        String petunjuk;
        // Three cases. A saldo page with tipe "cod" asks for cash on delivery, any other saldo
        // page reports the payment as done, and every other page asks for a transfer of the exact
        // total to the account named by metode. Comparing from the literal side means a missing
        // extra does not throw.
        if ("data_html_saldo".equals(getIntent().getStringExtra("tipe_halaman"))) {
            if ("cod".equals(getIntent().getStringExtra("tipe"))) {
                petunjuk = "Siapkan " + total_bayar + " dan bayar kepada kurir saat pesanan diterima.";
            } else {
                petunjuk = "Pembayaran dengan " + metode + " berhasil, pesanan anda segera kami proses.";
            }
        } else {
            petunjuk = "Silahkan transfer tepat " + total_bayar + " ke rekening " + metode
                    + ". Pesanan diproses setelah pembayaran kami terima.";
        }
        String catatan = getIntent().getStringExtra("catatan");
        // The note is appended on a new line unless it is null, empty or the literal text "null".
        if (catatan != null && !catatan.isEmpty() && !catatan.equals("null")) {
            petunjuk += "\n" + catatan;
        }
        txt_petunjuk_bayar.setText(petunjuk);

        btn_print_struk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new HtmlPrinting is built on each tap, given this activity, the payment number
                // and the reseller flag. The message is set before show, and start comes only
                // after show.
                HtmlPrinting htmlPrinting = new HtmlPrinting(KostumDetailTransaksi.this, nomor_pembayaran, GueUtils.getIsReseller(KostumDetailTransaksi.this));
                htmlPrinting.setMessage("Memuat data struk...");
                htmlPrinting.show();
                htmlPrinting.start();
            }
        });

        HashMap<String, String> hm = new HashMap<>();
        hm.put("url", getString(R.string.endpoint) + "riwayat_transaksi/get_detail_transaksi.php");
        hm.put("nomor_pembayaran", nomor_pembayaran);
        new HttpRequesterNew(this, hm, 1, this, true);
    }

    @Override
    public void onTaskCompleted(String result, int code) {
        // Hidden first, so the bar also goes away when parsing below fails.
        progress_detail_transaksi.setVisibility(View.GONE);
        try {
            JSONObject jo = new JSONObject(result);
            JSONArray data = jo.optJSONArray("data_transaksi");
            // Rows are built only when status_trans is "ok" and data_transaksi is an array.
            // Otherwise, including an ok status with no array, a single "not found" row is shown.
            if (jo.optString("status_trans").equals("ok") && data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject produk = data.getJSONObject(i);
                    // Math.max keeps the divisor at least 1 when the quantity is missing or 0.
                    // Integer division gives the unit price: a total of 45000 over 2 gives 22500.
                    // The quantity shown is still the raw text from the server.
                    int jumlah = Math.max(1, produk.optInt("jumlah_barang")), total = produk.optInt("total_harga");
                    String teks = produk.optString("nama_barang") + "\n" + produk.optString("jumlah_barang") + " x "
                            + GueUtils.rupiah(total / jumlah) + " = " + GueUtils.rupiah(total);
                    String tambahan = GueUtils.dataTambahan(produk.optString("catatan_tambahan"));
                    if (tambahan != null) {
                        teks += "\n" + tambahan;
                    }
                    TextView row = new TextView(this);
                    row.setText(teks);
                    row.setPadding(0, 8, 0, 8);
                    layout_produk_transaksi.addView(row);
                }
            } else {
                TextView row = new TextView(this);
                row.setText("Transaksi tidak ditemukan");
                layout_produk_transaksi.addView(row);
            }
        } catch (Exception e) {
            // Malformed JSON or a non-object entry ends the loop here, and rows added before the
            // failure stay on screen.
            GueUtils.logTryError(this, e, "detail transaksi");
        }
    }

    @Override
    public void onTimeOut() {
        progress_detail_transaksi.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to every visible fragment after the activity's own handling, so a
        // fragment waiting for a result receives it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
