/*
 * Draws the shipping choices of DialogPilihOngkir as one list, in which header rows name a courier
 * and the rows under them are its services. getItemViewType picks the layout from the item's
 * header flag. When tapped, every row, headers included, hands its item to
 * dialogPilihOngkir.onOngkirSelected.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.pelrovel.GueUtils;
import co.pelrovel.R;

public class RecyclePilihOngkir extends RecyclerView.Adapter<RecyclePilihOngkir.ViewHolder> {
    private static final int TIPE_JUDUL = 0;
    private static final int TIPE_SERVICE = 1;
    DialogPilihOngkir dialogPilihOngkir;

    public RecyclePilihOngkir(DialogPilihOngkir dialogPilihOngkir) {
        this.dialogPilihOngkir = dialogPilihOngkir;
    }

    @Override
    public int getItemViewType(int position) {
        // The two view types keep header and service layouts from being recycled into each other.
        return dialogPilihOngkir.getListKostumOngkir().get(position).isIs_judul() ? TIPE_JUDUL : TIPE_SERVICE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TIPE_JUDUL ? R.layout.row_pilih_ongkir_judul : R.layout.row_pilih_ongkir, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final list_kostum_ongkir ongkir = dialogPilihOngkir.getListKostumOngkir().get(position);

        // Only the views of the row's own kind are touched, so the null views of the other kind
        // are never used.
        if (ongkir.isIs_judul()) {
            holder.judul_ongkir.setText(ongkir.getNama_ekspedisi());
        } else {
            // For example, code "jne" and service "REG" give "jne REG", etd "2-3" gives "Estimasi
            // 2-3 hari", and value 18000 gives "Rp18.000".
            holder.service_ongkir.setText(ongkir.getCode() + " " + ongkir.getService());
            holder.deskripsi_ongkir.setText(ongkir.getDescription());
            holder.etd_ongkir.setText("Estimasi " + ongkir.getEtd() + " hari");
            holder.harga_ongkir.setText(GueUtils.rupiah(ongkir.getValue()));
        }

        // The listener is set again on every bind, so a recycled row always reports its current
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPilihOngkir.onOngkirSelected(ongkir);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dialogPilihOngkir.getListKostumOngkir().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView judul_ongkir;
        TextView service_ongkir;
        TextView deskripsi_ongkir;
        TextView etd_ongkir;
        TextView harga_ongkir;

        ViewHolder(View itemView) {
            super(itemView);
            judul_ongkir = itemView.findViewById(R.id.judul_ongkir);
            service_ongkir = itemView.findViewById(R.id.service_ongkir);
            deskripsi_ongkir = itemView.findViewById(R.id.deskripsi_ongkir);
            etd_ongkir = itemView.findViewById(R.id.etd_ongkir);
            harga_ongkir = itemView.findViewById(R.id.harga_ongkir);
        }
    }
}
