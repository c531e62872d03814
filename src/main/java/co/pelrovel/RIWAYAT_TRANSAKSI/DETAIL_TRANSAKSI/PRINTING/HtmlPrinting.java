/*
 * Loads one transaction's detail from the server by payment number, rebuilds it as a
 * TransaksiClass whose products are grouped into carts, and opens a receipt printing dialog for
 * it. start() sends the request with code 1, and the HTTP helper calls back onTaskCompleted with
 * the response text. With membership set and a KostumDetailTransaksi host, a price editing dialog
 * runs first, and its callback prints the edited transaction with the chosen shop name and local
 * image. Without membership it prints at once with the shop name from resources. getDataPrinting
 * flattens the transaction into the DataPrinting the print dialog consumes.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import android.app.Activity;
import android.app.ProgressDialog;

import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.R;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.OnEditPrintFinish;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.TransaksiClass;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.list_keranjang;
import co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.list_produk;
import co.pelrovel.RIWAYAT_TRANSAKSI.KOSTUM_TRANSAKSI.KostumDetailTransaksi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ProgressDialog so it can dismiss itself once the response is handled, and is also the
 * listener that receives that response.
 */
public class HtmlPrinting  extends ProgressDialog implements AsyncTaskCompleteListener {

    Activity activity;
    /**
     * Chooses whether printing goes through the price editing dialog first.
     */
    boolean membership;
    String nomor_pembayaran;
    public HtmlPrinting(Activity activity, String nomor_pembayaran,boolean membership) {
        super(activity);
        this.activity = activity;
        this.nomor_pembayaran = nomor_pembayaran;
        this.membership = membership;
    }
    /**
     * Posts nomor_pembayaran to the get_detail_transaksi endpoint under the base URL from
     * resources; request code 1 is the only code onTaskCompleted accepts, so the two must change
     * together.
     */
    public void start(){
        HashMap<String,String> hm = new HashMap<>();
        hm.put("url",activity.getString(R.string.endpoint)+"riwayat_transaksi/get_detail_transaksi.php");
        hm.put("nomor_pembayaran",nomor_pembayaran);
        new HttpRequesterNew(activity,hm,1,this,true);
    }
    @Override
    public void onTaskCompleted(String hasil, int requestCode) {
        if(requestCode==1){
            try {
                // Bad JSON, or a missing key read with getJSONArray or getJSONObject, throws and
                // lands in the catch below, which shows the error toast.
                JSONObject jo = new JSONObject(hasil);
                if(jo.optString("status_trans").equals("ok")){
                    // An ok status with an absent or empty data_transaksi is treated the same as a
                    // transaction that was not found.
                    if(jo.has("data_transaksi") && jo.getJSONArray("data_transaksi").length()>0){
                        JSONArray jaTransaksi = jo.getJSONArray("data_transaksi");
                        JSONArray jaMembership = null;
                        // Membership rows are read only on an ok membership status; otherwise
                        // jaMembership stays null and no product gets membership data.
                        if(jo.optString("status_membership").equals("ok")){
                            jaMembership = jo.getJSONArray("data_membership");
                        }
                        // The date comes from the first row only, with "Belum ada data" when that
                        // row has no tanggal.
                        TransaksiClass transaksiClass = new TransaksiClass(
                                nomor_pembayaran
                                ,jaTransaksi.getJSONObject(0).optString("tanggal","Belum ada data")
                        );
                        // products are grouped into carts by consecutive id_origin
                        int id_origin = 0;
                        // Each row is one product. Carts group only consecutive rows with equal
                        // id_origin: ids 5,5,7,5 give three carts, [5,5], [7] and [5].
                        for(int index=0,count=jaTransaksi.length();index<count;index++){
                            JSONObject joTransaksi = jaTransaksi.getJSONObject(index);
                            // otomatis and potongan are set from every row, so the last row's
                            // values are the ones kept.
                            transaksiClass.setOtomatis(joTransaksi.optInt("otomatis",0));
                            transaksiClass.setPotongan(joTransaksi.optInt("potongan",0));
                            list_produk listProduk = new list_produk(
                                    joTransaksi.optString("id_transaksi")
                                    ,joTransaksi.optString("id_barang")
                                    ,joTransaksi.optString("id_origin")
                                    ,joTransaksi.optString("nomor_keranjang")
                                    ,joTransaksi.optString("jumlah_barang")
                                    ,joTransaksi.optInt("total_harga")
                                    ,joTransaksi.optString("status_bayar")
                                    ,joTransaksi.optString("status_pengiriman")
                                    ,joTransaksi.optString("catatan")
                                    ,joTransaksi.optString("nomor_resi")
                                    ,joTransaksi.optString("catatan_tambahan")
                                    ,joTransaksi.optString("nama_barang")
                                    ,joTransaksi.optString("url_gambar_barang")
                            );
                            // The same membership array is attached to every product, and only
                            // when it has at least one entry.
                            if(jaMembership != null){
                                if(jaMembership.length()>0){
                                    listProduk.setJson_membership(jaMembership);
                                }
                            }
                            // Zero means no cart is open yet, so the first row always opens one.
                            // optInt gives 0 for a missing or non-numeric id_origin, so such a row
                            // leaves the marker at 0, and the next row opens another cart as well.
                            if(id_origin==0){
                                id_origin = joTransaksi.optInt("id_origin");
                                list_keranjang newKeranjang = new list_keranjang(
                                        joTransaksi.optString("id_origin")
                                        ,joTransaksi.optString("nomor_keranjang")
                                        ,joTransaksi.optString("nama_pengirim")
                                        ,joTransaksi.optString("provinsi")
                                        ,joTransaksi.optString("kota")
                                        ,joTransaksi.optString("kecamatan")
                                        ,joTransaksi.optString("kode_pos")
                                        ,joTransaksi.optString("no_hp")
                                        ,joTransaksi.optInt("ongkos_kirim")
                                        ,joTransaksi.optString("ekspedisi")
                                        ,joTransaksi.optString("delivery_data")
                                );
                                newKeranjang.getProdukArrayList().add(listProduk);
                                transaksiClass.getList_keranjang().add(newKeranjang);
                            }else{
                                if(id_origin==joTransaksi.optInt("id_origin")){
                                    // Appends to the last cart, which is the one an earlier row
                                    // opened for this id_origin.
                                    transaksiClass.getList_keranjang()
                                            .get(transaksiClass.getList_keranjang().size()-1)
                                            .getProdukArrayList().add(listProduk);
                                }else if(id_origin!=joTransaksi.optInt("id_origin")){
                                    // A different origin updates the marker and opens a new cart,
                                    // even if that origin already has an earlier cart.
                                    id_origin = joTransaksi.optInt("id_origin");
                                    list_keranjang newKeranjang = new list_keranjang(
                                            joTransaksi.optString("id_origin")
                                            ,joTransaksi.optString("nomor_keranjang")
                                            ,joTransaksi.optString("nama_pengirim")
                                            ,joTransaksi.optString("provinsi")
                                            ,joTransaksi.optString("kota")
                                            ,joTransaksi.optString("kecamatan")
                                            ,joTransaksi.optString("kode_pos")
                                            ,joTransaksi.optString("no_hp")
                                            ,joTransaksi.optInt("ongkos_kirim")
                                            ,joTransaksi.optString("ekspedisi")
                                            ,joTransaksi.optString("delivery_data")
                                    );
                                    newKeranjang.getProdukArrayList().add(listProduk);
                                    transaksiClass.getList_keranjang().add(newKeranjang);
                                }
                            }
                        }
                        // The progress dialog is closed before the next dialog is shown, on both
                        // printing paths.
                        dismiss();
                        if(membership){
                            // The price editing dialog needs the host's support fragment manager,
                            // so this path needs a KostumDetailTransaksi host.
                            if(activity instanceof KostumDetailTransaksi){
                                DialogSetHargaPrint dialogSetHargaPrint = new DialogSetHargaPrint();
                                dialogSetHargaPrint.setTransaksiClass(transaksiClass);
                                dialogSetHargaPrint.show(((KostumDetailTransaksi)activity).getSupportFragmentManager(),"edit_harga_struk");
                                // The listener is attached after show(); printing starts only when
                                // the edit dialog reports back.
                                dialogSetHargaPrint.setOnEditPrintFinish(new OnEditPrintFinish() {
                                    @Override
                                    public void onEditPrintFinish(TransaksiClass tc, String nama_toko,String url_gambar_local) {
                                        // Prints tc as the edit dialog returns it, not the
                                        // transaksiClass built above, with the shop name and local
                                        // image chosen there.
                                        DialogPrintStruk printStruk = new DialogPrintStruk(activity);
                                        printStruk.show();
                                        printStruk.setDataPrinting(activity,getDataPrinting(tc,nama_toko,url_gambar_local));
                                        printStruk.startPrinting();
                                    }
                                });
                            }
                        }else{
                            // Without membership, the transaction as built is printed with the
                            // shop name from resources and no local image.
                            DialogPrintStruk printStruk = new DialogPrintStruk(activity);
                            // The dialog is shown first, then given its data, and only then told
                            // to start printing.
                            printStruk.show();
                            printStruk.setDataPrinting(activity,getDataPrinting(transaksiClass,activity.getString(R.string.toko_name),null));
                            printStruk.startPrinting();
                        }
                    }else{
                        dismiss();
                        Toasty.error(activity,"Transaksi tidak ditemukan",Toasty.LENGTH_LONG).show();
                    }

                }else{
                    dismiss();
                    Toasty.error(activity,"Transaksi tidak ditemukan",Toasty.LENGTH_LONG).show();
                }

            }catch (Exception e){
                // Catches JSON errors and anything thrown while building the transaction or
                // opening dialogs; here the toast comes before the dismissal.
                e.printStackTrace();
                Toasty.error(activity,"Transaksi tidak ditemukan..",Toasty.LENGTH_LONG).show();
                dismiss();
            }
        }else{
            // Responses for any other request code are reported as not found.
            Toasty.error(activity,"Transaksi tidak ditemukan.",Toasty.LENGTH_LONG).show();
            dismiss();
        }
    }

    /**
     * A timeout does nothing here, so this dialog is not dismissed on that path.
     */
    @Override
    public void onTimeOut() {

    }
    /**
     * Turns the transaction into printable fields. Money totals become rupiah strings through
     * stringToRp, the discount becomes a negative amount through GueUtils, and every product in
     * every cart becomes one ObjectDataTransaksi row.
     */
    private DataPrinting getDataPrinting(TransaksiClass tc, String nama_toko,String url_local_gambar){
        DataPrinting dt = new DataPrinting(tc.getNomor_pembayaran());
        // Strips the date prefix and joins the parts: "Tanggal X jam Y WIB" becomes "X,YWIB".
        dt.setTanggal_transaksi(tc.getTanggal_transaksi().replace("Tanggal ","")
                .replace(" jam ",",")
                .replace(" WIB","WIB")
        );
        dt.setKode_unik(tc.stringToRp(tc.getTotalKodeUnik()));
        dt.setAdmin(tc.stringToRp(tc.getAdmin()));
        dt.setText_membership(tc.getTotalMembershipString());
        dt.setTotal_bayar(tc.stringToRp(tc.getTotalBayar()));
        dt.setTotal_produk(tc.stringToRp(tc.getTotalProduk()));
        dt.setTotal_ongkir(tc.stringToRp(tc.getTotalOngkir()));
        dt.setVoucher(GueUtils.getAngkaHargaMinus(String.valueOf(tc.getPotongan())));
        ArrayList<ObjectDataTransaksi> objectDataTransaksis = new ArrayList<>();
        // Rows keep cart order, then product order within each cart.
        for(list_keranjang lk : tc.getList_keranjang()){
            for(list_produk lp : lk.getProdukArrayList()){
                ObjectDataTransaksi odt = new ObjectDataTransaksi(lp.getNama_barang(),lp.getJumlah_barang(),lp.getTotal_harga());
                odt.setResi(lp.getNomor_resi());
                odt.setNote(lp.getCatatan());
                // catatan_tambahan feeds both the variant text and the separate inquery JSON.
                odt.setVarian(GueUtils.dataTambahan(lp.getCatatan_tambahan()));
                odt.setList_inquery(getCatatanInquery(lp.getCatatan_tambahan()));
                objectDataTransaksis.add(odt);
            }
        }
        dt.setObjectDataTransaksis(objectDataTransaksis);
        dt.setNama_toko(nama_toko);
        dt.setUrl_gambar_local(url_local_gambar);
        return dt;
    }
    /**
     * Returns the inquery object re-serialised as text. The result is null when the input is not a
     * JSON object, lacks that key, or holds an inquery value that is not an object, because each
     * of these either throws into the catch or misses the key.
     */
    private String getCatatanInquery(String catatan_tambahan) {
        try {
            JSONObject jo = new JSONObject(catatan_tambahan);
            if(jo.has("inquery")){
                return jo.getJSONObject("inquery").toString();
            }else{
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
