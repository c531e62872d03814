/*
 * Holds one cart of a payment: who sends it, the region and phone it ships to, the shipping cost
 * and courier, and the products in it. The product list starts empty, and callers fill it through
 * getProdukArrayList. That getter hands out the live list, so adding to it changes this cart.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI;

import java.util.ArrayList;

/**
 * One cart (one origin) of a payment: its shipping data and its products.
 */
public class list_keranjang {
    String id_origin, nomor_keranjang, nama_pengirim, provinsi, kota, kecamatan, kode_pos, no_hp;
    int ongkos_kirim;
    String ekspedisi, delivery_data;
    /**
     * Never null. It stays empty until a caller adds products.
     */
    ArrayList<list_produk> produkArrayList = new ArrayList<>();

    public list_keranjang(String id_origin, String nomor_keranjang, String nama_pengirim, String provinsi, String kota,
                          String kecamatan, String kode_pos, String no_hp, int ongkos_kirim, String ekspedisi, String delivery_data) {
        this.id_origin = id_origin;
        this.nomor_keranjang = nomor_keranjang;
        this.nama_pengirim = nama_pengirim;
        this.provinsi = provinsi;
        this.kota = kota;
        this.kecamatan = kecamatan;
        this.kode_pos = kode_pos;
        this.no_hp = no_hp;
        this.ongkos_kirim = ongkos_kirim;
        this.ekspedisi = ekspedisi;
        this.delivery_data = delivery_data;
    }

    public ArrayList<list_produk> getProdukArrayList() {
        return produkArrayList;
    }

    public int getOngkos_kirim() {
        return ongkos_kirim;
    }
}
