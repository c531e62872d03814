/*
 * Holds one product row of a payment as parsed from the server, with its statuses, notes, receipt
 * number and image. The quantity stays a String as received. getJumlahAngka turns it into a count
 * that is never below 1, so callers can divide total_harga by it to get a unit price.
 * json_membership is not set by the constructor and stays null until setJson_membership is called.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI;

import org.json.JSONArray;

/**
 * One product row of a payment from get_detail_transaksi.php. total_harga is the line total
 * (unit price times jumlah_barang).
 */
public class list_produk {
    String id_transaksi, id_barang, id_origin, nomor_keranjang, jumlah_barang;
    int total_harga;
    String status_bayar, status_pengiriman, catatan, nomor_resi, catatan_tambahan, nama_barang, url_gambar_barang;
    JSONArray json_membership;

    public list_produk(String id_transaksi, String id_barang, String id_origin, String nomor_keranjang, String jumlah_barang,
                       int total_harga, String status_bayar, String status_pengiriman, String catatan, String nomor_resi,
                       String catatan_tambahan, String nama_barang, String url_gambar_barang) {
        this.id_transaksi = id_transaksi;
        this.id_barang = id_barang;
        this.id_origin = id_origin;
        this.nomor_keranjang = nomor_keranjang;
        this.jumlah_barang = jumlah_barang;
        this.total_harga = total_harga;
        this.status_bayar = status_bayar;
        this.status_pengiriman = status_pengiriman;
        this.catatan = catatan;
        this.nomor_resi = nomor_resi;
        this.catatan_tambahan = catatan_tambahan;
        this.nama_barang = nama_barang;
        this.url_gambar_barang = url_gambar_barang;
    }

    public String getJumlah_barang() {
        return jumlah_barang;
    }

    /**
     * jumlah_barang as a number, 1 when it is not one (so a unit price can always be derived).
     */
    public int getJumlahAngka() {
        try {
            // Parses after trimming, so " 3 " gives 3. A count of 0 or below gives 1, so a total
            // of 30000 with "0" still yields a unit price of 30000.
            int jumlah = Integer.parseInt(jumlah_barang.trim());
            return jumlah > 0 ? jumlah : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public int getTotal_harga() {
        return total_harga;
    }

    /**
     * Replaces the line total only. getJumlahAngka keeps using the stored jumlah_barang.
     */
    public void setTotal_harga(int total_harga) {
        this.total_harga = total_harga;
    }

    public String getCatatan() {
        return catatan;
    }

    public String getNomor_resi() {
        return nomor_resi;
    }

    public String getCatatan_tambahan() {
        return catatan_tambahan;
    }

    public String getNama_barang() {
        return nama_barang;
    }

    public JSONArray getJson_membership() {
        return json_membership;
    }

    public void setJson_membership(JSONArray json_membership) {
        this.json_membership = json_membership;
    }
}
