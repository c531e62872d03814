/*
 * Part of the stand-in for the shop's server (see ShopServer): the shop's state, in memory, and the
 * rules of each API path. Seeded with a small catalogue, couriers, payment methods, one voucher and
 * one user; every answer is computed from this state and the request's fields.
 */
package shopserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
    static final String K = "transaksi/kostum_transaksi/";
    static final String TOKO = "Toko Pelrovel";
    static final List<String> PATHS = Arrays.asList(K + "get_kostum_transaksi.php", K + "get_html_checkout_versi.php",
            K + "cek_voucher.php", K + "ganti_ongkir.php", K + "ganti_metode_bayar.php", K + "isi_dropship.php",
            K + "inquery_pasca_kostum.php", K + "start_transaksi.php", "riwayat_transaksi/get_detail_transaksi.php",
            "akun/alamat/get_alamat.php", "akun/alamat/simpan_alamat.php", "akun/pin/cek_pin.php",
            "transaksi/konfirmasi/get_konfirmasi.php", "transaksi/override/get_halaman_bayar.php", "printing/get_template_struk.php");
    static final String[] ALAMAT = {"nama_penerima", "no_hp", "alamat_lengkap", "provinsi", "kota", "kecamatan", "kode_pos"};
    /** code, nama_ekspedisi, service, description, tarif, etd. COD is a flat fee, the others a fee per kg. */
    static final String[][] LAYANAN = {
            {"jne", "JNE", "REG", "Layanan Reguler", "9000", "2-3"},
            {"jne", "JNE", "YES", "Yakin Esok Sampai", "18000", "1"},
            {"pos", "POS Indonesia", "Kilat", "Pos Kilat Khusus", "8000", "3-4"},
            {"cod", "COD Kurir Toko", "COD", "Bayar di tempat", "10000", "1"}};
    /** id_origin -> name and surcharge per kg. Digital products come from origin 30 and are never shipped. */
    static final Map<String, String[]> ORIGIN = new HashMap<>();
    /** tipe_bayar, judul_bayar, keterangan_tambahan */
    static final String[][] METODE = {
            {"saldo", "Saldo", "Saldo anda "},
            {"rekening", "Transfer Bank", "Transfer ke rekening toko, dicek otomatis"},
            {"cod", "Cash On Delivery", "Bayar saat pesanan tiba"},
            {"gateway", "Bayar Online", "Kartu, e-wallet atau virtual account"}};
    static final String[][] REKENING = {{"1", "Bank Satu"}, {"2", "Bank Dua"}};
    /** A reseller's membership discount, in percent of each product line. */
    static final int PERSEN_RESELLER = 5;
    static final Map<String, String> PELANGGAN = new HashMap<>();
    static final Map<String, Integer> TAGIHAN = new HashMap<>();

    static {
        ORIGIN.put("10", new String[]{"Jakarta", "0"});
        ORIGIN.put("20", new String[]{"Bandung", "1000"});
        ORIGIN.put("30", new String[]{"Produk Digital", "0"});
        PELANGGAN.put("12345678901", "Budi");
        TAGIHAN.put("12345678901", 230000);
    }

    static class Produk {
        final String id, nama, origin, jenis;
        final int berat, admin;
        final String[][] varian;
        int harga;
        String[] paket; // a COD package: {id_barang, id_varian} that it is ordered as

        Produk(String id, String nama, int harga, int berat, String origin, String jenis, int admin, String[][] varian) {
            this.id = id; this.nama = nama; this.harga = harga; this.berat = berat; this.origin = origin;
            this.jenis = jenis; this.admin = admin; this.varian = varian;
        }

        boolean digital() {
            return origin.equals("30");
        }
    }

    static class Item {
        final Produk p;
        int jumlah;
        String catatan = "", tambahan = "", varian = "";

        Item(Produk p, int jumlah) {
            this.p = p; this.jumlah = jumlah;
        }

        int harga(Checkout c) {
            if (p.jenis.equals("emoney")) return c.inq == 2 ? c.amount : 0;
            if (p.jenis.equals("pasca")) return c.inq == 2 && TAGIHAN.containsKey(catatan) ? TAGIHAN.get(catatan) : 0;
            return p.harga;
        }
    }

    /** The choices of one checkout: of one product (keyed by id_barang) or of the cart (key ""). */
    static class Checkout {
        List<Item> items = new ArrayList<>();
        final Map<String, String> ongkir = new HashMap<>();
        String bayar = "rekening", rek = "1", voucher = "", dsNama, dsNomor;
        int dsMargin, inq, amount; // inq: 0 none, 1 waiting, 2 found
        Integer lastTotal;
    }

    static class User {
        final String id, token, pin;
        int saldo;
        boolean reseller;
        Map<String, String> alamat;
        final List<Item> cart = new ArrayList<>();
        final Map<String, Checkout> co = new HashMap<>();
        final Set<String> tokenTrans = new HashSet<>();

        User(String id, String token, String pin, int saldo) {
            this.id = id; this.token = token; this.pin = pin; this.saldo = saldo;
        }
    }

    static class Trx {
        final User u; final JSONArray rows; final int total; final String judul;

        Trx(User u, JSONArray rows, int total, String judul) {
            this.u = u; this.rows = rows; this.total = total; this.judul = judul;
        }
    }

    final Map<String, Produk> produk = new LinkedHashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Trx> trx = new HashMap<>();
    int versi = 1, seq = 100000, rowSeq, tokenSeq;
    boolean multi = true;

    Store() {
        String[][] warna = {{"11", "Merah"}, {"12", "Biru"}};
        tambah(new Produk("1", "Kaos Polos", 75000, 200, "10", "", 0, warna));
        tambah(new Produk("2", "Topi Rajut", 40000, 150, "10", "", 0, null));
        tambah(new Produk("3", "Tas Kanvas", 120000, 500, "20", "", 0, null));
        tambah(new Produk("4", "Token PLN 50rb", 51000, 0, "30", "pln_pra", 0, null));
        tambah(new Produk("5", "Topup E-Money", 0, 0, "30", "emoney", 1500, null));
        tambah(new Produk("6", "Tagihan PLN Pascabayar", 0, 0, "30", "pasca", 1500, null));
        tambah(new Produk("7", "Paket COD Kaos", 75000, 200, "10", "cod_manual", 0, null)).paket = new String[]{"1", "11"};
        tambah(new Produk("8", "Kaos Pre-Order", 90000, 200, "10", "not_support", 0, null));
        users.put("1", new User("1", "tok-demo-1", "123456", 500000));
    }

    private Produk tambah(Produk p) {
        produk.put(p.id, p);
        return p;
    }

    // ---- answers -------------------------------------------------------------------------------

    /** The answer to one request, or null for an unknown path. */
    JSONObject jawab(String path, Map<String, String> f) throws Exception {
        if (!PATHS.contains(path)) return null;
        if (!"demo-sign-placeholder".equals(f.get("r")) || f.get("pkg") == null) return st("bad_request");
        if (!"co.pelrovel".equals(f.get("pkg"))) return st("no_package");
        User u = users.get(f.get("id_user"));
        if (u != null && !u.token.equals(f.get("token"))) u = null;
        boolean umum = path.equals(K + "get_html_checkout_versi.php") || path.equals("printing/get_template_struk.php");
        if (u == null && (f.containsKey("id_user") || !umum)) return st("unauthorized");
        String id = f.get("id_barang");
        if (path.equals(K + "get_kostum_transaksi.php")) return kostum(u, f);
        if (path.equals(K + "get_html_checkout_versi.php")) return st("ok").put("versi_html", versi)
                .put("html", ShopServer.template()).put("multi_checkout", multi ? 1 : 0);
        if (path.equals(K + "cek_voucher.php")) return voucher(checkout(u, id), f.get("kode_voucher"));
        if (path.equals(K + "ganti_ongkir.php")) return ongkir(u, checkout(u, id), f.get("id_origin"), f.get("id_select_ongkir"));
        if (path.equals(K + "ganti_metode_bayar.php")) return metode(u, checkout(u, id), f.get("tipe_bayar"), f.get("id_rekening"));
        if (path.equals(K + "isi_dropship.php")) return dropship(u, f);
        if (path.equals(K + "inquery_pasca_kostum.php")) return inquery(checkout(u, id), f.get("amount_topup"));
        if (path.equals(K + "start_transaksi.php")) return start(u, id, f.get("nama_saldo"));
        if (path.equals("riwayat_transaksi/get_detail_transaksi.php")) return detail(u, f.get("nomor_pembayaran"));
        if (path.equals("akun/alamat/get_alamat.php")) return st("ok").put("alamat", u.alamat == null ? JSONObject.NULL : alamat(u, ALAMAT));
        if (path.equals("akun/alamat/simpan_alamat.php")) return simpanAlamat(u, f);
        if (path.equals("akun/pin/cek_pin.php")) return !u.tokenTrans.contains(f.get("token_trans")) ? st("gagal")
                : st(u.pin.equals(f.get("pin")) ? "ok" : "pin_salah");
        if (path.equals("transaksi/konfirmasi/get_konfirmasi.php")) {
            JSONObject jc = muat(u, f, false);
            return jc.has("data_transaksi") ? jc.put("total_bayar", jc.getJSONObject("data_transaksi").getInt("total_bayar")) : jc;
        }
        if (path.equals("transaksi/override/get_halaman_bayar.php")) return halamanBayar(u, f.get("nomor_pembayaran"));
        return templateStruk();
    }

    static JSONObject st(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private JSONObject kostum(User u, Map<String, String> f) throws JSONException {
        JSONObject jc = muat(u, f, true);
        if (jc.has("data_transaksi")) {
            Checkout c = checkout(u, f.get("id_barang"));
            Item dig = digital(c);
            jc.put("data_metode_bayar", daftarMetode(u, fisik(c))).put("data_ongkir", daftarOngkir(u, c))
                    .put("butuh_pin", c.bayar.equals("saldo"))
                    .put("is_pascabayar", dig != null && !dig.p.jenis.equals("pln_pra") && c.inq != 2);
            JSONObject setting = new JSONObject();
            if (dig != null && dig.p.jenis.equals("pln_pra")) setting.put("is_pln_pra", c.inq != 2);
            if (dig != null && dig.p.jenis.equals("emoney")) setting.put("is_emoney_bebas", c.inq != 2);
            jc.put("setting_digital", dig == null ? JSONObject.NULL : setting);
            if (c.bayar.equals("saldo")) {
                String t = "tt-" + u.id + "-" + (++tokenSeq);
                u.tokenTrans.add(t);
                jc.put("token_trans", t);
            }
        }
        return st("ok").put("versi_html", versi).put("json_checkout", jc);
    }

    /** Loads a checkout for the custom page or the standard one: {status, data_transaksi when ok}. */
    private JSONObject muat(User u, Map<String, String> f, boolean kostum) throws JSONException {
        String id = f.get("id_barang");
        Checkout c;
        if (id != null) {
            Produk p = produk.get(id);
            int n = angka(f.get("jumlah_barang"));
            if (p == null || n < 1) return st("gagal");
            Item it = new Item(p, n);
            it.catatan = teks(f.get("catatan"));
            it.tambahan = teks(f.get("catatan_tambahan"));
            String idVarian = f.get("id_varian");
            if (idVarian != null) {
                it.varian = null;
                for (int i = 0; p.varian != null && i < p.varian.length; i++)
                    if (p.varian[i][0].equals(idVarian)) it.varian = p.varian[i][1];
                if (it.varian == null) return st("gagal");
            }
            if (p.jenis.equals("cod_manual")) {
                return !kostum ? st("gagal") : st("cod_manual").put("id_barang", p.paket[0])
                        .put("jumlah_item", String.valueOf(n)).put("catatan", p.nama).put("varian", p.paket[1]);
            }
            c = u.co.get(id);
            if (c == null) u.co.put(id, c = new Checkout());
            if (!c.items.isEmpty() && !c.items.get(0).catatan.equals(it.catatan)) c.inq = 0;
            c.items = new ArrayList<>();
            c.items.add(it);
        } else {
            c = checkout(u, null);
            if (c == null) return st("gagal");
            for (Item it : c.items) if (it.p.jenis.equals("cod_manual")) return st("gagal");
        }
        for (Item it : c.items) if (kostum && it.p.jenis.equals("not_support")) return st("not_support");
        if (fisik(c) && u.alamat == null) return st("no_ongkir");
        JSONObject dt = dataTransaksi(u, c);
        c.lastTotal = dt.getInt("total_bayar");
        return st("ok").put("data_transaksi", dt);
    }

    private JSONObject dataTransaksi(User u, Checkout c) throws JSONException {
        JSONArray list = new JSONArray();
        int produk = 0, ongkir = 0, admin = 0, membership = 0;
        for (Map.Entry<String, List<Item>> e : keranjang(c).entrySet()) {
            JSONArray lp = new JSONArray();
            int berat = 0;
            for (Item it : e.getValue()) {
                int h = it.harga(c);
                lp.put(new JSONObject().put("id_barang", it.p.id).put("nama_barang", it.p.nama).put("jumlah_barang", it.jumlah)
                        .put("harga_satuan", h).put("total_harga", h * it.jumlah).put("catatan", it.catatan).put("nama_varian", it.varian));
                produk += h * it.jumlah;
                membership += u.reseller ? h * it.jumlah * PERSEN_RESELLER / 100 : 0;
                berat += it.p.berat * it.jumlah;
                admin += it.p.admin;
            }
            boolean dig = e.getKey().equals("30");
            String[] l = dig ? null : pilihan(u, c, e.getKey());
            Object o = JSONObject.NULL;
            if (l != null) {
                int v = biaya(e.getKey(), l, berat);
                ongkir += v;
                o = new JSONObject().put("code", l[0]).put("nama_ekspedisi", l[1]).put("service", l[2]).put("description", l[3])
                        .put("cost", new JSONObject().put("value", v).put("etd", l[5])).put("membership", JSONObject.NULL);
            }
            list.put(new JSONObject().put("id_origin", e.getKey()).put("nama_origin", ORIGIN.get(e.getKey())[0])
                    .put("url_pilih_ongkir", dig ? "" : "ganti_ongkir?id_keranjang=" + e.getKey())
                    .put("data_ongkir", o).put("list_data_produk", lp));
        }
        int potongan = c.voucher.isEmpty() ? 0 : Math.min(produk / 10, 20000);
        Item dig = digital(c);
        Object inq = JSONObject.NULL;
        if (dig != null && c.inq == 2) {
            String nama = PELANGGAN.get(dig.catatan);
            inq = new JSONObject().put("nama_pelanggan", nama == null ? "-" : nama)
                    .put("nomor_pelanggan", dig.catatan).put("tagihan", dig.harga(c));
        }
        return new JSONObject().put("list_data_transaksi", list).put("total_produk", produk).put("total_ongkir", ongkir)
                .put("potongan_voucher", potongan).put("kode_voucher", c.voucher).put("admin", admin)
                .put("potongan_membership", membership).put("total_bayar", produk + ongkir + admin - potongan - membership)
                .put("metode_bayar", new JSONObject().put("tipe_bayar", c.bayar).put("judul_bayar", judulBayar(c)))
                .put("alamat", u.alamat == null ? JSONObject.NULL : alamat(u, "nama_penerima", "no_hp", "alamat_lengkap", "kota"))
                .put("dropship", c.dsNama == null ? JSONObject.NULL : new JSONObject().put("nama_pengirim", c.dsNama)
                        .put("nomor_pengirim", c.dsNomor).put("reseller", c.dsMargin))
                .put("inquery", inq);
    }

    private JSONArray daftarMetode(User u, boolean fisik) throws JSONException {
        JSONArray a = new JSONArray();
        for (String[] m : METODE) {
            if (m[0].equals("cod") && !fisik) continue;
            JSONObject o = new JSONObject().put("tipe_bayar", m[0]).put("judul_bayar", m[1]).put("url_icon", "")
                    .put("keterangan_tambahan", m[0].equals("saldo") ? m[2] + rp(u.saldo) : m[2]);
            if (m[0].equals("rekening")) {
                JSONArray r = new JSONArray();
                for (String[] b : REKENING) r.put(new JSONObject().put("id_rekening", b[0]).put("nama_bank", b[1]).put("logo", ""));
                o.put("list_rekening", r);
            }
            if (m[0].equals("gateway")) o.put("url_icon_override_transaksi", "");
            a.put(o);
        }
        return a;
    }

    /** One array per shipped cart, of its couriers with their services and costs. */
    private JSONArray daftarOngkir(User u, Checkout c) throws JSONException {
        JSONArray a = new JSONArray();
        if (u.alamat == null) return a;
        for (Map.Entry<String, List<Item>> e : keranjang(c).entrySet()) {
            if (e.getKey().equals("30")) continue;
            int berat = 0;
            for (Item it : e.getValue()) berat += it.p.berat * it.jumlah;
            JSONArray kurir = new JSONArray();
            JSONObject k = null;
            for (String[] l : LAYANAN) {
                if (k == null || !k.getString("code").equals(l[0])) {
                    k = new JSONObject().put("id_origin", e.getKey()).put("code", l[0]).put("nama_ekspedisi", l[1])
                            .put("daftar_ongkir", new JSONArray());
                    kurir.put(k);
                }
                k.getJSONArray("daftar_ongkir").put(new JSONObject().put("service", l[2]).put("description", l[3])
                        .put("id_select_ongkir", e.getKey() + "-" + l[0] + "-" + l[2])
                        .put("cost", new JSONObject().put("value", biaya(e.getKey(), l, berat)).put("etd", l[5])));
            }
            a.put(kurir);
        }
        return a;
    }

    private JSONObject voucher(Checkout c, String kode) throws JSONException {
        if (c == null || kode == null || !kode.trim().equalsIgnoreCase("HEMAT10")) return st("not_found");
        c.voucher = "HEMAT10";
        return st("ok");
    }

    private JSONObject ongkir(User u, Checkout c, String origin, String sel) throws JSONException {
        String[] l = layanan(sel);
        if (c == null || u.alamat == null || l == null || !sel.startsWith(origin + "-") || origin.equals("30")
                || !keranjang(c).containsKey(origin)) return st("gagal");
        c.ongkir.put(origin, sel);
        if (l[0].equals("cod")) c.bayar = "cod";
        else if (c.bayar.equals("cod") && !adaCod(u, c)) c.bayar = "rekening";
        return st("ok");
    }

    private JSONObject metode(User u, Checkout c, String tipe, String idRek) throws JSONException {
        boolean dikenal = false;
        for (String[] m : METODE) dikenal |= m[0].equals(tipe);
        if (c == null || !dikenal) return st("gagal");
        if (tipe.equals("cod")) {
            if (!fisik(c) || u.alamat == null) return st("gagal");
            for (String o : keranjang(c).keySet()) if (!o.equals("30")) c.ongkir.put(o, o + "-cod-COD");
        } else if (adaCod(u, c)) {
            return st("gagal_cod");
        }
        if (tipe.equals("rekening")) {
            if (idRek == null) idRek = c.rek;
            if (namaBank(idRek) == null) return st("gagal");
            c.rek = idRek;
        }
        c.bayar = tipe;
        return st("ok");
    }

    private JSONObject dropship(User u, Map<String, String> f) throws JSONException {
        if (f.containsKey("hapus")) {
            for (Checkout c : u.co.values()) c.dsNama = c.dsNomor = null;
            return st("ok");
        }
        Checkout c = checkout(u, f.get("id_barang"));
        String nama = teks(f.get("nama_pengirim")).trim(), nomor = teks(f.get("nomor_pengirim")).trim();
        if (c == null || !fisik(c) || nama.isEmpty() || nomor.isEmpty()) return st("gagal");
        c.dsNama = nama;
        c.dsNomor = nomor;
        c.dsMargin = u.reseller ? Math.max(0, angka(f.get("reseller"))) : 0;
        return st("ok");
    }

    /** PLN prepaid: known customer at once. E-money and postpaid: "wait" first, the result on a later call. */
    private JSONObject inquery(Checkout c, String amount) throws JSONException {
        Item it = c == null ? null : digital(c);
        if (it == null) return st("gagal");
        if (it.p.jenis.equals("pln_pra")) {
            c.inq = PELANGGAN.containsKey(it.catatan) ? 2 : 0;
            return st(c.inq == 2 ? "ok" : "gagal");
        }
        if (amount != null) c.amount = angka(amount);
        if (c.inq == 0) {
            c.inq = 1;
            return st("wait");
        }
        boolean ada = it.p.jenis.equals("emoney") ? c.amount >= 1000 : TAGIHAN.containsKey(it.catatan);
        if (ada) c.inq = 2;
        return st(ada ? "ok" : "gagal");
    }

    private JSONObject start(User u, String id, String namaSaldo) throws JSONException {
        Checkout c = checkout(u, id);
        if (c == null || c.items.isEmpty() || fisik(c) && u.alamat == null) return st("error_process");
        Item dig = digital(c);
        if (dig != null && c.inq != 2) return st("error_process");
        JSONObject dt = dataTransaksi(u, c);
        JSONArray list = dt.getJSONArray("list_data_transaksi");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i).optJSONObject("data_ongkir");
            boolean kirim = !list.getJSONObject(i).getString("id_origin").equals("30");
            if (kirim && (o == null || c.bayar.equals("cod") != o.getString("code").equals("cod"))) return st("error_process");
        }
        int total = dt.getInt("total_bayar");
        if (c.lastTotal == null || c.lastTotal != total) return st("wrong_value");
        int n = seq + 1;
        boolean rekening = c.bayar.equals("rekening");
        int otomatis = rekening ? 100 + n * 137 % 900 : 0, bayar = total + otomatis;
        if (c.bayar.equals("saldo")) {
            if (u.saldo < bayar) return st("error_process");
            u.saldo -= bayar;
        }
        seq = n;
        String nomor = "INV" + n, catatan;
        boolean lunas = c.bayar.equals("saldo");
        String nama = rekening ? namaBank(c.rek) : judulBayar(c), tipe = c.bayar.equals("gateway") ? "override"
                : c.bayar.equals("cod") ? "cod_manual" : c.bayar;
        if (lunas) catatan = "Pembayaran dengan " + (namaSaldo == null ? "Saldo" : namaSaldo) + " berhasil, sisa " + rp(u.saldo);
        else if (rekening) catatan = "Transfer " + rp(bayar) + " ke " + nama + " (kode unik " + otomatis + ") dalam 24 jam";
        else if (tipe.equals("cod_manual")) catatan = "Siapkan " + rp(bayar) + " saat pesanan tiba";
        else catatan = "Selesaikan pembayaran online sebesar " + rp(bayar);
        SimpleDateFormat fmt = new SimpleDateFormat("'Tanggal' dd-MM-yyyy 'jam' HH:mm 'WIB'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        String tanggal = fmt.format(new Date());
        JSONArray rows = new JSONArray();
        int k = 0;
        for (Map.Entry<String, List<Item>> e : keranjang(c).entrySet()) {
            JSONObject o = list.getJSONObject(k++).optJSONObject("data_ongkir");
            for (Item it : e.getValue()) {
                JSONObject tambahan;
                try {
                    tambahan = new JSONObject(it.tambahan);
                } catch (JSONException ex) {
                    tambahan = new JSONObject();
                }
                if (!it.varian.isEmpty()) tambahan.put("varian", it.varian);
                if (it.p.digital()) tambahan.put("inquery", dt.get("inquery")).put("admin", it.p.admin);
                int h = it.harga(c);
                Map<String, String> a = it.p.digital() ? null : u.alamat;
                rows.put(new JSONObject().put("id_transaksi", String.valueOf(++rowSeq)).put("id_barang", it.p.id)
                        .put("id_origin", e.getKey()).put("nomor_keranjang", nomor + "-" + k).put("jumlah_barang", it.jumlah)
                        .put("total_harga", h * it.jumlah).put("status_bayar", lunas ? "Lunas" : tipe.equals("cod_manual")
                                ? "Bayar di Tempat" : "Menunggu Pembayaran")
                        .put("status_pengiriman", !lunas && !tipe.equals("cod_manual") ? "Menunggu Pembayaran"
                                : it.p.digital() ? "Selesai" : "Dikemas")
                        .put("catatan", it.catatan).put("nomor_resi", "").put("catatan_tambahan", tambahan.toString())
                        .put("nama_barang", it.p.nama).put("url_gambar_barang", "").put("tanggal", tanggal)
                        .put("otomatis", otomatis).put("potongan", dt.getInt("potongan_voucher"))
                        .put("nama_pengirim", isi(a, "nama_penerima")).put("provinsi", isi(a, "provinsi")).put("kota", isi(a, "kota"))
                        .put("kecamatan", isi(a, "kecamatan")).put("kode_pos", isi(a, "kode_pos")).put("no_hp", isi(a, "no_hp"))
                        .put("ongkos_kirim", o == null ? 0 : o.getJSONObject("cost").getInt("value"))
                        .put("ekspedisi", o == null ? "" : o.getString("nama_ekspedisi") + " " + o.getString("service"))
                        .put("delivery_data", ""));
            }
        }
        trx.put(nomor, new Trx(u, rows, bayar, judulBayar(c)));
        u.co.remove(id == null ? "" : id);
        if (id == null) u.cart.clear();
        return st("ok").put("nomor_pembayaran", nomor).put("total_bayar", bayar).put("tipe_halaman", tipe)
                .put("nama_rekening", nama).put("catatan", catatan);
    }

    private JSONObject detail(User u, String nomor) throws JSONException {
        Trx t = trx.get(nomor);
        if (t == null || t.u != u) return new JSONObject().put("status", "ok").put("status_trans", "not_found");
        JSONObject jo = new JSONObject().put("status", "ok").put("status_trans", "ok").put("data_transaksi", t.rows)
                .put("status_membership", u.reseller ? "ok" : "none");
        if (u.reseller) jo.put("data_membership", new JSONArray()
                .put(new JSONObject().put("nama_membership", "Reseller").put("persen_potongan", PERSEN_RESELLER)));
        return jo;
    }

    private JSONObject simpanAlamat(User u, Map<String, String> f) throws JSONException {
        Map<String, String> a = new LinkedHashMap<>();
        for (String key : ALAMAT) {
            String v = teks(f.get(key)).trim();
            if (v.isEmpty()) return st("gagal");
            a.put(key, v);
        }
        u.alamat = a;
        return st("ok");
    }

    private JSONObject halamanBayar(User u, String nomor) throws JSONException {
        Trx t = trx.get(nomor);
        if (t == null || t.u != u) return st("not_found");
        return st("ok").put("html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pembayaran " + nomor
                + "</title></head><body><h3>" + t.judul + "</h3><p>Nomor pembayaran: " + nomor + "</p><p>Total: " + rp(t.total)
                + "</p><p>Selesaikan pembayaran sebelum 24 jam.</p></body></html>");
    }

    private JSONObject templateStruk() throws JSONException {
        JSONArray toko = new JSONArray().put(el("TEKS_BEBAS", TOKO, "", "center", "big", true, 3)).put(el("GARIS_DATAR", "", "", "left", "normal", false, 3))
                .put(el("TRANSAKSI", "", "", "left", "normal", false, 3)).put(el("GARIS_DATAR", "", "", "left", "normal", false, 3))
                .put(el("JUDUL_DAN_TEKS", "", "Catatan", "left", "normal", false, 2)).put(el("TEKS_BEBAS", "Terima kasih", "", "center", "normal", false, 3));
        JSONArray singkat = new JSONArray().put(el("TEKS_BEBAS", TOKO, "", "center", "normal", true, 3))
                .put(el("TRANSAKSI", "", "", "left", "normal", false, 3)).put(el("BARIS_BARU", "", "", "left", "normal", false, 3))
                .put(el("TEKS_BEBAS", "Terima kasih", "", "center", "normal", false, 3));
        return st("ok").put("data", new JSONArray()
                .put(new JSONObject().put("id_template", "1").put("nama_template", "Struk Toko").put("elemen", toko))
                .put(new JSONObject().put("id_template", "2").put("nama_template", "Struk Singkat").put("elemen", singkat)));
    }

    private static JSONObject el(String tipe, String text, String judul, String align, String size, boolean bold, int opsi)
            throws JSONException {
        return new JSONObject().put("tipe", tipe).put("text", text).put("judul", judul).put("alignments", align)
                .put("font_size", size).put("bold", bold).put("underline", false).put("pilihan_opsi", opsi);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The checkout of the given product, or of the cart when there is no id_barang (null when it has none). */
    Checkout checkout(User u, String id) {
        if (id != null) return u.co.get(id);
        if (u.cart.isEmpty()) return null;
        Checkout c = u.co.get("");
        if (c == null) u.co.put("", c = new Checkout());
        c.items = u.cart;
        return c;
    }

    /** The checkout's products by id_origin, sorted. */
    static TreeMap<String, List<Item>> keranjang(Checkout c) {
        TreeMap<String, List<Item>> m = new TreeMap<>();
        for (Item it : c.items) {
            if (!m.containsKey(it.p.origin)) m.put(it.p.origin, new ArrayList<Item>());
            m.get(it.p.origin).add(it);
        }
        return m;
    }

    static boolean fisik(Checkout c) {
        for (Item it : c.items) if (!it.p.digital()) return true;
        return false;
    }

    static Item digital(Checkout c) {
        for (Item it : c.items) if (it.p.digital()) return it;
        return null;
    }

    /** The chosen service of a cart; with an address and no choice, the cheapest one that is not COD. */
    static String[] pilihan(User u, Checkout c, String origin) {
        if (u.alamat == null) return null;
        if (c.ongkir.containsKey(origin)) return layanan(c.ongkir.get(origin));
        String[] best = null;
        for (String[] l : LAYANAN)
            if (!l[0].equals("cod") && (best == null || Integer.parseInt(l[4]) < Integer.parseInt(best[4]))) best = l;
        return best;
    }

    static String[] layanan(String sel) {
        for (String[] l : LAYANAN) if (sel != null && sel.matches("\\d+-" + l[0] + "-" + l[2])) return l;
        return null;
    }

    static int biaya(String origin, String[] l, int berat) {
        int tarif = Integer.parseInt(l[4]);
        return l[0].equals("cod") ? tarif : (tarif + Integer.parseInt(ORIGIN.get(origin)[1])) * Math.max(1, (berat + 999) / 1000);
    }

    boolean adaCod(User u, Checkout c) {
        for (String o : keranjang(c).keySet()) {
            String[] l = o.equals("30") ? null : pilihan(u, c, o);
            if (l != null && l[0].equals("cod")) return true;
        }
        return false;
    }

    static String namaBank(String id) {
        for (String[] b : REKENING) if (b[0].equals(id)) return b[1];
        return null;
    }

    static String judulBayar(Checkout c) {
        if (c.bayar.equals("rekening")) return "Transfer Bank - " + namaBank(c.rek);
        for (String[] m : METODE) if (m[0].equals(c.bayar)) return m[1];
        return "";
    }

    static JSONObject alamat(User u, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) o.put(key, u.alamat.get(key));
        return o;
    }

    static String isi(Map<String, String> alamat, String key) {
        return alamat == null ? "" : alamat.get(key);
    }

    static String teks(String s) {
        return s == null ? "" : s;
    }

    static int angka(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static String rp(int n) {
        return "Rp" + String.format(Locale.GERMANY, "%,d", n);
    }
}
