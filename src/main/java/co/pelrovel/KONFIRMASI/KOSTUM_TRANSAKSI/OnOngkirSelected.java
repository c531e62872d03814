/*
 * Single-method callback that passes one boolean, cekKonfirmasi, to its implementer.
 */
package co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI;

public interface OnOngkirSelected {
    void OnOngkirSelected(boolean cekKonfirmasi);
}
