/*
 * Stand-in for the shop's server, which can't be had here. It replaces the remote server behind
 * R.string.endpoint (http://127.0.0.1:18080/api/) for the app's runs and tests: a small HTTP server
 * (the JDK's com.sun.net.httpserver) on loopback that answers the app's multipart POSTs with JSON.
 * All state is in memory (Store) and seeded afresh on each start.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShopServer {
    private final HttpServer http;
    private final Store store = new Store();
    private final Map<String, Integer> hits = new HashMap<>();

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath().substring("/api/".length());
                String jawab;
                try {
                    JSONObject jo = jawab(path, form(ex));
                    jawab = jo == null ? null : jo.toString();
                } catch (Exception e) {
                    jawab = "{\"status\":\"server_error\"}";
                }
                byte[] b = (jawab == null ? "{\"status\":\"not_found\"}" : jawab).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(jawab == null ? 404 : 200, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        http.start();
    }

    /** A running server on 127.0.0.1:port with freshly seeded state. */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("ShopServer can't listen on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized JSONObject jawab(String path, Map<String, String> f) throws Exception {
        hits.put(path, hits(path) + 1);
        return store.jawab(path, f);
    }

    /** How many requests reached this path (relative to /api/). */
    public synchronized int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    public synchronized void setTemplateVersion(int versi) {
        store.versi = versi;
    }

    public synchronized void setMultiCheckout(boolean multi) {
        store.multi = multi;
    }

    public synchronized void setHarga(String idBarang, int harga) {
        store.produk.get(idBarang).harga = harga;
    }

    public synchronized void setReseller(boolean reseller) {
        store.users.get("1").reseller = reseller;
    }

    public synchronized void addToCart(String idBarang, int jumlah) {
        Store.Produk p = store.produk.get(idBarang);
        if (p == null) throw new IllegalArgumentException("no product " + idBarang);
        for (Store.Item it : store.users.get("1").cart) {
            if (it.p == p) {
                it.jumlah += jumlah;
                return;
            }
        }
        store.users.get("1").cart.add(new Store.Item(p, jumlah));
    }

    public synchronized void setAlamat(String nama, String noHp, String alamatLengkap, String provinsi, String kota,
                                       String kecamatan, String kodePos) {
        String[] v = {nama, noHp, alamatLengkap, provinsi, kota, kecamatan, kodePos};
        Map<String, String> a = new LinkedHashMap<>();
        for (int i = 0; i < v.length; i++) a.put(Store.ALAMAT[i], v[i]);
        store.users.get("1").alamat = a;
    }

    /** The checkout template (a resource next to this class), base64. */
    static String template() throws IOException {
        InputStream in = ShopServer.class.getResourceAsStream("/shopserver/checkout_template.html");
        if (in == null) throw new IOException("checkout_template.html is not on the classpath");
        return Base64.getEncoder().encodeToString(baca(in));
    }

    /** The request's fields: query string, then a multipart/form-data or urlencoded body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        urlencoded(ex.getRequestURI().getRawQuery(), f);
        byte[] body = baca(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) return f;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (ct.toLowerCase().startsWith("multipart/form-data") && m.find()) {
            // ISO-8859-1 maps bytes 1:1, so the body can be split as text and each value decoded as UTF-8.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), v = part.substring(h + 4);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (head.contains("filename=") || !n.find()) continue; // files are not used by these paths
                if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
                f.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            urlencoded(new String(body, StandardCharsets.UTF_8), f);
        }
        return f;
    }

    private static void urlencoded(String s, Map<String, String> f) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            f.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] baca(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Runs the server on port 18080 until the process is killed. */
    public static void main(String[] a) {
        start(18080);
        System.out.println("ShopServer on http://127.0.0.1:18080/api/");
    }
}
