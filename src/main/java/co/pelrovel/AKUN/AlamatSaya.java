/*
 * Loads the saved address into seven text fields on start with request code 1, and on the save
 * button checks every field before sending them all with request code 2. Both answers come back to
 * onTaskCompleted, which tells them apart by that code. A confirmed save ends the screen with
 * RESULT_OK, while a refused one keeps the form open with an error toast.
 */
package co.pelrovel.AKUN;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The shipping address: the saved one in a form, the edited one saved to the server; then
 * RESULT_OK for the checkout that started it.
 */
public class AlamatSaya extends AppCompatActivity implements AsyncTaskCompleteListener {
    /**
     * Each key names a field both in the request built by simpanAlamat and in the "alamat" object
     * of the load reply, and index i pairs it with txt_alamat[i].
     */
    private static final String[] KOLOM = {"nama_penerima", "no_hp", "alamat_lengkap", "provinsi", "kota", "kecamatan", "kode_pos"};
    private final EditText[] txt_alamat = new EditText[KOLOM.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alamat_saya);
        getSupportActionBar().setTitle("Alamat Saya");
        // Must list the views in the same order as KOLOM, since the loop below stores id[i] into
        // txt_alamat[i].
        int[] id = {R.id.txt_nama_penerima, R.id.txt_no_hp, R.id.txt_alamat_lengkap, R.id.txt_provinsi, R.id.txt_kota,
                R.id.txt_kecamatan, R.id.txt_kode_pos};
        for (int i = 0; i < id.length; i++) {
            txt_alamat[i] = findViewById(id[i]);
        }
        findViewById(R.id.btn_simpan_alamat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpanAlamat();
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + "akun/alamat/get_alamat.php");
        GueUtils.showSimpleProgressDialog(this, "", "Mendapatkan alamat...", false);
        new HttpRequesterNew(this, params, 1, this);
    }

    private void simpanAlamat() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + "akun/alamat/simpan_alamat.php");
        for (int i = 0; i < KOLOM.length; i++) {
            // Fields are checked in KOLOM order, and text of only spaces counts as empty. The
            // first empty field gets the error and focus, and nothing is sent until all seven are
            // filled.
            String isi = txt_alamat[i].getText().toString().trim();
            if (isi.isEmpty()) {
                // The message is built from the field's hint in lower case, so a hint of "Kode
                // Pos" gives "Silahkan isi kode pos".
                txt_alamat[i].setError("Silahkan isi " + txt_alamat[i].getHint().toString().toLowerCase());
                txt_alamat[i].requestFocus();
                return;
            }
            params.put(KOLOM[i], isi);
        }
        GueUtils.showSimpleProgressDialog(this, "", "Menyimpan alamat...", false);
        new HttpRequesterNew(this, params, 2, this);
    }

    @Override
    public void onTaskCompleted(String result, int code) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject alamat = json.optJSONObject("alamat");
            // A load reply without an "alamat" object leaves the form untouched, and optString
            // fills any missing key with an empty field.
            if (code == 1 && alamat != null) {
                for (int i = 0; i < KOLOM.length; i++) {
                    txt_alamat[i].setText(alamat.optString(KOLOM[i]));
                }
            } else if (code == 2 && GueUtils.cekStatusRespon(result)) {
                setResult(RESULT_OK);
                finish();
            } else if (code == 2) {
                Toasty.error(this, "Gagal menyimpan alamat, periksa kembali data anda", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            GueUtils.logTryError(this, e, "alamat saya");
        }
    }

    @Override
    public void onTimeOut() {

    }
}
