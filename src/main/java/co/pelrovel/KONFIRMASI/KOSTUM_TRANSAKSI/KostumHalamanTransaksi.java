/*
 * Checkout screen that asks the server for transaction data and renders a checkout HTML template
 * in a WebView, filled from that data. The template comes either from the copy stored through
 * DatabaseHelper or from a fresh download. getDataTransaksi sends request 1. onTaskCompleted then
 * does one of three things based on the returned status: it calls loadDataHtml, it opens another
 * screen, or it sends request 2 when the server's template version differs from the stored one.
 * The parsed json_checkout object is kept in the response field, which loadDataHtml and the public
 * getters read, so those getters return null or false until request 1 has succeeded. Request 3 is
 * sent from loadDataHtml for is_pln_pra items, and a successful reply to it triggers a recheck
 * with cek_ulang.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import co.pelrovel.AKUN.AlamatSaya;
import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.DatabaseHelper;
import co.pelrovel.GetDomainName;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.KONFIRMASI.KonfirmasiTransaksi;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import id.costum.EditTextCurrency;
import id.webview.MyWebChromeClient;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KostumHalamanTransaksi extends AppCompatActivity implements AsyncTaskCompleteListener {
    WebClientTransaksiKostum webViewClient;
    WebView page_webview;
    private ProgressBar progressKostum;
    DatabaseHelper databaseHelper;
    /**
     * Inner json_checkout object of the latest request-1 reply; it is null until that reply
     * arrives and is replaced on every later one.
     */
    JSONObject response;
    /**
     * Set only when the top-up dialog is confirmed with a value above 999; otherwise it stays
     * null.
     */
    private String amount_topup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kostum_page);
        getSupportActionBar().setTitle("Loading...");
        // When GueUtils.getLibur returns true, the activity shows a toast and finishes before any
        // view or the DatabaseHelper is set up, so none of the code below runs.
        if (GueUtils.getLibur(this)) {
            Toasty.info(this, "Maaf, toko " + getString(R.string.toko_name) + " saat ini sedang tutup.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            StrictMode.setThreadPolicy(StrictMode.allowThreadDiskReads());
            page_webview = findViewById(R.id.page_webview);
            progressKostum = findViewById(R.id.progressKostum);
            webViewClient = new WebClientTransaksiKostum(this);
            databaseHelper = new DatabaseHelper(this);
            // The progress bar and WebView are handed to the client before it is installed on the
            // WebView.
            webViewClient.setKostumWebClient(progressKostum, page_webview);
            page_webview.setWebViewClient(webViewClient);
            page_webview.setWebChromeClient(new MyWebChromeClient(this));
            WebSettings webSettings = page_webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            // The first request always sends the stored template version rather than cek_ulang.
            getDataTransaksi(false);
        }
    }


    /**
     * Builds the request-1 parameters from the launching intent and sends them. The item fields
     * are added only when id_barang is present and consists only of digits, so a screen started
     * without an item asks for data without one. The jumlah_item extra is sent under the name
     * jumlah_barang, and the optional notes and variant are added only when non-empty.
     */
    protected void getDataTransaksi(boolean status) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + "transaksi/kostum_transaksi/get_kostum_transaksi.php");
        if (getIntent() != null && getIntent().hasExtra("id_barang") && TextUtils.isDigitsOnly(getIntent().getStringExtra("id_barang"))) {
            params.put("id_barang", getIntent().getStringExtra("id_barang"));
            params.put("jumlah_barang", getIntent().getStringExtra("jumlah_item"));
            if (getIntent().hasExtra("catatan") && !getIntent().getStringExtra("catatan").isEmpty()) {
                params.put("catatan", getIntent().getStringExtra("catatan"));
            }
            if (getIntent().hasExtra("catatan_tambahan") && !getIntent().getStringExtra("catatan_tambahan").isEmpty()) {
                params.put("catatan_tambahan", getIntent().getStringExtra("catatan_tambahan"));
            }
            if (getIntent().hasExtra("varian") && !getIntent().getStringExtra("varian").isEmpty()) {
                params.put("id_varian", getIntent().getStringExtra("varian"));
            }
        }
        // status true marks a recheck with cek_ulang instead of sending the stored html_checkout
        // version, so the server's versi_html is then compared against a version it was not told
        // about.
        if (status) {
            params.put("cek_ulang", "cek_ulang");
        } else {
            params.put("versi_html", String.valueOf(databaseHelper.getVersiHtml("html_checkout")));
        }
        GueUtils.showSimpleProgressDialog(this, "", "Mendapatkan data transaksi...", false);
        // Task code 1 routes the reply to the first branch of onTaskCompleted.
        new HttpRequesterNew(this, params, 1, this);


    }

    /**
     * Fetches the current checkout template; the reply is handled as task 2, which stores the
     * template and renders it.
     */
    private void getNewHtml() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + "transaksi/kostum_transaksi/get_html_checkout_versi.php");
        new HttpRequesterNew(this, params, 2, this);


    }

    /**
     * Returns the raw id_barang extra, without the digits-only check that getDataTransaksi
     * applies.
     */
    protected String getIdBarang() {
        if (getIntent() != null && getIntent().hasExtra("id_barang")) {
            return getIntent().getStringExtra("id_barang");
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 400 is the address screen opened on no_ongkir; on RESULT_OK the transaction data
        // is fetched again. Any other request code is forwarded to the visible fragments.
        if (requestCode == 400) {
            if (resultCode == RESULT_OK) {
                getDataTransaksi(false);
            }
        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }


    }

    @Override
    public void onTaskCompleted(String result, int taskCode) {

        try {
            if (taskCode == 1) {
                JSONObject json = new JSONObject(result);
                // When the outer status is not ok, nothing happens here and the screen stays as it
                // is.
                if (json.optString("status").equals("ok")) {
                    if (json.has("json_checkout")) {
                        response = json.optJSONObject("json_checkout");
                        if (response.optString("status").equals("ok")) {
                            // The cached template is rendered when the reply has no versi_html or
                            // its versi_html equals the stored one; a mismatch downloads a new
                            // template instead. Example: stored version 3 and reply 4 calls
                            // getNewHtml, while reply 3 loads the cached html. If nothing is
                            // cached, no page is loaded.
                            String htmlCheckout = databaseHelper.getDataHtml("html_checkout");
                            if (json.has("versi_html")) {
                                if (json.optInt("versi_html", 0) != databaseHelper.getVersiHtml("html_checkout")) {
                                    getNewHtml();
                                } else {
                                    if (htmlCheckout != null) {
                                        loadDataHtml(htmlCheckout);
                                    }

                                }

                            } else {
                                if (htmlCheckout != null) {
                                    loadDataHtml(htmlCheckout);
                                }

                            }
                        } else if (response.optString("status").equals("cod_manual")) {
                            // Restarts this same screen with the item id, quantity, note and
                            // variant taken from the reply, so the new instance runs the whole
                            // flow again.
                            Intent intent = new Intent(this, KostumHalamanTransaksi.class);
                            intent.putExtra("id_barang", response.optString("id_barang"));
                            intent.putExtra("jumlah_item", response.optString("jumlah_item"));
                            intent.putExtra("catatan", response.optString("catatan"));
                            if (response.has("varian")) {
                                intent.putExtra("varian", response.optString("varian"));
                            }
                            finish();
                            startActivity(intent);
                        } else if (response.optString("status").equals("not_support")) {
                            // With an item present, hands off to the intent from
                            // GueUtils.getIntentCheckout, copying the id, the quantity and a
                            // non-empty note; without one, opens KonfirmasiTransaksi. In both
                            // cases this screen finishes.
                            Intent intent;
                            if (getIntent() != null && getIntent().hasExtra("id_barang")) {
                                intent = GueUtils.getIntentCheckout(this, true);
                                intent.putExtra("id_barang", getIntent().getStringExtra("id_barang"));
                                intent.putExtra("jumlah_item", getIntent().getStringExtra("jumlah_item"));
                                if (getIntent().hasExtra("catatan") && !getIntent().getStringExtra("catatan").isEmpty()) {
                                    intent.putExtra("catatan", getIntent().getStringExtra("catatan"));
                                }
                                startActivity(intent);
                            } else {
                                intent = new Intent(this, KonfirmasiTransaksi.class);
                                startActivity(intent);
                            }
                            finish();
                        } else if (response.optString("status").equals("gagal")) {
                            Toasty.error(this, "Gagal membuat transaksi, coba restart aplikasi", Toast.LENGTH_LONG).show();
                            finish();
                        } else if (response.optString("status").equals("no_ongkir")) {
                            // Opens AlamatSaya with dari set to konfirmasi for result 400 and
                            // keeps this screen open; onActivityResult reloads the data when the
                            // result is RESULT_OK.
                            Intent intent = new Intent(this, AlamatSaya.class);
                            intent.putExtra("dari", "konfirmasi");
                            startActivityForResult(intent, 400);


                        }


                    } else {
                        // A reply with outer status ok but no json_checkout is treated as a failed
                        // transaction.
                        Toasty.error(this, "Gagal membuat transaksi, coba restart aplikasi", Toast.LENGTH_LONG).show();
                        finish();
                    }

                }

            } else if (taskCode == 2) {
                JSONObject json = new JSONObject(result);
                // Only a reply carrying status ok, versi_html and html replaces the stored
                // template, with multi_checkout defaulting to 0, before the template is rendered.
                if (json.optString("status").equals("ok") && json.has("versi_html") && json.has("html")) {
                    databaseHelper.updateData(json.optString("html"), "html_checkout", json.optInt("versi_html"), json.optInt("multi_checkout", 0));
                    loadDataHtml(json.optString("html"));
                }
            }

        } catch (Exception e) {
            Toasty.error(this, "Gagal memuat data transaksi", Toast.LENGTH_LONG).show();
            return;
        }

        // Task 3 is the PLN check sent from loadDataHtml; when GueUtils.cekStatusRespon accepts
        // the reply, the data is requested again with cek_ulang.
        if (taskCode == 3 && GueUtils.cekStatusRespon(result)) {
            getDataTransaksi(true);
        }

    }

    @Override
    public void onTimeOut() {

    }

    /**
     * Decodes the Base64 template as UTF-8, applies GueUtils.getHtmlReplacer, and replaces
     * {{json_checkout}} with data_transaksi as JSON text, or with the word null when it is absent.
     * It reads the response field, so it must run only after request 1 has set it.
     */
    private void loadDataHtml(String htmlCheckout) {


        try {
            GetDomainName gd = new GetDomainName(this);

            JSONObject dataTransaksi = response.optJSONObject("data_transaksi");

            htmlCheckout = new String(Base64.decode(htmlCheckout, Base64.DEFAULT), "UTF-8");

            htmlCheckout = GueUtils.getHtmlReplacer(htmlCheckout, this);

            Log.i("cek", String.valueOf(dataTransaksi));

            htmlCheckout = htmlCheckout
                    .replace("{{json_checkout}}", String.valueOf(dataTransaksi));

            // True when there is more than one transaction, or one transaction holding more than
            // one product. Example: one transaction with 2 products gives true, one with 1 product
            // gives false, and no list or a null data_transaksi gives false.
            boolean multiCheckout = !(dataTransaksi == null || !dataTransaksi.has("list_data_transaksi") || dataTransaksi.optJSONArray("list_data_transaksi") == null
                    || dataTransaksi.optJSONArray("list_data_transaksi").length() <= 1 && (dataTransaksi.optJSONArray("list_data_transaksi").optJSONObject(0) == null || !dataTransaksi.optJSONArray("list_data_transaksi").optJSONObject(0).has("list_data_produk") ||
                    dataTransaksi.optJSONArray("list_data_transaksi").optJSONObject(0).optJSONArray("list_data_produk").length() <= 1));

            // A multi checkout is sent to KonfirmasiTransaksi unless the stored multi_checkout
            // flag is exactly 1.
            if (multiCheckout && notSupportMultiTransaksi()) {
                startActivity(new Intent(KostumHalamanTransaksi.this, KonfirmasiTransaksi.class));
                finish();
            } else {


                if (!multiCheckout) {


                    JSONArray list = dataTransaksi == null ? null : dataTransaksi.optJSONArray("list_data_transaksi");

                    // Field-by-field placeholders are filled only for exactly one transaction
                    // holding exactly one product. Any other single-checkout shape keeps only the
                    // earlier replacements.
                    if (list != null && list.length() == 1 && list.optJSONObject(0).optJSONArray("list_data_produk") != null && list.optJSONObject(0).optJSONArray("list_data_produk").length() == 1) {

                        HashMap<String, String> pairValue = new HashMap<String, String>();
                        JSONObject pair = list.optJSONObject(0).optJSONArray("list_data_produk").optJSONObject(0);

                        // Each product key becomes {{key}}, and a nested object contributes
                        // {{key_subkey}} for each of its fields. Example: {"harga":{"asli":5}}
                        // yields {{harga_asli}} mapped to 5.
                        Iterator<String> keys = pair.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (pair.opt(key) instanceof JSONObject && pair.optJSONObject(key) != null) {
                                Iterator<String> iteratorSub = pair.optJSONObject(key).keys();
                                while (iteratorSub.hasNext()) {
                                    String keySub = iteratorSub.next();
                                    pairValue.put("{{" + key + "_" + keySub + "}}", pair.optJSONObject(key).optString(keySub));
                                }
                            } else {
                                pairValue.put("{{" + key + "}}", pair.optString(key));
                            }
                        }


                        // Top-level data_transaksi keys are flattened into the same map after the
                        // product keys, so a placeholder name that both share takes the
                        // data_transaksi value.
                        Iterator<String> iterator = dataTransaksi.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // The transaction list itself is not flattened. Only url_pilih_ongkir
                            // is taken from it, plus the data_ongkir_* placeholders when
                            // data_ongkir is an object.
                            if (key.equals("list_data_transaksi")) {
                                pairValue.put("{{url_pilih_ongkir}}", list.optJSONObject(0).optString("url_pilih_ongkir"));
                                // A JSON null in data_ongkir reads back as the string null and is
                                // skipped. The membership placeholders are added only when a
                                // membership object exists.
                                if (!list.optJSONObject(0).optString("data_ongkir").equals("null")) {
                                    if (list.optJSONObject(0).opt("data_ongkir") instanceof JSONObject) {
                                        JSONObject ongkir = list.optJSONObject(0).optJSONObject("data_ongkir");
                                        pairValue.put("{{data_ongkir_jumlah_ongkir}}", ongkir.optJSONObject("cost").optString("value"));
                                        pairValue.put("{{data_ongkir_etd}}", ongkir.optJSONObject("cost").optString("etd"));
                                        pairValue.put("{{data_ongkir_description}}", ongkir.optString("description"));
                                        pairValue.put("{{data_ongkir_service}}", ongkir.optString("service"));
                                        if (ongkir.optJSONObject("membership") != null) {
                                            pairValue.put("{{data_ongkir_teks_membership}}", ongkir.optJSONObject("membership").optString("teks_membership"));
                                            pairValue.put("{{data_ongkir_nama_membership}}", ongkir.optJSONObject("membership").optString("nama_membership"));
                                        }
                                        pairValue.put("{{data_ongkir_nama_ekspedisi}}", ongkir.optString("nama_ekspedisi"));
                                    }


                                }
                            } else if (dataTransaksi.opt(key) instanceof JSONObject && dataTransaksi.optJSONObject(key) != null) {
                                Iterator<String> iteratorSub = dataTransaksi.optJSONObject(key).keys();
                                while (iteratorSub.hasNext()) {
                                    String keySub = iteratorSub.next();
                                    pairValue.put("{{" + key + "_" + keySub + "}}", dataTransaksi.optJSONObject(key).optString(keySub));
                                }
                            } else {
                                pairValue.put("{{" + key + "}}", dataTransaksi.optString(key));
                            }
                        }

                        // Each placeholder is replaced as plain text across the whole page, in the
                        // map's iteration order.
                        for (String key : pairValue.keySet()) {
                            if (pairValue.get(key) != null) {
                                Log.i("cek", key);
                                htmlCheckout = htmlCheckout
                                        .replace(key, pairValue.get(key));
                            }

                        }
                        // Any double-brace marker still left after the pass becomes the text null,
                        // so unfilled markers show as null instead of raw braces.
                        htmlCheckout = htmlCheckout
                                .replaceAll("\\{\\{[^}]+\\}\\}", "null");


                    }


                }


                // The site URL from GetDomainName is the base, so relative links in the template
                // resolve against that site.
                page_webview.loadDataWithBaseURL(gd.getUrlWebsite(), htmlCheckout, "text/html", "UTF-8", null);

                // setting_digital is read only when its text starts with a brace, and only for a
                // screen with an item id. is_pln_pra sends request 3 to the inquiry endpoint;
                // otherwise, is_emoney_bebas asks for a top-up amount.
                if (response.has("setting_digital") && !response.optString("setting_digital").equals("null") && response.optString("setting_digital").startsWith("{")) {
                    JSONObject settingDigital = response.optJSONObject("setting_digital");

                    if (settingDigital != null && getIdBarang() != null) {

                        if (settingDigital.optBoolean("is_pln_pra")) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("url", getString(R.string.endpoint) + "transaksi/kostum_transaksi/inquery_pasca_kostum.php");
                            params.put("id_barang", getIdBarang());
                            params.put("is_pln_pra", "true");
                            new HttpRequesterNew(this, params, 3, this);
                            GueUtils.showSimpleProgressDialog(this, "", "Memeriksa data pelanggan PLN", false);
                        } else if (settingDigital.optBoolean("is_emoney_bebas")) {
                            showAmountInput();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building or loading the page shows an error toast and leaves the
            // WebView as it was.
            e.printStackTrace();
            Toasty.error(this, "Gagal memuat halaman checkout", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns data_metode_bayar as JSON text. It returns null when the response is not loaded, the
     * key is missing or the array is empty; a value that is not an array throws inside the try and
     * also yields null.
     */
    public String getListDaftarMetode() {
        try {
            if (response != null && response.has("data_metode_bayar") && response.optJSONArray("data_metode_bayar").length() > 0) {
                return response.optJSONArray("data_metode_bayar").toString();

            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when the response is not loaded or lacks the key; otherwise optBoolean also
     * accepts the strings true and false.
     */
    public Boolean getBooleanFromKey(String key) {
        try {
            if (response != null && response.has(key)) {
                return response.optBoolean(key, false);

            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the response or the key is missing; a JSON null value comes back as the
     * string null.
     */
    public String getStringFromKey(String key) {
        try {
            return response != null && response.has(key) ? response.optString(key, null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * data_ongkir is an array of arrays of origin entries. For every entry whose id_origin
     * matches, each daftar_ongkir service becomes one flat object carrying the entry's code and
     * nama_ekspedisi plus its own fields. Returns the list as JSON text, or null when nothing
     * matched or any error occurred. Example: two matching entries with 2 and 3 services yield 5
     * objects.
     */
    public String getListOngkirKeranjang(String id_origin) {
        try {
            JSONArray listJson = new JSONArray();
            if (response != null && response.has("data_ongkir") && response.optJSONArray("data_ongkir").length() > 0) {

                JSONArray data_ongkir = response.optJSONArray("data_ongkir");

                for (int w = 0; w < data_ongkir.length(); w++) {
                    JSONArray data_ongkir_list2 = data_ongkir.optJSONArray(w);
                    for (int wi = 0; wi < data_ongkir_list2.length(); wi++) {
                        JSONObject data_ongkir_list = data_ongkir_list2.optJSONObject(wi);

                        if (data_ongkir_list.has("id_origin") && data_ongkir_list.optString("id_origin").equals(id_origin)) {
                            if (data_ongkir_list.has("daftar_ongkir") && data_ongkir_list.optJSONArray("daftar_ongkir").length() > 0) {
                                JSONArray daftarOngkir = data_ongkir_list.optJSONArray("daftar_ongkir");

                                for (int s = 0; s < daftarOngkir.length(); s++) {
                                    JSONObject daftarOngkirobj = daftarOngkir.optJSONObject(s);
                                    JSONObject json = new JSONObject();
                                    json.put("code", data_ongkir_list.optString("code"));
                                    json.put("nama_ekspedisi", data_ongkir_list.optString("nama_ekspedisi"));
                                    json.put("service", daftarOngkirobj.optString("service"));
                                    json.put("description", daftarOngkirobj.optString("description"));
                                    json.put("id_select_ongkir", daftarOngkirobj.optString("id_select_ongkir"));
                                    if (daftarOngkirobj.has("cost")) {
                                        JSONObject cost = daftarOngkirobj.optJSONObject("cost");
                                        // optInt turns a missing or non-numeric value into 0.
                                        json.put("value", cost.optInt("value"));
                                        json.put("etd", cost.optString("etd"));
                                    }
                                    listJson.put(json);
                                }
                            }
                        }
                    }
                }

            }
            if (listJson.length() > 0) {
                return listJson.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public String getAmount_topup() {
        return amount_topup;
    }

    /**
     * A missing stored flag is treated the same as any value other than 1.
     */
    private boolean notSupportMultiTransaksi() {
        Integer multi_checkout = databaseHelper.getMultiCheckoutStatus();
        return multi_checkout == null || multi_checkout != 1;
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside touch. Confirming stores the
     * amount and closes the dialog; cancelling closes both the dialog and this screen.
     */
    private void showAmountInput() {

        final EditTextCurrency txt_amount_topup;
        final Button konfirmasi_amount_topup;
        final Button btn_batal_amount;

        final Dialog dialogBuy = new Dialog(KostumHalamanTransaksi.this);
        dialogBuy.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.dialog_emoney_amount, null);
        dialogBuy.setContentView(view);
        dialogBuy.setCancelable(false);
        dialogBuy.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        txt_amount_topup = view.findViewById(R.id.txt_amount_topup);
        konfirmasi_amount_topup = view.findViewById(R.id.konfirmasi_amount_topup);
        btn_batal_amount = view.findViewById(R.id.btn_batal_amount);

        konfirmasi_amount_topup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value must be above 999, so 999 shows the error and 1000 is accepted.
                if (!txt_amount_topup.getText().toString().equals("") && txt_amount_topup.getCleanIntValue() > 999) {
                    amount_topup = txt_amount_topup.getCleanIntValueString();
                    dialogBuy.dismiss();
                } else {
                    txt_amount_topup.setError("Silahkan isi nilai topup");
                }
            }
        });

        btn_batal_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuy.dismiss();
                finish();
            }
        });

        dialogBuy.show();

        try {

            // Focus and the soft keyboard are requested after 500 ms, and only while the dialog is
            // still showing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (dialogBuy != null && dialogBuy.isShowing()) {
                        if (txt_amount_topup != null) {
                            txt_amount_topup.requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);


                            inputMethodManager.showSoftInput(txt_amount_topup, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 500);

        } catch (Exception e) {
        }
    }


}
