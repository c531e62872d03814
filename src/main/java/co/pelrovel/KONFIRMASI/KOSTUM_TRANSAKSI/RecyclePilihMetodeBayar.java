/*
 * Lists the payment methods held by DialogPilihMetodeBayar as cards, each with an icon, a title, a
 * note and, when the method has accounts, a nested list drawn by RecycleListRekening. The choice
 * lives in two places: the selected flag of each list_rekening and id_rekening_selected. Tapping a
 * card selects only that method and clears the account id, while freeclick derives the flags from
 * a set account id. Both end with notifyDataSetChanged, so every visible card is redrawn from the
 * flags.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pelrovel.R;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;

public class RecyclePilihMetodeBayar extends RecyclerView.Adapter<RecyclePilihMetodeBayar.ViewHolder> {
    /**
     * Supplies the rows and btn_pilih_checkout. The adapter reads its list live, so that list must
     * not change size without a notify.
     */
    public DialogPilihMetodeBayar dialogPilihMetodeBayar;
    /**
     * Id of the chosen account. It is null when a method was picked by its card or nothing is
     * chosen yet.
     */
    private String id_rekening_selected = null;

    public RecyclePilihMetodeBayar(DialogPilihMetodeBayar dialogPilihMetodeBayar) {
        this.dialogPilihMetodeBayar = dialogPilihMetodeBayar;
    }

    public Activity getActivity() {
        return dialogPilihMetodeBayar.getActivity();
    }

    public String getId_rekening_selected() {
        return id_rekening_selected;
    }

    public void setId_rekening_selected(String id_rekening_selected) {
        this.id_rekening_selected = id_rekening_selected;
    }

    // after an account tap: the method holding that account becomes the selected one
    public void freeclick() {
        for (list_rekening metode : dialogPilihMetodeBayar.getList_rekening()) {
            boolean punyaRekening = false;
            JSONArray rekening = metode.getList_rekening();
            // With no account id set, every method ends up deselected.
            if (rekening != null && id_rekening_selected != null) {
                for (int i = 0; i < rekening.length(); i++) {
                    // Every entry is checked with no early exit, so a method is marked if any of
                    // its accounts matches. If the same id appears under two methods, both are
                    // marked.
                    if (rekening.optJSONObject(i) != null && id_rekening_selected.equals(rekening.optJSONObject(i).optString("id_rekening"))) {
                        punyaRekening = true;
                    }
                }
            }
            metode.setSelected(punyaRekening);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_metode_bayar, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final list_rekening metode = dialogPilihMetodeBayar.getList_rekening().get(position);

        holder.judul_metode_bayar.setText(metode.getJudul_bayar());

        holder.keterangan_metode_bayar.setText(metode.getKeterangan_tambahan());

        // Only https icon URLs are loaded, and null, http or any other value falls to the branch
        // that clears the image.
        if (metode.getUrl_icon() != null && URLUtil.isHttpsUrl(metode.getUrl_icon())) {
            Picasso.with(getActivity()).load(metode.getUrl_icon())
                    .placeholder(R.drawable.progress_image)
                    .into(holder.img_metode_bayar);
        } else {
            // a recycled row must not keep, or still receive, another method's icon
            Picasso.with(getActivity()).cancelRequest(holder.img_metode_bayar);
            holder.img_metode_bayar.setImageDrawable(null);
        }

        // The colours follow the flag alone, so a new choice shows only when the row is bound
        // again after notifyDataSetChanged.
        if (metode.isSelected()) {
            holder.cardview_metode_bayar.setCardBackgroundColor(Color.parseColor("#EEFAE5"));
            holder.check_metode_bayar.setVisibility(View.VISIBLE);
        } else {
            holder.cardview_metode_bayar.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            holder.check_metode_bayar.setVisibility(View.INVISIBLE);
        }

        // Each bind creates a fresh layout manager and a RecycleListRekening over this method's
        // array. It passes this adapter so the accounts list can reach the shared selection.
        if (metode.getList_rekening() != null && metode.getList_rekening().length() > 0) {
            holder.rv_list_rekening.setVisibility(View.VISIBLE);
            holder.rv_list_rekening.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            // Nested scrolling is off so the inner list moves with the outer one instead of
            // scrolling on its own.
            holder.rv_list_rekening.setNestedScrollingEnabled(false);
            holder.rv_list_rekening.setAdapter(new RecycleListRekening(metode.getList_rekening(), this));
        } else {
            holder.rv_list_rekening.setVisibility(View.GONE);
        }

        holder.cardview_metode_bayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag first keeps a single method selected.
                for (list_rekening lain : dialogPilihMetodeBayar.getList_rekening()) {
                    lain.setSelected(false);
                }
                metode.setSelected(true);
                // A card tap chooses the method itself, so any account chosen before is forgotten.
                id_rekening_selected = null;
                // Picking a method shows the dialog's checkout button, and nothing in this adapter
                // hides it again.
                dialogPilihMetodeBayar.btn_pilih_checkout.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dialogPilihMetodeBayar.getList_rekening().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardview_metode_bayar;
        ImageView img_metode_bayar;
        TextView judul_metode_bayar;
        TextView keterangan_metode_bayar;
        ImageView check_metode_bayar;
        RecyclerView rv_list_rekening;

        ViewHolder(View itemView) {
            super(itemView);
            cardview_metode_bayar = itemView.findViewById(R.id.cardview_metode_bayar);
            img_metode_bayar = itemView.findViewById(R.id.img_metode_bayar);
            judul_metode_bayar = itemView.findViewById(R.id.judul_metode_bayar);
            keterangan_metode_bayar = itemView.findViewById(R.id.keterangan_metode_bayar);
            check_metode_bayar = itemView.findViewById(R.id.check_metode_bayar);
            rv_list_rekening = itemView.findViewById(R.id.rv_list_rekening);
        }
    }
}
