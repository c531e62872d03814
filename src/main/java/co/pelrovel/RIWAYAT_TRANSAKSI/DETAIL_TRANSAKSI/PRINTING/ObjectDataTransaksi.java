/*
 * Holds one printable product row of a receipt: name, quantity and price are fixed at
 * construction, while note, receipt number, variant, inquery text and print setting are set
 * afterwards. getNote and getResi return "-" in place of empty placeholders so the row always has
 * printable text.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import java.io.Serializable;

public class ObjectDataTransaksi implements Serializable {
    String nama_produk;
    String jumlah_produk;
    Integer harga_produk;
    String note;
    String resi;
    String varian;
    /**
     * JSON text of the inquery object, or null.
     */
    String list_inquery;

    public String getList_inquery() {
        return list_inquery;
    }

    public void setList_inquery(String list_inquery) {
        this.list_inquery = list_inquery;
    }

    public AutoDetectPrint getAutoDetectPrint() {
        return autoDetectPrint;
    }

    public void setAutoDetectPrint(AutoDetectPrint autoDetectPrint) {
        this.autoDetectPrint = autoDetectPrint;
    }

    AutoDetectPrint autoDetectPrint;

    public ObjectDataTransaksi(String nama_produk, String jumlah_produk, Integer harga_produk){
        this.nama_produk = nama_produk;
        this.jumlah_produk = jumlah_produk;
        this.harga_produk = harga_produk;
    }

    public String getNama_produk() {
        return nama_produk;
    }

    public String getJumlah_produk() {
        return jumlah_produk;
    }

    public Integer getHarga_produk() {
        return harga_produk;
    }

    /**
     * Returns "-" for null, the literal text "null", an empty string or a single space; two spaces
     * or any other text is returned unchanged.
     */
    public String getNote() {
        if(note != null){
            if(!note.equals("null")){
                if(!note.equals("")){
                    if(!note.equals(" ")){
                        return note;
                    }else{
                        return "-";
                    }
                }else{
                    return "-";
                }
            }else{
                return "-";
            }
        }else{
            return "-";
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Same placeholders as getNote except a single space, which is returned as is.
     */
    public String getResi() {
        if(resi != null){
            if(!resi.equals("null")){
                if(!resi.equals("")){
                    return resi;
                }else{
                    return "-";
                }
            }else{
                return "-";
            }
        }else{
            return "-";
        }
    }

    public void setResi(String resi) {
        this.resi = resi;
    }

    /**
     * No placeholder substitution here, so null stays null.
     */
    public String getVarian() {
        return varian;
    }

    public void setVarian(String varian) {
        this.varian = varian;
    }
}
