/*
 * Turns links clicked in the custom transaction page's WebView into native actions: when a link's
 * first path segment names an action, a dialog or screen opens instead of the page loading it. The
 * voucher and dropship dialogs post to backend endpoints, and the courier and payment-method
 * dialogs open pickers. On success, each of these asks the page's activity to reload its data
 * through getDataTransaksi(true). Starting the transaction takes one of three routes: a postpaid
 * bill inquiry with a 40-second countdown, a PIN check, or a direct call to the start endpoint.
 * The static hasilStartTransaksi then sends the reply on to the next screen.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.pelrovel.AKUN.AlamatSaya;
import co.pelrovel.AKUN.OVERRIDE.OverrideTransaksi;
import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.DialogPIN;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.OnPinChecked;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import id.CircleIndicator.PinType;
import id.costum.EditTextCurrency;
import id.webview.MyWebClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the WebView client and also as the PIN callback, so a confirmed PIN can start the
 * transaction through isPinValid.
 */
public class WebClientTransaksiKostum extends MyWebClient implements OnPinChecked {
    /**
     * Progress bar of the postpaid dialog, filled by the countdown; it is set only when that
     * dialog is built.
     */
    ProgressBar progress_pasca;
    /**
     * Status text of the postpaid dialog, rewritten on each tick, on timeout and on a "gagal"
     * reply.
     */
    TextView catatan_inqpasca;
    /**
     * The postpaid dialog currently built, read by the countdown and the inquiry reply so they can
     * tell whether it is still showing.
     */
    Dialog dialogPasca;
    /**
     * Countdown for the postpaid wait. It is created only while null, and nothing in this class
     * sets it back to null, so one instance runs at most one timer.
     */
    CountDownTimer count = null;
    KostumHalamanTransaksi kostumHalamanTransaksi;

    /**
     * Keeps the activity as a typed field because the handlers call its own methods, such as
     * getIdBarang and getDataTransaksi, not just Activity ones.
     */
    public WebClientTransaksiKostum(KostumHalamanTransaksi kostumHalamanTransaksi) {
        super(kostumHalamanTransaksi);
        this.kostumHalamanTransaksi = kostumHalamanTransaksi;
    }

    /**
     * Returns true for every action link it handles so the WebView does not navigate. A URL with
     * no path segments is also swallowed with true. Unknown actions, and any exception thrown
     * while handling a link, fall back to the parent client's behaviour.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri myUri = Uri.parse(url);
        try {
            // Guards the get(0) calls below, which would otherwise throw on a bare host URL.
            if (myUri.getPathSegments().isEmpty()) {
                return true;
            }
            if (myUri.getPathSegments().get(0).equals("input_voucher")) {
                final Dialog dialog = new Dialog(kostumHalamanTransaksi);
                // Title removal must be requested before setContentView, which is why it comes
                // first here and in the other dialogs.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                View inflated = kostumHalamanTransaksi.getLayoutInflater().inflate(R.layout.dialog_voucher, null);
                dialog.setContentView(inflated);
                // The transparent window background lets the inflated layout's own shape show
                // instead of the default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button cek_voucher = inflated.findViewById(R.id.cek_voucher);
                final EditText isi_voucher = inflated.findViewById(R.id.isi_voucher);
                cek_voucher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The code is sent as typed, even when empty; any check is left to the
                        // server's reply.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("url", kostumHalamanTransaksi.getString(R.string.endpoint) + "transaksi/kostum_transaksi/cek_voucher.php");
                        params.put("kode_voucher", isi_voucher.getText().toString());
                        // id_barang is added only when the activity has one, so the same endpoint
                        // serves both a single-item page and one without an item id.
                        if (kostumHalamanTransaksi.getIdBarang()!=null){
                            params.put("id_barang", kostumHalamanTransaksi.getIdBarang());
                        }
                        new HttpRequesterNew(kostumHalamanTransaksi, params, 1, new AsyncTaskCompleteListener() {
                            @Override
                            public void onTaskCompleted(String response, int tipe_request) {
                                try {

                                    // A successful status reloads the page data so the discount
                                    // shows. Either way the voucher dialog is closed, so a wrong
                                    // code means reopening it.
                                    if (GueUtils.cekStatusRespon(response)) {
                                        kostumHalamanTransaksi.getDataTransaksi(true);
                                    } else {
                                        Toasty.warning(kostumHalamanTransaksi, "Kode Voucher tidak ditemukan", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onTimeOut() {

                            }
                        });
                        // The progress dialog is shown after the request object is built here,
                        // while the dropship handlers show theirs before it.
                        GueUtils.showSimpleProgressDialog(kostumHalamanTransaksi, "", "Memeriksa ketersedian voucher...", false);
                    }
                });
                dialog.show();
                return true;
            } else if (myUri.getPathSegments().get(0).equals("ganti_alamat")) {
                // The address list is opened for a result with request code 400; the result is
                // handled by the activity, not by this client.
                Intent alamat = new Intent(kostumHalamanTransaksi, AlamatSaya.class);
                alamat.putExtra("dari", "konfirmasi");
                kostumHalamanTransaksi.startActivityForResult(alamat, 400);
                return true;
            } else if (myUri.getPathSegments().get(0).equals("ganti_ongkir")) {
                // Without an id_keranjang query parameter, this branch does not return, and the
                // link falls through to the parent client at the end of the method.
                if (myUri.getQueryParameter("id_keranjang") != null) {
                    String id_keranjang = myUri.getQueryParameter("id_keranjang");
                    // Only an all-digit id opens the picker. A value like "12a" still returns true
                    // and does nothing.
                    if (id_keranjang != null && TextUtils.isDigitsOnly(id_keranjang)) {
                        DialogPilihOngkir dialogPilihOngkir = new DialogPilihOngkir();
                        Bundle bundle = new Bundle();
                        // The courier choices for that cart come from data the activity already
                        // holds, passed as JSON text in the fragment arguments.
                        bundle.putString("json_ongkir", kostumHalamanTransaksi.getListOngkirKeranjang(id_keranjang));
                        if (kostumHalamanTransaksi.getIdBarang() != null) {
                            bundle.putString("id_barang", kostumHalamanTransaksi.getIdBarang());
                        }
                        bundle.putString("id_origin", id_keranjang);
                        dialogPilihOngkir.setArguments(bundle);
                        dialogPilihOngkir.show(kostumHalamanTransaksi.getSupportFragmentManager(), "pilih_ongkir");
                        // Picking a courier reloads the transaction. Leaving the picker without a
                        // choice closes the whole transaction page.
                        dialogPilihOngkir.setOnOngkirSelected(new OnOngkirSelected() {
                            @Override
                            public void OnOngkirSelected(boolean is_selected) {
                                if (is_selected) {
                                    kostumHalamanTransaksi.getDataTransaksi(true);
                                } else {
                                    kostumHalamanTransaksi.finish();
                                }
                            }
                        });
                    }
                    return true;

                }
            } else if (myUri.getPathSegments().get(0).equals("ganti_metode_bayar")) {

                DialogPilihMetodeBayar dialogPilihMetodeBayar = new DialogPilihMetodeBayar();
                Bundle bundle = new Bundle();
                // With no payment-method list on the activity, the picker is not opened and only a
                // warning is shown.
                if (kostumHalamanTransaksi.getListDaftarMetode() != null) {
                    bundle.putString("json_metode_bayar", kostumHalamanTransaksi.getListDaftarMetode());
                    if (kostumHalamanTransaksi.getIdBarang() != null) {
                        bundle.putString("id_barang", kostumHalamanTransaksi.getIdBarang());
                    }
                    dialogPilihMetodeBayar.setArguments(bundle);
                    // The payment-method picker reuses the "pilih_ongkir" fragment tag and the
                    // courier callback type. Declining here leaves the page open, unlike the
                    // courier picker.
                    dialogPilihMetodeBayar.show(kostumHalamanTransaksi.getSupportFragmentManager(), "pilih_ongkir");
                    dialogPilihMetodeBayar.setOnOngkirSelected(new OnOngkirSelected() {
                        @Override
                        public void OnOngkirSelected(boolean is_selected) {
                            if (is_selected) {
                                kostumHalamanTransaksi.getDataTransaksi(true);
                            }
                        }
                    });
                } else {
                    Toasty.warning(kostumHalamanTransaksi, "Tidak ada metode yang terpilih", Toast.LENGTH_LONG).show();
                }

                return true;

            } else if (myUri.getPathSegments().get(0).equals("isi_dropship")) {

                final Dialog dialog = new Dialog(kostumHalamanTransaksi);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                View inflated = kostumHalamanTransaksi.getLayoutInflater().inflate(R.layout.dialog_dropship_kostum, null);
                dialog.setContentView(inflated);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final EditText txt_dropship_kostum_nama = inflated.findViewById(R.id.txt_dropship_kostum_nama);
                final EditText txt_dropship_kostum_nomor = inflated.findViewById(R.id.txt_dropship_kostum_nomor);
                final EditTextCurrency txt_dropship_kostum_margin = inflated.findViewById(R.id.txt_dropship_kostum_margin);
                Button btn_dropship_kostum_konfirmasi = inflated.findViewById(R.id.btn_dropship_kostum_konfirmasi);
                Button btn_dropship_kostum_hapus = inflated.findViewById(R.id.btn_dropship_kostum_hapus);
                final LinearLayout linier_dropship_kostum = inflated.findViewById(R.id.linier_dropship_kostum);
                Button btn_dropship_kostum_tutup = inflated.findViewById(R.id.btn_dropship_kostum_tutup);

                // The margin section is hidden by default in the layout and shown only for
                // resellers.
                if(GueUtils.getIsReseller(kostumHalamanTransaksi)) {
                    linier_dropship_kostum.setVisibility(View.VISIBLE);
                }

                btn_dropship_kostum_tutup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btn_dropship_kostum_hapus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deleting dropship data sends only the "hapus" flag, without id_barang or
                        // any field values.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("url", kostumHalamanTransaksi.getString(R.string.endpoint) + "transaksi/kostum_transaksi/isi_dropship.php");
                        params.put("hapus", "hapus");
                        GueUtils.showSimpleProgressDialog(kostumHalamanTransaksi, "", "Menghapus data...", false);
                        new HttpRequesterNew(kostumHalamanTransaksi, params, 1, new AsyncTaskCompleteListener() {
                            @Override
                            public void onTaskCompleted(String response, int tipe_request) {
                                // Only a reply tagged with request type 1, the type passed to the
                                // requester, is acted on.
                                switch (tipe_request) {
                                    case 1:
                                        if(GueUtils.cekStatusRespon(response)){
                                            kostumHalamanTransaksi.getDataTransaksi(true);
                                        }else{
                                            Toasty.warning(kostumHalamanTransaksi, "Gagal menyimpan data", Toast.LENGTH_LONG).show();
                                        }
                                        dialog.dismiss();
                                        break;
                                }
                            }

                            @Override
                            public void onTimeOut() {

                            }
                        });

                    }
                });

                btn_dropship_kostum_konfirmasi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The name is checked first and then the number. Only the first empty
                        // field gets an error and focus, and nothing is sent until both are
                        // filled.
                        if (txt_dropship_kostum_nama.getText().toString().isEmpty()) {
                            txt_dropship_kostum_nama.setError("Silahkan isi nama pengirim");
                            txt_dropship_kostum_nama.requestFocus();
                        } else if (txt_dropship_kostum_nomor.getText().toString().isEmpty()) {
                            txt_dropship_kostum_nomor.setError("Silahkan isi nomor telepon/whatsapp anda");
                            txt_dropship_kostum_nomor.requestFocus();
                        } else {

                            HashMap<String, String> params = new HashMap<>();
                            params.put("url", kostumHalamanTransaksi.getString(R.string.endpoint) + "transaksi/kostum_transaksi/isi_dropship.php");
                            params.put("nama_pengirim", txt_dropship_kostum_nama.getText().toString());
                            params.put("nomor_pengirim", txt_dropship_kostum_nomor.getText().toString());
                            // A reseller margin is sent only when the current user is a reseller
                            // and the cleaned amount is above zero. A margin of 0 leaves the
                            // "reseller" parameter out entirely.
                            if(GueUtils.getIsReseller(kostumHalamanTransaksi) && txt_dropship_kostum_margin.getCleanIntValue() > 0){
                                linier_dropship_kostum.setVisibility(View.VISIBLE);
                                params.put("reseller", txt_dropship_kostum_margin.getCleanIntValueString());
                            }
                            if(kostumHalamanTransaksi.getIdBarang()!=null){
                                params.put("id_barang", kostumHalamanTransaksi.getIdBarang());
                            }
                            GueUtils.showSimpleProgressDialog(kostumHalamanTransaksi, "", "Menyimpan data...", false);
                            new HttpRequesterNew(kostumHalamanTransaksi, params, 1, new AsyncTaskCompleteListener() {
                                @Override
                                public void onTaskCompleted(String response, int tipe_request) {
                                    switch (tipe_request) {
                                        case 1:
                                            if(GueUtils.cekStatusRespon(response)){
                                                kostumHalamanTransaksi.getDataTransaksi(true);
                                            }else{
                                                Toasty.warning(kostumHalamanTransaksi, "Gagal menyimpan data", Toast.LENGTH_LONG).show();
                                            }
                                            dialog.dismiss();
                                            break;
                                    }
                                }

                                @Override
                                public void onTimeOut() {

                                }
                            });

                        }

                    }
                });
                dialog.show();
                return true;
            } else if (myUri.getPathSegments().get(0).equals("start_transaksi")) {

                // A postpaid product needs its bill fetched before paying, so a blocking dialog
                // runs the inquiry instead of starting the transaction.
                if (kostumHalamanTransaksi.getBooleanFromKey("is_pascabayar")) {
                    dialogPasca = new Dialog(kostumHalamanTransaksi);
                    // The dialog cannot be cancelled by back or an outside tap; its close button
                    // is the only way out, and it ends the activity.
                    dialogPasca.setCancelable(false);
                    dialogPasca.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    View inflated = kostumHalamanTransaksi.getLayoutInflater().inflate(R.layout.dialog_pascabayar_kostum, null);
                    progress_pasca = inflated.findViewById(R.id.progress_pasca);
                    catatan_inqpasca = inflated.findViewById(R.id.catatan_inqpasca);
                    // The close button is looked up under the dropship dialog's id, so the
                    // postpaid layout must use that same id.
                    Button btn_tutup_pasca = inflated.findViewById(R.id.btn_dropship_kostum_tutup);
                    btn_tutup_pasca.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (count != null) {
                                count.cancel();
                            }
                            kostumHalamanTransaksi.finish();
                        }
                    });
                    // The first inquiry waits until the dialog is showing, because startCountPasca
                    // only starts the timer when isShowing() is true.
                    dialogPasca.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            inqueryPasca();
                        }
                    });
                    // Dismissing the dialog, including after an "ok" reply, stops the countdown so
                    // ticks no longer touch its views.
                    dialogPasca.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (count != null) {
                                count.cancel();
                            }
                        }
                    });
                    dialogPasca.setContentView(inflated);
                    dialogPasca.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogPasca.show();
                } else {
                    // A PIN is asked only when the activity flags it as needed and holds a
                    // transaction token for the PIN dialog. Otherwise the transaction starts at
                    // once.
                    if (kostumHalamanTransaksi.getBooleanFromKey("butuh_pin") &&  kostumHalamanTransaksi.getStringFromKey("token_trans") != null) {
                        DialogPIN dialogPIN = new DialogPIN();
                        dialogPIN.setPinType(PinType.CONFIRM_PAYMENT, kostumHalamanTransaksi.getStringFromKey("token_trans"));
                        // This client receives the PIN result, and isPinValid starts the
                        // transaction only on a valid PIN.
                        dialogPIN.setOnPinChecked(this);
                        dialogPIN.show(kostumHalamanTransaksi.getSupportFragmentManager(), "pin");

                        return true;
                    } else {
                        startTransaksi();
                    }

                }
                return true;
            }

        } catch (Exception e) {
            return super.shouldOverrideUrlLoading(view, url);
        }


        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Posts the start request with the optional item id, the balance name from GueUtils and a
     * "cek_ulang" flag. The reply is handed to hasilStartTransaksi with this page's activity.
     */
    protected void startTransaksi() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", kostumHalamanTransaksi.getString(R.string.endpoint) + "transaksi/kostum_transaksi/start_transaksi.php");
        if (kostumHalamanTransaksi.getIdBarang() != null) {
            params.put("id_barang", kostumHalamanTransaksi.getIdBarang());
        }
        params.put("nama_saldo", GueUtils.getNamaSaldo(kostumHalamanTransaksi));
        params.put("cek_ulang", "cek_ulang");
        new HttpRequesterNew(kostumHalamanTransaksi, params, 1, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(String response, int tipe_request) {
                hasilStartTransaksi(kostumHalamanTransaksi, response);
            }

            @Override
            public void onTimeOut() {

            }
        });
        GueUtils.showSimpleProgressDialog(kostumHalamanTransaksi, "Silahkan Tunggu", "Membuat Transaksi...", false);
    }

    /**
     * Opens the new transaction's page from start_transaksi's reply, or tells why it was not made.
     * The custom page and the standard confirmation page both hand their reply here.
     */
    public static void hasilStartTransaksi(Activity activity, String response) {
        // Any parse or other exception is ignored, leaving the current page open with no message.
        try {
            final JSONObject data = new JSONObject(response);
            // Only "ok", "error_process" and "wrong_value" are handled. Any other status does
            // nothing and keeps the page open.
            if (data.optString("status").equals("ok")) {

                Bundle data_temp = new Bundle();
                data_temp.putString("nomor_pembayaran", data.optString("nomor_pembayaran"));
                data_temp.putString("dari", "konfirmasi");
                // The transaction date is the device's local clock at the moment the reply
                // arrives, not a value from the server.
                data_temp.putString("tanggal_transaksi", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                data_temp.putString("catatan", data.optString("catatan"));
                data_temp.putString("total_bayar", data.optString("total_bayar"));

                Intent intent;

                // tipe_halaman picks the page and how the payment method is labelled. For example,
                // "rekening" with nama_rekening set to a bank name opens the account page with
                // that name, and an unknown value also opens the account page but labels the
                // method "-".
                if (data.optString("tipe_halaman").equals("cod_manual")) {
                    data_temp.putString("tipe_halaman", "data_html_saldo");
                    data_temp.putString("metode", "Cash On Delivery (COD)");
                    intent = GueUtils.getIntentNewTransaksi(activity, "cod", data_temp);
                    intent.putExtra("tipe_cod", "manual");
                } else if (data.optString("tipe_halaman").equals("saldo")) {
                    data_temp.putString("tipe_halaman", "data_html_saldo");
                    data_temp.putString("metode", GueUtils.getNamaSaldo(activity));
                    intent = GueUtils.getIntentNewTransaksi(activity, "saldo", data_temp);
                } else if (data.optString("tipe_halaman").equals("rekening")) {
                    data_temp.putString("tipe_halaman", "data_html_rek");
                    data_temp.putString("metode", data.optString("nama_rekening"));
                    intent = GueUtils.getIntentNewTransaksi(activity, "rekening", data_temp);
                }  else if (data.optString("tipe_halaman").equals("override")) {
                    // The override screen gets no data_temp bundle; it receives only the two
                    // extras added below.
                    intent = new Intent(activity, OverrideTransaksi.class);
                } else {
                    data_temp.putString("tipe_halaman", "data_html_rek");
                    data_temp.putString("metode", "-");
                    intent = GueUtils.getIntentNewTransaksi(activity, "rekening", data_temp);
                }
                intent.putExtra("nomor_pembayaran", data.optString("nomor_pembayaran"));
                intent.putExtra("dari", "konfirmasi");
                // The confirmation page is finished after the next screen starts, so back does not
                // return to an already submitted order.
                activity.startActivity(intent);
                activity.finish();
            } else if (data.optString("status").equals("error_process")) {
                Toasty.error(activity, "Terdapat kendala dalam memproses " +
                        "pesanan anda, silahkan kontak admin untuk pengecekan lebih lanjut.", Toast.LENGTH_LONG).show();
                // On both error statuses the page is closed after the toast, so the user has to
                // start the order again.
                activity.finish();
            } else if (data.optString("status").equals("wrong_value")) {
                Toasty.warning(activity, "Total pesanan anda mengalami perubahan, silahkan lakukan pemesanan ulang", Toast.LENGTH_LONG).show();
                activity.finish();
            }

        } catch (Exception e) {
        }
    }

    /**
     * After each page load, the action bar shows the loaded HTML page's title.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        kostumHalamanTransaksi.getSupportActionBar().setTitle(view.getTitle());

    }

    /**
     * Starts the 40-second countdown only if the postpaid dialog and its views exist, it is
     * showing and the activity is not finishing. A timer that already exists is left as it is.
     */
    private void startCountPasca() {
        if (dialogPasca != null) {
            if (dialogPasca.isShowing() && catatan_inqpasca != null && progress_pasca != null && !kostumHalamanTransaksi.isFinishing()) {

                if (count == null) {
                    // Ticks once a second for 40 seconds; each tick also schedules further
                    // inquiries.
                    count = new CountDownTimer(40000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            if (dialogPasca != null) {
                                if (catatan_inqpasca != null) {
                                    if (progress_pasca != null) {

                                        // Whole seconds left, rounded down; for example, 36,500 ms
                                        // gives 36.
                                        int progres_time = (int) (millisUntilFinished / 1000);

                                        // poll the bill again every five seconds
                                        if (progres_time % 5 == 1) {
                                            inqueryPasca();
                                        }

                                        catatan_inqpasca.setText("Mendapatkan informasi tagihan, silahkan tunggu... " + progres_time + "s");

                                        // Fills the bar in proportion to the time left; for
                                        // example, 20 seconds left gives 20 / 40.0 × 100 = 50
                                        // percent. The bar therefore shrinks as time runs out.
                                        progress_pasca.setProgress((int) (progres_time / 40.0 * 100));
                                    }
                                }
                            }
                        }

                        public void onFinish() {
                            // At the end, the text is set back to a normal typeface and tells the
                            // user to close and retry. The dialog itself stays open.
                            catatan_inqpasca.setTypeface(null, Typeface.NORMAL);
                            catatan_inqpasca.setText("Waktu tunggu habis, tutup halaman ini lalu coba kembali.");
                        }
                    };

                    count.start();
                }
            }
        }
    }

    /**
     * Asks the backend for the postpaid bill as request type 7, adding the item id and top-up
     * amount when the activity has them. The reply drives the countdown and the dialog.
     */
    private void inqueryPasca() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", kostumHalamanTransaksi.getString(R.string.endpoint) + "transaksi/kostum_transaksi/inquery_pasca_kostum.php");
        if (kostumHalamanTransaksi.getIdBarang() != null) {
            params.put("id_barang", kostumHalamanTransaksi.getIdBarang());
        }
        if (kostumHalamanTransaksi.getAmount_topup() != null) {
            params.put("amount_topup", kostumHalamanTransaksi.getAmount_topup());
        }
        new HttpRequesterNew(kostumHalamanTransaksi, params, 7, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(String response, int tipe_request) {
                try {
                    final JSONObject data = new JSONObject(response);

                    // "wait" starts the countdown only the first time; later "wait" replies during
                    // the countdown find the timer already made.
                    if (data.optString("status").equals("wait")) {
                        startCountPasca();
                    } else if (data.optString("status").equals("ok")) {
                        if (count != null) {
                            count.cancel();
                        }
                        kostumHalamanTransaksi.getDataTransaksi(true);
                        if (dialogPasca != null) {
                            if (dialogPasca.isShowing()) {
                                dialogPasca.dismiss();
                            }
                        }
                    } else if (data.optString("status").equals("gagal")) {
                        if (catatan_inqpasca != null) {
                            catatan_inqpasca.setText("Pengecekan gagal dilakukan, Data tidak ditemukan");
                        }
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed stops the countdown, so no more polls happen
                    // and the dialog waits for the close button.
                    if (count != null) {
                        count.cancel();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onTimeOut() {
                // A timed-out inquiry also stops the countdown, leaving the last status text on
                // screen.
                if (count != null) {
                    count.cancel();
                }
            }
        });
    }

    /**
     * Callback from DialogPIN. An invalid PIN does nothing here, so the user stays on the
     * confirmation page.
     */
    @Override
    public void isPinValid(boolean is_valid) {
        if (is_valid) {
            startTransaksi();
        }
    }
}
