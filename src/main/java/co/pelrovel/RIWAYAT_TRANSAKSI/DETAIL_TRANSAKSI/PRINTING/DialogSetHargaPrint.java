/*
 * Builds one price field per product of the given transaction, plus a shop name field and a logo
 * picker. On continue, it writes the edited prices back into that transaction's products, then
 * passes the transaction, the name and the logo path to the OnEditPrintFinish callback.
 * setTransaksiClass and setOnEditPrintFinish must be called before the view is created, because
 * onCreateView reads the transaction once. ImagePicker reports its choice through
 * OnImageUriSelected, and the two result overrides feed it the activity and permission results.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.pelrovel.ImagePicker;
import co.pelrovel.OnImageUriSelected;
import co.pelrovel.R;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.OnEditPrintFinish;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.TransaksiClass;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.list_keranjang;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.list_produk;

import id.costum.EditTextCurrency;

import java.util.ArrayList;

/**
 * For members: lets the user set each product's unit price as printed, the shop name and a logo
 * before the receipt is printed. The host activity must forward activity and permission results
 * to its visible fragments so that they reach the ImagePicker here.
 */
public class DialogSetHargaPrint extends DialogFragment {
    TransaksiClass transaksiClass;
    OnEditPrintFinish onEditPrintFinish;
    ImagePicker imagePicker;
    /**
     * Stays null until a pick succeeds, and returns to null if a pick yields nothing; null prints
     * no logo.
     */
    String url_gambar_local = null;
    /**
     * These lists run in parallel, with field i editing product i, and the continue button relies
     * on that pairing.
     */
    ArrayList<EditTextCurrency> listHarga = new ArrayList<>();
    ArrayList<list_produk> listProduk = new ArrayList<>();

    public void setTransaksiClass(TransaksiClass transaksiClass) {
        this.transaksiClass = transaksiClass;
    }

    public void setOnEditPrintFinish(OnEditPrintFinish onEditPrintFinish) {
        this.onEditPrintFinish = onEditPrintFinish;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_set_harga_print, container, false);
        LinearLayout layout_harga_produk = view.findViewById(R.id.layout_harga_produk);
        final EditText txt_nama_toko_struk = view.findViewById(R.id.txt_nama_toko_struk);
        final Button btn_pilih_logo_struk = view.findViewById(R.id.btn_pilih_logo_struk);
        Button btn_lanjut_cetak_struk = view.findViewById(R.id.btn_lanjut_cetak_struk);

        txt_nama_toko_struk.setText(getString(R.string.toko_name));
        // Cleared so that a recreated view does not leave the fields of an old view in the lists.
        listHarga.clear();
        listProduk.clear();
        // Without a transaction no price fields are shown, and continue passes null on.
        if (transaksiClass != null) {
            for (list_keranjang lk : transaksiClass.getList_keranjang()) {
                for (list_produk lp : lk.getProdukArrayList()) {
                    TextView nama = new TextView(getContext());
                    nama.setText(lp.getNama_barang() + " (" + lp.getJumlah_barang() + "x)");
                    EditTextCurrency harga = new EditTextCurrency(getContext(), null);
                    // Each field shows the unit price, the line total divided by the numeric
                    // count: 30000 with a count of 3 shows 10000, and integer division drops any
                    // remainder.
                    harga.setText(String.valueOf(lp.getTotal_harga() / lp.getJumlahAngka()));
                    layout_harga_produk.addView(nama);
                    layout_harga_produk.addView(harga);
                    listHarga.add(harga);
                    listProduk.add(lp);
                }
            }
        }

        imagePicker = new ImagePicker(getActivity());
        imagePicker.setOnImageUriSelected(new OnImageUriSelected() {
            @Override
            public void OnImageUriSelected(Uri uri, String path) {
                url_gambar_local = path;
                // A null path, meaning a failed pick, resets the button to ask for a logo again.
                btn_pilih_logo_struk.setText(path == null ? "Pilih Logo" : "Logo dipilih, ganti");
            }
        });
        btn_pilih_logo_struk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePicker.startPicker();
            }
        });
        btn_lanjut_cetak_struk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < listHarga.size(); i++) {
                    // an emptied field keeps the price it had
                    if (!listHarga.get(i).getText().toString().trim().isEmpty()) {
                        // The unit price is multiplied back by the count, so 12000 with a count of
                        // 3 stores 36000. This changes the very product object held inside
                        // transaksiClass.
                        listProduk.get(i).setTotal_harga(listHarga.get(i).getCleanIntValue() * listProduk.get(i).getJumlahAngka());
                    }
                }
                String nama_toko = txt_nama_toko_struk.getText().toString().trim();
                if (nama_toko.isEmpty()) {
                    // An empty name falls back to the same string resource the field started with.
                    nama_toko = getString(R.string.toko_name);
                }
                if (onEditPrintFinish != null) {
                    onEditPrintFinish.onEditPrintFinish(transaksiClass, nama_toko, url_gambar_local);
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker exists only after onCreateView, so results that arrive earlier are ignored.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (imagePicker != null) {
            imagePicker.handlePermission(requestCode, permissions, grantResults);
        }
    }
}
