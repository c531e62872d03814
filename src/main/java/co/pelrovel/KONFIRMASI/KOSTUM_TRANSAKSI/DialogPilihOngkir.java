/*
 * Shows a full-screen list of shipping options and sends the chosen one to the server.
 * onCreateView flattens the "json_ongkir" array into list_kostum_ongkir rows, with courier header
 * rows placed between the option rows, and hands them to a RecyclePilihOngkir adapter that
 * receives this fragment. onOngkirSelected(list_kostum_ongkir) posts the chosen option's id to
 * ganti_ongkir.php with service id 1. onTaskCompleted then reports success or failure through the
 * OnOngkirSelected callback, which must be set through setOnOngkirSelected beforehand.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

public class DialogPilihOngkir extends DialogFragment implements AsyncTaskCompleteListener, InfiniteScrollListener.OnLoadMoreListener {
    /**
     * Set only when the parsed list is non-empty.
     */
    RecyclePilihOngkir adapter;
    OnOngkirSelected onOngkirSelected;
    RecyclerView rv_pilih_ongkir;
    ArrayList<list_kostum_ongkir> listKostumOngkir;
    /**
     * Kept from getArguments() because onOngkirSelected reads "id_barang" and "id_origin" from it
     * later.
     */
    Bundle bundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_pilih_checkout_kostum, container, false);

        ImageButton button_close = rootView.findViewById(R.id.button_close);
        TextView judul_checkout = rootView.findViewById(R.id.judul_checkout);
        judul_checkout.setText("Pilih Ongkos Kirim");

        rv_pilih_ongkir = rootView.findViewById(R.id.rv_pilih_ongkir);

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Rebuilt on each view creation so rows are not appended twice.
        listKostumOngkir = new ArrayList<>();

        bundle = getArguments();
        if (bundle != null && bundle.getString("json_ongkir") != null) {

            try {
                JSONArray arr = new JSONArray(bundle.getString("json_ongkir"));
                if (arr.length() > 0) {
                    // Holds the courier code of the previous option; null means no header has been
                    // written yet.
                    String code = null;
                    // Example: codes "abc", "abc", "xyz" give header, option, option, header,
                    // option. Codes "abc", "xyz", "abc" give three headers, because only a change
                    // from the previous row is detected.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject objOngkir = arr.optJSONObject(i);

                        // a header row is added whenever the courier code changes
                        if (code == null) {
                            // The first element writes its header and sets the code here, so the
                            // comparison below matches and no second header is added.
                            code = objOngkir.optString("code");
                            listKostumOngkir.add(new list_kostum_ongkir(
                                    objOngkir.optString("nama_ekspedisi")
                            ));
                        }

                        if (!code.equals(objOngkir.optString("code"))) {
                            code = objOngkir.optString("code");
                            listKostumOngkir.add(new list_kostum_ongkir(
                                    objOngkir.optString("nama_ekspedisi")
                            ));
                        }
                        listKostumOngkir.add(new list_kostum_ongkir(
                                objOngkir.optString("code").replace("_", " ").toUpperCase(),
                                objOngkir.optString("nama_ekspedisi"),
                                objOngkir.optString("service"),
                                objOngkir.optString("description"),
                                objOngkir.optString("id_select_ongkir"),
                                objOngkir.optString("etd"),
                                objOngkir.optInt("value")
                        ));
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // An empty list gets no adapter, so the dialog opens with nothing to choose.
            if (!listKostumOngkir.isEmpty()) {
                adapter = new RecyclePilihOngkir(this);
                rv_pilih_ongkir.setLayoutManager(new LinearLayoutManager(getActivity()));
                rv_pilih_ongkir.setHasFixedSize(false);
                rv_pilih_ongkir.setAdapter(adapter);
            }

        } else {
            Toasty.warning(getActivity(), "Ongkos kirim tidak ditemukan", Toast.LENGTH_LONG).show();
            dismiss();
        }
        return rootView;
    }

    public ArrayList<list_kostum_ongkir> getListKostumOngkir() {
        return listKostumOngkir;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    /**
     * A header row, a row without an id, or a dialog that is not visible closes the dialog with no
     * request; otherwise a request is sent and the dialog waits for onTaskCompleted.
     */
    protected void onOngkirSelected(list_kostum_ongkir listKostumOngkirSelected) {
        if (getActivity() != null && isVisible()) {
            if (!listKostumOngkirSelected.isIs_judul() && listKostumOngkirSelected.getId_select_ongkir()!=null) {
                HashMap<String, String> param = new HashMap<>();
                param.put("url", getActivity().getString(R.string.endpoint)+"transaksi/kostum_transaksi/ganti_ongkir.php");

                param.put("id_select_ongkir",listKostumOngkirSelected.getId_select_ongkir());
                if (bundle.containsKey("id_barang") && TextUtils.isDigitsOnly(bundle.getString("id_barang", ""))) {
                    param.put("id_barang", bundle.getString("id_barang", ""));
                }
                // Unlike "id_barang", "id_origin" is always sent, and it is empty when the
                // arguments lack it.
                param.put("id_origin", bundle.getString("id_origin", ""));

                GueUtils.showSimpleProgressDialog(getActivity(), "Silahkan tunggu", "Mengganti ongkos kirim...", false);
                // Service id 1 routes the reply to case 1 of onTaskCompleted.
                new HttpRequesterNew(getActivity(), param, 1, DialogPilihOngkir.this);

            } else {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * "ok" reports true and closes the dialog; any other status shows a warning and reports false
     * while keeping the dialog open for another choice.
     */
    @Override
    public void onTaskCompleted(String json, int ID_Services) {
        switch (ID_Services) {
            case 1:
                if (getActivity() != null) {

                    try {
                        JSONObject obj = new JSONObject(json);
                        if (obj.optString("status").equals("ok")) {
                            onOngkirSelected.OnOngkirSelected(true);
                            dismiss();
                        } else {
                            Toasty.warning(getActivity(), "Ongkos kirim gagal dipilih", Toast.LENGTH_LONG).show();
                            onOngkirSelected.OnOngkirSelected(false);
                        }

                    } catch (Exception e){}
                }
                break;
        }
    }

    @Override
    public void onTimeOut() {

    }

    public OnOngkirSelected getOnOngkirSelected() {
        return onOngkirSelected;
    }

    public void setOnOngkirSelected(OnOngkirSelected onOngkirSelected) {
        this.onOngkirSelected = onOngkirSelected;
    }
}
