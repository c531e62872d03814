/*
 * One payment method in the picker: its type, title, icon and note, plus an optional JSON array of
 * accounts. The array stays null until setList_rekening, and each entry is read as an object with
 * an "id_rekening" string. selected starts false and is switched by RecyclePilihMetodeBayar.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

import org.json.JSONArray;

public class list_rekening {
    String tipe_bayar;
    String judul_bayar;
    String url_icon;
    String keterangan_tambahan;
    String url_icon_override_transaksi;
    JSONArray list_rekening;
    boolean selected = false;

    public list_rekening(String tipe_bayar, String judul_bayar, String url_icon, String keterangan_tambahan, String url_icon_override_transaksi) {
        this.tipe_bayar = tipe_bayar;
        this.judul_bayar = judul_bayar;
        this.url_icon = url_icon;
        this.keterangan_tambahan = keterangan_tambahan;
        this.url_icon_override_transaksi = url_icon_override_transaksi;
    }

    public void setList_rekening(JSONArray list_rekening) {
        this.list_rekening = list_rekening;
    }

    public JSONArray getList_rekening() {
        return list_rekening;
    }

    public String getMetode_bayar() {
        // Returns tipe_bayar under another name.
        return tipe_bayar;
    }

    public String getJudul_bayar() {
        return judul_bayar;
    }

    public String getUrl_icon() {
        return url_icon;
    }

    public String getKeterangan_tambahan() {
        return keterangan_tambahan;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
