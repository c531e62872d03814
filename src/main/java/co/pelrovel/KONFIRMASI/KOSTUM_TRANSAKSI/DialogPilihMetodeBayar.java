/*
 * Shows a full-screen list of payment methods and sends the one the user picks to the server. On
 * view creation it parses the "json_metode_bayar" argument into list_rekening rows and hands them
 * to a RecyclePilihMetodeBayar adapter that receives this fragment. The confirm button builds
 * request parameters from either the adapter's selected account id or a selected method type, then
 * posts them through HttpRequesterNew with service id 1. onTaskCompleted handles that reply and
 * reports the outcome to the OnOngkirSelected callback, which must be set before a reply arrives.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.InfiniteScrollListener;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogPilihMetodeBayar extends DialogFragment implements AsyncTaskCompleteListener, InfiniteScrollListener.OnLoadMoreListener {
    /**
     * Created only when at least one method was parsed, so it stays null for an empty list; the
     * confirm handler checks for that.
     */
    RecyclePilihMetodeBayar adapter;
    /**
     * Called from onTaskCompleted without a null check; a missing callback throws there, and the
     * catch block swallows it.
     */
    OnOngkirSelected onOngkirSelected;
    RecyclerView rv_pilih_ongkir;
    Button btn_pilih_checkout;
    ArrayList<list_rekening> list_rekening;
    /**
     * Kept from getArguments() so the confirm handler can read "id_barang" later.
     */
    Bundle bundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_pilih_checkout_kostum, container, false);

        ImageButton button_close = rootView.findViewById(R.id.button_close);
        TextView judul_checkout = rootView.findViewById(R.id.judul_checkout);
        btn_pilih_checkout = rootView.findViewById(R.id.btn_pilih_checkout);
        // The layout is shared with DialogPilihOngkir, so the title is set here.
        judul_checkout.setText("Pilih Metode Bayar");

        rv_pilih_ongkir = rootView.findViewById(R.id.rv_pilih_ongkir);

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Recreated on every onCreateView, so building the view again does not duplicate rows.
        list_rekening = new ArrayList<>();

        bundle = getArguments();
        if (bundle != null && bundle.getString("json_metode_bayar") != null) {

            try {
                JSONArray arr = new JSONArray(bundle.getString("json_metode_bayar"));
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        // optJSONObject gives null for an element that is not an object; the
                        // optString calls below then throw, and the catch stops parsing while
                        // keeping the rows already added.
                        JSONObject objMetode = arr.optJSONObject(i);
                        list_rekening listRekening = new list_rekening(
                                objMetode.optString("tipe_bayar"),
                                objMetode.optString("judul_bayar"),
                                objMetode.optString("url_icon"),
                                objMetode.optString("keterangan_tambahan"),
                                objMetode.optString("url_icon_override_transaksi", "")
                        );

                        // Only methods that carry a "list_rekening" array get account sub-entries.
                        if (objMetode.has("list_rekening")) {
                            listRekening.setList_rekening(objMetode.optJSONArray("list_rekening"));
                        }
                        list_rekening.add(listRekening);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // With no rows, no adapter is set and the button gets no listener, so tapping it does
            // nothing and the dialog stays open.
            if (!list_rekening.isEmpty()) {
                adapter = new RecyclePilihMetodeBayar(this);
                rv_pilih_ongkir.setLayoutManager(new LinearLayoutManager(getActivity()));
                rv_pilih_ongkir.setHasFixedSize(false);
                rv_pilih_ongkir.setAdapter(adapter);

                btn_pilih_checkout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The isVisible() check stops a request from being sent after the dialog
                        // has been hidden or dismissed.
                        if (getList_rekening()!=null && adapter != null && isVisible()) {
                            HashMap<String, String> param = new HashMap<>();

                            // A chosen account takes priority over any chosen method; the type is
                            // then always "rekening" with that account's id.
                            if (adapter.getId_rekening_selected() != null) {
                                param.put("tipe_bayar", "rekening");
                                param.put("id_rekening", adapter.getId_rekening_selected());
                            } else {
                                // the last selected method wins
                                for (list_rekening listRekening: getList_rekening()) {
                                    if (listRekening.isSelected()) {
                                        param.put("tipe_bayar", listRekening.getMetode_bayar());
                                    }
                                }
                            }
                            // No "tipe_bayar" key means neither an account nor a method is
                            // selected, so only a warning is shown.
                            if (param.containsKey("tipe_bayar")) {
                                param.put("url", getActivity().getString(R.string.endpoint)+"transaksi/kostum_transaksi/ganti_metode_bayar.php");

                                // "id_barang" is forwarded only when the arguments hold it and it
                                // consists of digits.
                                if (bundle.containsKey("id_barang") && TextUtils.isDigitsOnly(bundle.getString("id_barang", ""))) {
                                    param.put("id_barang", bundle.getString("id_barang", ""));
                                }

                                Log.i("cek", param.toString());
                                GueUtils.showSimpleProgressDialog(getActivity(), "Silahkan tunggu", "Mengganti metode bayar...", false);
                                // Service id 1 is the id that onTaskCompleted's case 1 handles.
                                new HttpRequesterNew(getActivity(), param, 1, DialogPilihMetodeBayar.this);
                            } else {
                                Toasty.warning(getActivity(), "Tidak ada metode yang terpilih", Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                });
            }

        } else {
            // Without the JSON argument there is nothing to list, so the dialog closes right after
            // the warning.
            Toasty.warning(getActivity(), "Ongkos kirim tidak ditemukan", Toast.LENGTH_LONG).show();
            dismiss();
        }
        return rootView;
    }

    public void setOnOngkirSelected(OnOngkirSelected onOngkirSelected) {
        this.onOngkirSelected = onOngkirSelected;
    }

    public ArrayList<list_rekening> getList_rekening() {
        return list_rekening;
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onTimeOut() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate because it must be in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // getDialog() is null when the fragment is not shown as a dialog, so the window is only
        // sized to full screen and animated when a dialog exists.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public void onTaskCompleted(String json, int ID_Services) {
        switch (ID_Services) {
            case 1:
                // A detached fragment has no activity for the toast or alert, so the reply is
                // ignored.
                if (getActivity() != null) {

                    try {
                        JSONObject obj = new JSONObject(json);
                        if (obj.optString("status").equals("ok")) {
                            onOngkirSelected.OnOngkirSelected(true);
                            dismiss();
                        } else if (obj.optString("status").equals("gagal_cod")) {

                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Anda saat ini menggunakan pengiriman Cash On Delivery,\nUntuk menggunakan metode pembayaran lain, ubah pengiriman anda terlebih dulu.")
                                    .setPositiveButton("Oke", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onOngkirSelected.OnOngkirSelected(false);
                                            dismiss();
                                        }
                                    })
                            .show();

                        }  else {
                            Toasty.warning(getActivity(), "Ongkos kirim gagal dipilih", Toast.LENGTH_LONG).show();
                            onOngkirSelected.OnOngkirSelected(false);
                        }

                    } catch (Exception e){}
                }
                break;
        }
    }
}
