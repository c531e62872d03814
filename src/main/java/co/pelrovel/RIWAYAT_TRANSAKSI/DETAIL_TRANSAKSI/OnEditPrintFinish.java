/*
 * Single-method callback that delivers the edited transaction, shop name and logo path once
 * editing ends.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI;

/**
 * Called by DialogSetHargaPrint with the edited transaction, the shop name and the local path of
 * the picked logo (null when none was picked).
 */
public interface OnEditPrintFinish {
    void onEditPrintFinish(TransaksiClass tc, String nama_toko, String url_gambar_local);
}
