/*
 * Static helpers shared by the screens. The session values all come from one private preferences
 * file, each with a default when its key is missing. One ProgressDialog is held in a static field:
 * showing a new one closes the previous one, and removeSimpleProgressDialog closes whichever is
 * current. The money helpers turn long amounts into text with a dot between thousands.
 */
package co.pelrovel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI.KostumHalamanTransaksi;
import co.pelrovel.KONFIRMASI.KonfirmasiTransaksi;
import co.pelrovel.RIWAYAT_TRANSAKSI.KOSTUM_TRANSAKSI.KostumDetailTransaksi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shared helpers: the signed-in session, the one progress dialog, money text and the intents of
 * the checkout screens.
 */
public class GueUtils {
    public static final String PREF_SESI = "sesi_login";
    /**
     * Holds only the dialog shown last, and with it the context passed to
     * showSimpleProgressDialog, until removed.
     */
    private static ProgressDialog progressDialog;

    private static SharedPreferences sesi(Context context) {
        return context.getSharedPreferences(PREF_SESI, Context.MODE_PRIVATE);
    }

    public static String id_user(Context context) {
        // Answers "none", not null, when no id is stored.
        return sesi(context).getString("id_user", "none");
    }

    public static String token(Context context) {
        return sesi(context).getString("token", "");
    }

    public static void logout(Activity activity) {
        // Only the sign-in keys are removed, so libur and nama_saldo stay. Only the given activity
        // is finished.
        sesi(activity).edit().remove("id_user").remove("token").remove("is_reseller").apply();
        activity.finish();
    }

    public static void logTryError(Context context, Exception e, String pesan) {
        Log.e(context.getPackageName(), pesan, e);
    }

    public static void showSimpleProgressDialog(Context context, String title, String msg, boolean isCancelable) {
        // Closing the previous dialog first means overlapping requests share one spinner, and the
        // later message replaces the earlier one.
        removeSimpleProgressDialog();
        progressDialog = ProgressDialog.show(context, title, msg);
        progressDialog.setCancelable(isCancelable);
    }

    public static void removeSimpleProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window already left with a finished activity
                }
            }
            // Cleared even when dismiss failed, so the next show starts fresh.
            progressDialog = null;
        }
    }

    public static boolean getLibur(Context context) {
        return sesi(context).getBoolean("libur", false);
    }

    public static boolean getIsReseller(Context context) {
        return sesi(context).getBoolean("is_reseller", false);
    }

    public static String getNamaSaldo(Context context) {
        return sesi(context).getString("nama_saldo", "Saldo");
    }

    public static boolean cekStatusRespon(String response) {
        try {
            // Answers false for unparseable text or any status other than "ok", so callers need no
            // try block.
            return new JSONObject(response).optString("status").equals("ok");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills the app's own placeholders of a server template.
     */
    public static String getHtmlReplacer(String html, Context context) {
        // Every occurrence of each placeholder is replaced, and placeholders not listed here stay
        // as they are.
        return html.replace("{{toko_name}}", context.getString(R.string.toko_name))
                .replace("{{app_name}}", context.getString(R.string.app_name))
                .replace("{{nama_saldo}}", getNamaSaldo(context));
    }

    /**
     * The checkout page: the standard one when standar is true, else the custom one.
     */
    public static Intent getIntentCheckout(Context context, boolean standar) {
        return new Intent(context, standar ? KonfirmasiTransaksi.class : KostumHalamanTransaksi.class);
    }

    /**
     * The page of a transaction just made, with the receipt extras of the checkout.
     */
    public static Intent getIntentNewTransaksi(Context context, String tipe, Bundle data) {
        Intent intent = new Intent(context, KostumDetailTransaksi.class);
        intent.putExtras(data);
        // Set after putExtras, so this tipe wins over any "tipe" key in data.
        intent.putExtra("tipe", tipe);
        return intent;
    }

    public static String rupiah(long angka) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        // For example, 1234567 gives Rp1.234.567 and -5000 gives -Rp5.000. The sign goes before
        // Rp, and the separator is forced to a dot whatever the device locale.
        return (angka < 0 ? "-Rp" : "Rp") + new DecimalFormat("#,##0", symbols).format(Math.abs(angka));
    }

    /**
     * A discount as a negative amount, e.g. "10000" as -Rp10.000; nothing to take off is Rp0.
     */
    public static String getAngkaHargaMinus(String angka) {
        try {
            // Any sign in the input is ignored, so "-10000" also gives -Rp10.000. Null or
            // non-numeric text falls to the catch and gives Rp0.
            long nilai = Long.parseLong(angka.trim());
            return nilai == 0 ? rupiah(0) : rupiah(-Math.abs(nilai));
        } catch (Exception e) {
            return rupiah(0);
        }
    }

    /**
     * The plain entries of a product's extra data, one "key: value" line each, such as its
     * variant; null when it has none.
     */
    public static String dataTambahan(String catatan_tambahan) {
        try {
            JSONObject jo = new JSONObject(catatan_tambahan);
            StringBuilder sb = new StringBuilder();
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jo.opt(key);
                // Only string values are listed, while numbers, booleans, arrays and nested
                // objects are skipped. For example, {"warna":"Merah","berat":200} gives just
                // "warna: Merah".
                if (value instanceof String) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(key).append(": ").append(value);
                }
            }
            // Also null when every value was skipped, and when the text is not a JSON object.
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted, and an empty list answers true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
