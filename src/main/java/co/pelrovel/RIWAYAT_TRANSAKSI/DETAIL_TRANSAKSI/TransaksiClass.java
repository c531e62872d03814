/*
 * Holds a payment's number, date, carts, unique code and voucher discount, and computes every
 * money total on request by walking the carts and their products. Nothing is cached, so each call
 * reflects the current prices. getTotalBayar combines the other getters, and
 * getTotalMembershipString formats the membership part for printing.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI;

import co.pelrovel.GueUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One payment with its carts, as HtmlPrinting builds it. Every total is derived from the products
 * and carts, so a price changed in DialogSetHargaPrint changes the totals too.
 */
public class TransaksiClass {
    String nomor_pembayaran;
    String tanggal_transaksi;
    /**
     * The unique code amount; it is set through setOtomatis and read back by getTotalKodeUnik.
     */
    int otomatis = 0;
    int potongan = 0;
    ArrayList<list_keranjang> list_keranjang = new ArrayList<>();

    public TransaksiClass(String nomor_pembayaran, String tanggal_transaksi) {
        this.nomor_pembayaran = nomor_pembayaran;
        this.tanggal_transaksi = tanggal_transaksi;
    }

    public ArrayList<list_keranjang> getList_keranjang() {
        return list_keranjang;
    }

    public String getNomor_pembayaran() {
        return nomor_pembayaran;
    }

    public String getTanggal_transaksi() {
        return tanggal_transaksi;
    }

    public void setOtomatis(int otomatis) {
        this.otomatis = otomatis;
    }

    public void setPotongan(int potongan) {
        this.potongan = potongan;
    }

    /**
     * The voucher discount.
     */
    public int getPotongan() {
        return potongan;
    }

    /**
     * Sums each product's total_harga, which DialogSetHargaPrint may have rewritten.
     */
    public int getTotalProduk() {
        int total = 0;
        for (list_keranjang lk : list_keranjang) {
            for (list_produk lp : lk.getProdukArrayList()) {
                total += lp.getTotal_harga();
            }
        }
        return total;
    }

    public int getTotalOngkir() {
        int total = 0;
        for (list_keranjang lk : list_keranjang) {
            total += lk.getOngkos_kirim();
        }
        return total;
    }

    /**
     * The unique transfer code added to the payment.
     */
    public int getTotalKodeUnik() {
        return otomatis;
    }

    /**
     * Sum of the "admin" fee that digital products carry in their catatan_tambahan JSON.
     */
    public int getAdmin() {
        int total = 0;
        for (list_keranjang lk : list_keranjang) {
            for (list_produk lp : lk.getProdukArrayList()) {
                try {
                    // A catatan_tambahan that is not a JSON object throws and adds nothing; an
                    // object without admin adds 0.
                    total += new JSONObject(lp.getCatatan_tambahan()).optInt("admin", 0);
                } catch (Exception e) {
                    // plain text or empty: no admin fee
                }
            }
        }
        return total;
    }

    /**
     * The membership discount: each product's persen_potongan of its line total.
     */
    private int getTotalMembership() {
        int total = 0;
        for (list_keranjang lk : list_keranjang) {
            for (list_produk lp : lk.getProdukArrayList()) {
                JSONArray ja = lp.getJson_membership();
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.optJSONObject(i);
                        if (jo != null) {
                            // Each membership entry takes its percent of the full line total,
                            // floored by integer division: 150000 at 5% gives 7500, and two
                            // entries of 5% would take 15000.
                            total += lp.getTotal_harga() * jo.optInt("persen_potongan", 0) / 100;
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * e.g. "Potongan Reseller (5%) -Rp7.500", or "" when no product has membership data.
     */
    public String getTotalMembershipString() {
        for (list_keranjang lk : list_keranjang) {
            for (list_produk lp : lk.getProdukArrayList()) {
                JSONArray ja = lp.getJson_membership();
                // The name and percent come from the first entry of the first product that has
                // one, while the amount is the membership total over all products.
                if (ja != null && ja.length() > 0 && ja.optJSONObject(0) != null) {
                    JSONObject jo = ja.optJSONObject(0);
                    return "Potongan " + jo.optString("nama_membership") + " (" + jo.optInt("persen_potongan", 0) + "%) "
                            + GueUtils.getAngkaHargaMinus(String.valueOf(getTotalMembership()));
                }
            }
        }
        return "";
    }

    public int getTotalBayar() {
        // For example, 150000 products + 20000 shipping + 123 unique code + 2500 admin - 10000
        // voucher - 7500 membership = 155123.
        return getTotalProduk() + getTotalOngkir() + getTotalKodeUnik() + getAdmin() - getPotongan() - getTotalMembership();
    }

    public String stringToRp(int angka) {
        return GueUtils.rupiah(angka);
    }
}
