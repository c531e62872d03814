/*
 * Asks the server for the payment page of the payment number in the extras and shows that HTML in
 * a WebView, with JavaScript on and MyWebClient handling navigation. Status "ok" loads the page,
 * and "not_found" closes the screen with a toast. Any other status leaves the view blank.
 */
package co.pelrovel.AKUN.OVERRIDE;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GetDomainName;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import id.webview.MyWebClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The payment page of an online payment: the server gives it for the nomor_pembayaran extra and
 * it is shown in a WebView.
 */
public class OverrideTransaksi extends AppCompatActivity implements AsyncTaskCompleteListener {
    WebView web_override;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_override_transaksi);
        getSupportActionBar().setTitle("Pembayaran");
        web_override = findViewById(R.id.web_override);
        // JavaScript is switched on before any content loads, so scripts in the server's page run.
        web_override.getSettings().setJavaScriptEnabled(true);
        web_override.setWebViewClient(new MyWebClient(this));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + "transaksi/override/get_halaman_bayar.php");
        params.put("nomor_pembayaran", getIntent().getStringExtra("nomor_pembayaran"));
        GueUtils.showSimpleProgressDialog(this, "", "Memuat halaman pembayaran...", false);
        new HttpRequesterNew(this, params, 1, this);
    }

    @Override
    public void onTaskCompleted(String result, int code) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.optString("status").equals("ok")) {
                // The shop's site address is the base URL, so relative links, images and scripts
                // inside the HTML resolve against that site.
                web_override.loadDataWithBaseURL(new GetDomainName(this).getUrlWebsite(), json.optString("html"), "text/html", "UTF-8", null);
            } else if (json.optString("status").equals("not_found")) {
                Toasty.error(this, "Data pembayaran tidak ditemukan", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            // An unparseable reply is only logged, and the screen stays open on an empty page.
            GueUtils.logTryError(this, e, "halaman bayar");
        }
    }

    @Override
    public void onTimeOut() {

    }
}
