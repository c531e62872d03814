/*
 * Builds a receipt as one byte stream and sends it over Bluetooth. setDataPrinting must come
 * first; startPrinting then fills the spinner with the built-in template and asks the server for
 * more, and the server's answer arrives through onTaskCompleted. Pressing print turns the chosen
 * template and the typed note into ESC/POS bytes through getDataStruk and its helpers, all writing
 * into one ByteArrayOutputStream. cetak then connects and writes the bytes on a background thread
 * and reports back on the UI thread.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;

import co.pelrovel.AsyncTaskCompleteListener;
import co.pelrovel.GueUtils;
import co.pelrovel.HttpRequesterNew;
import co.pelrovel.R;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints a receipt as ESC/POS to the first paired Bluetooth printer (serial-port profile), laid
 * out by the template the user picks: the built-in default or one of the shop's from the server.
 */
public class DialogPrintStruk extends Dialog implements AsyncTaskCompleteListener {
    static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Lines hold 32 characters at normal size and half that for big text; 384 dots is the widest
     * logo bitmap, which is 48 raster bytes per row.
     */
    static final int LEBAR_KERTAS = 32, LEBAR_GAMBAR = 384;

    Activity activity;
    DataPrinting dataPrinting;
    Spinner spinner_template_struk;
    EditText txt_catatan_struk;
    Button btn_cetak_struk;
    /**
     * Backs the spinner. After startPrinting, index 0 is always the built-in default, and server
     * templates follow it.
     */
    ArrayList<StrukTemplateFinal> listTemplate = new ArrayList<>();
    ArrayAdapter<StrukTemplateFinal> adapterTemplate;

    public DialogPrintStruk(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_print_struk);
        spinner_template_struk = findViewById(R.id.spinner_template_struk);
        txt_catatan_struk = findViewById(R.id.txt_catatan_struk);
        btn_cetak_struk = findViewById(R.id.btn_cetak_struk);
        adapterTemplate = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, listTemplate);
        spinner_template_struk.setAdapter(adapterTemplate);
        spinner_template_struk.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The note field is shown only when the selected template's tidakPunyaCatatan() is
                // false.
                txt_catatan_struk.setVisibility(listTemplate.get(position).tidakPunyaCatatan() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btn_cetak_struk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrukTemplateFinal template = (StrukTemplateFinal) spinner_template_struk.getSelectedItem();
                // Nothing happens until a template is selected and setDataPrinting has supplied
                // data; the note is trimmed, so a note of only blanks counts as no note.
                if (template != null && dataPrinting != null) {
                    cetak(getDataStruk(template, txt_catatan_struk.getText().toString().trim()));
                }
            }
        });
    }

    /**
     * Must be called before startPrinting, which reads dataPrinting at once to fill the default
     * template.
     */
    public void setDataPrinting(Activity activity, DataPrinting dataPrinting) {
        this.activity = activity;
        this.dataPrinting = dataPrinting;
    }

    /**
     * Offers the default template at once and adds the shop's templates when the server answers.
     */
    public void startPrinting() {
        // Clearing first keeps a repeated call from stacking a second default on top of old server
        // templates.
        listTemplate.clear();
        ArrayList<TemplateStruk> elemen = new ArrayList<>();
        elemen.add(new TemplateStruk(TemplateTipe.GAMBAR));
        elemen.add(elemen(TemplateTipe.TEKS_BEBAS, "", dataPrinting.getNama_toko(), "center", "big"));
        elemen.add(elemen(TemplateTipe.JUDUL_DAN_TEKS, "No.", dataPrinting.getNomor_pembayaran(), "left", "normal"));
        elemen.add(elemen(TemplateTipe.JUDUL_DAN_TEKS, "Tanggal", dataPrinting.getTanggal_transaksi(), "left", "normal"));
        elemen.add(new TemplateStruk(TemplateTipe.GARIS_DATAR));
        elemen.add(new TemplateStruk(TemplateTipe.TRANSAKSI));
        elemen.add(new TemplateStruk(TemplateTipe.GARIS_DATAR));
        elemen.add(elemen(TemplateTipe.TEKS_BEBAS, "", "Terima kasih", "center", "normal"));
        listTemplate.add(new StrukTemplateFinal("Default", elemen, "default"));
        // The default is shown before the request, so the user can print even if the server never
        // answers; onTimeOut does nothing.
        adapterTemplate.notifyDataSetChanged();
        HashMap<String, String> hm = new HashMap<>();
        hm.put("url", activity.getString(R.string.endpoint) + "printing/get_template_struk.php");
        // Uses request code 1; the reply reaches this dialog's onTaskCompleted.
        new HttpRequesterNew(activity, hm, 1, this);
    }

    private TemplateStruk elemen(TemplateTipe tipe, String judul, String text, String alignments, String font_size) {
        TemplateStruk ts = new TemplateStruk(tipe);
        ts.setJudul(judul);
        ts.setText(text);
        ts.setAlignments(alignments);
        ts.setFont_size(font_size);
        // Only big text is bold here, so the default shop name prints bold; server elements
        // overwrite this with their own bold flag.
        ts.setBold(font_size.equals("big"));
        return ts;
    }

    @Override
    public void onTaskCompleted(String result, int requestCode) {
        try {
            // Expects an object whose data array holds templates with nama_template, id_template
            // and an elemen array. An element missing alignment, size or option falls back to
            // left, normal and 3.
            JSONArray data = new JSONObject(result).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject joTemplate = data.getJSONObject(i);
                JSONArray jaElemen = joTemplate.getJSONArray("elemen");
                ArrayList<TemplateStruk> elemen = new ArrayList<>();
                for (int e = 0; e < jaElemen.length(); e++) {
                    JSONObject jo = jaElemen.getJSONObject(e);
                    // An unknown tipe makes valueOf throw, which ends the loop; the error is only
                    // logged.
                    TemplateStruk ts = elemen(TemplateTipe.valueOf(jo.optString("tipe")), jo.optString("judul"),
                            jo.optString("text"), jo.optString("alignments", "left"), jo.optString("font_size", "normal"));
                    ts.setBold(jo.optBoolean("bold"));
                    ts.setUnderline(jo.optBoolean("underline"));
                    ts.setPilihan_opsi(jo.optInt("pilihan_opsi", 3));
                    elemen.add(ts);
                }
                listTemplate.add(new StrukTemplateFinal(joTemplate.optString("nama_template"), elemen, joTemplate.optString("id_template")));
            }
            adapterTemplate.notifyDataSetChanged();
        } catch (Exception e) {
            GueUtils.logTryError(activity, e, "template struk");
        }
    }

    @Override
    public void onTimeOut() {
    }

    /**
     * ESC/POS of the receipt: per element ESC a (alignment), GS ! (size), ESC E (bold), ESC - (underline).
     */
    private byte[] getDataStruk(StrukTemplateFinal template, String catatan) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer so that settings from an earlier job do not carry over.
        tulis(out, 0x1B, 0x40);
        for (TemplateStruk ts : template.getTemplateStruks()) {
            boolean besar = "big".equals(ts.getFont_size());
            // Each element gets a fresh layout. Big text is printed at doubled size below, so only
            // 16 columns fit.
            AutoDetectPrint layout = new AutoDetectPrint(besar ? LEBAR_KERTAS / 2 : LEBAR_KERTAS);
            // Every element sets all four styles, so nothing carries over from the element before.
            // Any alignment other than center or right means left.
            tulis(out, 0x1B, 0x61, "center".equals(ts.getAlignments()) ? 1 : "right".equals(ts.getAlignments()) ? 2 : 0,
                    0x1D, 0x21, besar ? 0x11 : 0, 0x1B, 0x45, ts.getBold() ? 1 : 0, 0x1B, 0x2D, ts.getUnderline() ? 1 : 0);
            // Option 2 prints the typed note instead of the element's text. When that note is
            // empty, text elements are skipped entirely rather than printing a bare title.
            boolean catatanKosong = ts.getPilihan_opsi() == 2 && catatan.isEmpty();
            String teks = ts.getPilihan_opsi() == 2 ? catatan : ts.getText();
            switch (ts.getTipe_struk()) {
                case TEKS_BEBAS:
                    if (!catatanKosong) baris(out, layout, teks);
                    break;
                case JUDUL_DAN_TEKS:
                    if (!catatanKosong) baris(out, layout, ts.getJudul() + ": " + teks);
                    break;
                case GAMBAR:
                    gambar(out, dataPrinting.getUrl_gambar_local());
                    break;
                case QR_CODE:
                    // An empty text, including an empty note under option 2, falls back to the
                    // payment number.
                    qrCode(out, teks.isEmpty() ? dataPrinting.getNomor_pembayaran() : teks);
                    break;
                case TRANSAKSI:
                    transaksi(out, layout);
                    break;
                case GARIS_DATAR:
                    // The rule takes the element's width, so a big rule is 16 dashes printed at
                    // double size.
                    baris(out, layout, layout.garis());
                    break;
                case BARIS_BARU:
                    tulis(out, 0x0A);
                    break;
            }
        }
        // Resets the styles again, then feeds three blank lines after the last element.
        tulis(out, 0x1B, 0x40, 0x0A, 0x0A, 0x0A);
        return out.toByteArray();
    }

    private void transaksi(ByteArrayOutputStream out, AutoDetectPrint layout) {
        for (ObjectDataTransaksi odt : dataPrinting.getObjectDataTransaksis()) {
            baris(out, layout, odt.getNama_produk());
            int jumlah = 1;
            try {
                // The price is treated as the line total and divided by the count to show a unit
                // price: a count of 3 and Rp45.000 print 3 x Rp15.000. A non-numeric count, or one
                // below 1, leaves the divisor at 1. Integer division drops remainders, so 10000
                // over 3 shows 3333.
                jumlah = Math.max(1, Integer.parseInt(odt.getJumlah_produk().trim()));
            } catch (Exception e) {
                // no number: the line total is its price
            }
            baris(out, layout, layout.kiriKanan(" " + odt.getJumlah_produk() + " x " + GueUtils.rupiah(odt.getHarga_produk() / jumlah),
                    GueUtils.rupiah(odt.getHarga_produk())));
            if (odt.getVarian() != null) baris(out, layout, odt.getVarian());
            if (odt.getList_inquery() != null) {
                try {
                    // list_inquery prints one "key: value" line per entry of its JSON object, in
                    // the order keys() returns them.
                    JSONObject inquery = new JSONObject(odt.getList_inquery());
                    for (Iterator<String> keys = inquery.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        baris(out, layout, key + ": " + inquery.optString(key));
                    }
                } catch (Exception e) {
                    // not printed when it is no JSON object
                }
            }
            // A note of exactly "-" means there is none.
            if (!odt.getNote().equals("-")) baris(out, layout, "Catatan: " + odt.getNote());
        }
        baris(out, layout, layout.garis());
        baris(out, layout, layout.kiriKanan("Total Produk", dataPrinting.getTotal_produk()));
        baris(out, layout, layout.kiriKanan("Ongkos Kirim", dataPrinting.getTotal_ongkir()));
        String[][] tambahan = {{"Kode Unik", dataPrinting.getKode_unik()}, {"Biaya Admin", dataPrinting.getAdmin()},
                {"Voucher", dataPrinting.getVoucher()}};
        for (String[] t : tambahan) {
            // Comparing against the formatted zero hides the kode unik, admin and voucher rows
            // that carry no amount.
            if (!GueUtils.rupiah(0).equals(t[1])) baris(out, layout, layout.kiriKanan(t[0], t[1]));
        }
        if (!dataPrinting.getText_membership().isEmpty()) baris(out, layout, dataPrinting.getText_membership());
        // Bold is switched on just for the grand total, then off again.
        tulis(out, 0x1B, 0x45, 1);
        baris(out, layout, layout.kiriKanan("Total Bayar", dataPrinting.getTotal_bayar()));
        tulis(out, 0x1B, 0x45, 0);
    }

    /**
     * The logo as a GS v 0 raster, scaled to the paper's 384 dots at most; nothing without one.
     */
    private void gambar(ByteArrayOutputStream out, String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) return;
        if (bitmap.getWidth() > LEBAR_GAMBAR) {
            // Wider images are scaled down with their aspect ratio kept, so 800x600 becomes
            // 384x288; Math.max keeps a very flat image at least 1 row high.
            bitmap = Bitmap.createScaledBitmap(bitmap, LEBAR_GAMBAR, Math.max(1, bitmap.getHeight() * LEBAR_GAMBAR / bitmap.getWidth()), true);
        }
        // Each raster row is padded to whole bytes: 100 dots need (100+7)/8 = 13 bytes, and the
        // last 4 unused bits stay 0, which is white.
        int lebar = bitmap.getWidth(), tinggi = bitmap.getHeight(), lebarByte = (lebar + 7) / 8;
        // Sends mode 0, then the width in bytes and the height in dots, each as a low byte
        // followed by a high byte; a height of 288 goes out as 32 and 1.
        tulis(out, 0x1D, 0x76, 0x30, 0x00, lebarByte & 0xFF, lebarByte >> 8, tinggi & 0xFF, tinggi >> 8);
        for (int y = 0; y < tinggi; y++) {
            for (int xb = 0; xb < lebarByte; xb++) {
                int b = 0;
                for (int x = xb * 8; x < Math.min(lebar, xb * 8 + 8); x++) {
                    int px = bitmap.getPixel(x, y);
                    // A pixel prints black when it is mostly opaque and dark. The weights 3, 6 and
                    // 1 sum to 10, so a sum below 1280 means a weighted average under 128;
                    // transparent pixels stay white.
                    if (Color.alpha(px) > 127 && Color.red(px) * 3 + Color.green(px) * 6 + Color.blue(px) < 1280) {
                        // The leftmost dot goes to the highest bit: x = 8*xb sets 0x80 and x =
                        // 8*xb+7 sets 0x01.
                        b |= 0x80 >> (x - xb * 8);
                    }
                }
                out.write(b);
            }
        }
        tulis(out, 0x0A);
    }

    /**
     * GS ( k: model 2, module size 6, error correction M, store the text, print it.
     */
    private void qrCode(ByteArrayOutputStream out, String teks) {
        byte[] data = teks.getBytes(Charset.forName("US-ASCII"));
        // The store function's length counts its three bytes 0x31 0x50 0x30 plus the data, so
        // "INV123" gives 9, sent as 9 and 0. Characters outside ASCII are stored as "?".
        int panjang = data.length + 3;
        tulis(out, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31, 0x1D, 0x28, 0x6B, panjang & 0xFF, panjang >> 8, 0x31, 0x50, 0x30);
        out.write(data, 0, data.length);
        tulis(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x0A);
    }

    private void baris(ByteArrayOutputStream out, AutoDetectPrint layout, String teks) {
        for (String b : layout.potong(teks)) {
            // Each wrapped piece ends with a line feed; characters outside ASCII print as "?".
            byte[] data = (b + "\n").getBytes(Charset.forName("US-ASCII"));
            out.write(data, 0, data.length);
        }
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of each value, so every argument
     * is given as a byte value.
     */
    private void tulis(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }

    /**
     * Sends the receipt to the first paired device on a worker thread, as connecting takes time.
     */
    private void cetak(final byte[] struk) {
        // From Android 12 on, BLUETOOTH_CONNECT is a runtime permission. Without it, the request
        // is shown and printing stops, so the user taps print again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !GueUtils.hasPermissions(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 700);
            Toasty.warning(activity, "Izinkan akses bluetooth, lalu cetak kembali", Toasty.LENGTH_LONG).show();
            return;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth hardware gives a null adapter, and a switched-off adapter
        // cannot connect, so both cases stop here.
        if (adapter == null || !adapter.isEnabled()) {
            Toasty.error(activity, "Bluetooth tidak aktif, nyalakan bluetooth lalu cetak kembali", Toasty.LENGTH_LONG).show();
            return;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            Toasty.error(activity, "Belum ada printer bluetooth yang dipasangkan", Toasty.LENGTH_LONG).show();
            return;
        }
        // Takes whichever bonded device the set yields first; the set has no defined order, so
        // with several paired devices the choice is not fixed.
        final BluetoothDevice printer = devices.iterator().next();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String gagal = null;
                BluetoothSocket socket = null;
                try {
                    socket = printer.createRfcommSocketToServiceRecord(UUID_SPP);
                    // Discovery is cancelled before connecting, because an ongoing scan slows an
                    // RFCOMM connection.
                    adapter.cancelDiscovery();
                    socket.connect();
                    socket.getOutputStream().write(struk);
                    socket.getOutputStream().flush();
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null", so gagal stays non-null and
                    // the failure is still reported.
                    gagal = String.valueOf(e.getMessage());
                }
                // The socket is closed after success and failure alike.
                try {
                    if (socket != null) socket.close();
                } catch (Exception ignored) {
                }
                final String pesanGagal = gagal;
                // Toasts and dismiss must run on the UI thread; the dialog closes only after a
                // successful write.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pesanGagal == null) {
                            Toasty.info(activity, "Struk berhasil dicetak", Toasty.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            Toasty.error(activity, "Gagal mencetak struk: " + pesanGagal, Toasty.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
