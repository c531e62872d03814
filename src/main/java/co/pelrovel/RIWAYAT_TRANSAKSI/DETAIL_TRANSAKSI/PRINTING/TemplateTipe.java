/*
 * Lists the element kinds a TemplateStruk is built with.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

public enum TemplateTipe {
    TEKS_BEBAS, JUDUL_DAN_TEKS, GAMBAR, QR_CODE, TRANSAKSI, GARIS_DATAR,BARIS_BARU
}
