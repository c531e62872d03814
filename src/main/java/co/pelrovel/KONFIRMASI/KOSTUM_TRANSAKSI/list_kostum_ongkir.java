/*
 * One row of the shipping list. It is either a courier header built from its name alone or a
 * service with code, description, estimate, price and a selection id. A header leaves every other
 * field null and value at 0.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

public class list_kostum_ongkir {
    boolean is_judul;
    String code;
    String nama_ekspedisi;
    String service;
    String description;
    String id_select_ongkir;
    String etd;
    /**
     * The price, shown through GueUtils.rupiah, which widens it to long.
     */
    int value;

    // header row of a courier
    public list_kostum_ongkir(String nama_ekspedisi) {
        this.is_judul = true;
        this.nama_ekspedisi = nama_ekspedisi;
    }

    // service row
    public list_kostum_ongkir(String code, String nama_ekspedisi, String service, String description, String id_select_ongkir, String etd, int value) {
        this.is_judul = false;
        this.code = code;
        this.nama_ekspedisi = nama_ekspedisi;
        this.service = service;
        this.description = description;
        this.id_select_ongkir = id_select_ongkir;
        this.etd = etd;
        this.value = value;
    }

    public boolean isIs_judul() {
        return is_judul;
    }

    public String getCode() {
        return code;
    }

    public String getNama_ekspedisi() {
        return nama_ekspedisi;
    }

    public String getService() {
        return service;
    }

    public String getDescription() {
        return description;
    }

    public String getId_select_ongkir() {
        return id_select_ongkir;
    }

    public String getEtd() {
        return etd;
    }

    public int getValue() {
        return value;
    }
}
