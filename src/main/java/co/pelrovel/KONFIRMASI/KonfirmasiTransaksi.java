/*
 * On start it asks the server for the confirmation data with request code 1, then lists each
 * product, the shipping cost and the total. A "no_ongkir" answer sends the user to AlamatSaya for
 * result 400, and a saved address reloads the data. The place-order button sends request code 2,
 * whose answer goes to WebClientTransaksiKostum.hasilStartTransaksi. Both requests are built by
 * params(), so a single-product order carries its id_barang in both.
 */
package co.pelrovel.KONFIRMASI;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.pelrovel.AKUN.AlamatSaya;
import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI.WebClientTransaksiKostum;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The standard confirmation page: the order of one product from the extras, else of the cart,
 * and the button that places it.
 */
public class KonfirmasiTransaksi extends AppCompatActivity implements AsyncTaskCompleteListener {
    Button btn_buat_pesanan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_transaksi);
        getSupportActionBar().setTitle("Konfirmasi Pesanan");
        btn_buat_pesanan = findViewById(R.id.btn_buat_pesanan);
        // The listener is set before the data arrives. tampilkanPesanan is the only place in this
        // code that enables the button.
        btn_buat_pesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = params("transaksi/kostum_transaksi/start_transaksi.php");
                params.put("nama_saldo", GueUtils.getNamaSaldo(KonfirmasiTransaksi.this));
                // Unlike the first load, this request carries no quantity, note or variant, and
                // only id_barang from params() names the product.
                params.put("cek_ulang", "cek_ulang");
                GueUtils.showSimpleProgressDialog(KonfirmasiTransaksi.this, "Silahkan Tunggu", "Membuat Transaksi...", false);
                new HttpRequesterNew(KonfirmasiTransaksi.this, params, 2, KonfirmasiTransaksi.this);
            }
        });
        getDataKonfirmasi();
    }

    /** The request to path, with the product of the extras when there is one. */
    private HashMap<String, String> params(String path) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + path);
        String id_barang = getIntent().getStringExtra("id_barang");
        // The extra is used only when present and made of digits. Otherwise the request is one for
        // the cart.
        if (id_barang != null && TextUtils.isDigitsOnly(id_barang)) {
            params.put("id_barang", id_barang);
        }
        return params;
    }

    private void getDataKonfirmasi() {
        HashMap<String, String> params = params("transaksi/konfirmasi/get_konfirmasi.php");
        if (params.containsKey("id_barang")) {
            // The quantity comes from the "jumlah_item" extra but is sent as jumlah_barang, and
            // only for a single product.
            params.put("jumlah_barang", getIntent().getStringExtra("jumlah_item"));
            // The note and the variant are sent only when non-empty, and the variant goes under
            // the key id_varian.
            if (!TextUtils.isEmpty(getIntent().getStringExtra("catatan"))) {
                params.put("catatan", getIntent().getStringExtra("catatan"));
            }
            if (!TextUtils.isEmpty(getIntent().getStringExtra("varian"))) {
                params.put("id_varian", getIntent().getStringExtra("varian"));
            }
        }
        GueUtils.showSimpleProgressDialog(this, "", "Mendapatkan data transaksi...", false);
        new HttpRequesterNew(this, params, 1, this);
    }

    @Override
    public void onTaskCompleted(String result, int code) {
        try {
            JSONObject json = new JSONObject(result);
            String status = json.optString("status");
            // Each code-1 status leads somewhere different: "ok" shows the order, "no_ongkir" asks
            // for an address, and any other status closes the screen.
            if (code == 1 && status.equals("ok")) {
                tampilkanPesanan(json.optJSONObject("data_transaksi"), json.optLong("total_bayar"));
            } else if (code == 1 && status.equals("no_ongkir")) {
                Intent intent = new Intent(this, AlamatSaya.class);
                intent.putExtra("dari", "konfirmasi");
                // onActivityResult matches code 400 to reload once the address is saved.
                startActivityForResult(intent, 400);
            } else if (code == 1) {
                Toasty.error(this, "Gagal membuat transaksi, coba restart aplikasi", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Every code-2 answer, whatever its status, is handled by
                // WebClientTransaksiKostum.
                WebClientTransaksiKostum.hasilStartTransaksi(this, result);
            }
        } catch (Exception e) {
            // Unparseable replies and missing arrays in tampilkanPesanan end here. They are only
            // logged, and the button stays as it was.
            GueUtils.logTryError(this, e, "konfirmasi transaksi");
        }
    }

    private void tampilkanPesanan(JSONObject dataTransaksi, long total_bayar) {
        LinearLayout list_produk = findViewById(R.id.list_produk_konfirmasi);
        // Emptied first, so a reload after the address screen does not list the products twice.
        list_produk.removeAllViews();
        JSONArray keranjang = dataTransaksi.optJSONArray("list_data_transaksi");
        // The data has two levels: list_data_transaksi holds groups, each with its own
        // list_data_produk. A missing array throws and is logged by onTaskCompleted.
        for (int k = 0; k < keranjang.length(); k++) {
            JSONArray produk = keranjang.optJSONObject(k).optJSONArray("list_data_produk");
            for (int p = 0; p < produk.length(); p++) {
                JSONObject barang = produk.optJSONObject(p);
                String varian = barang.optString("nama_varian");
                TextView txt_produk = new TextView(this);
                // For example, nama_barang "Kaos", nama_varian "Merah", jumlah_barang 2,
                // harga_satuan 50000 and total_harga 100000 give "Kaos (Merah)" over "2 x Rp50.000
                // = Rp100.000". An empty variant drops the brackets, and total_harga is shown as
                // sent, not recomputed.
                txt_produk.setText(barang.optString("nama_barang") + (varian.isEmpty() ? "" : " (" + varian + ")") + "\n"
                        + barang.optInt("jumlah_barang") + " x " + GueUtils.rupiah(barang.optLong("harga_satuan"))
                        + " = " + GueUtils.rupiah(barang.optLong("total_harga")));
                list_produk.addView(txt_produk);
            }
        }
        ((TextView) findViewById(R.id.txt_ongkir_konfirmasi)).setText("Ongkos kirim: " + GueUtils.rupiah(dataTransaksi.optLong("total_ongkir")));
        ((TextView) findViewById(R.id.txt_total_konfirmasi)).setText("Total bayar: " + GueUtils.rupiah(total_bayar));
        btn_buat_pesanan.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving AlamatSaya without a save gives no RESULT_OK, so the page is not reloaded.
        if (requestCode == 400 && resultCode == RESULT_OK) {
            getDataKonfirmasi();
        }
    }

    @Override
    public void onTimeOut() {

    }
}
