package co.pelrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HttpRequesterNewTest extends ShopTest {
    private HttpServer raw;
    private String rawBody;
    private int rawCode;
    private String received;
    private Activity activity;
    /**
     * Written only by the listener callbacks and read after waitFor; answer clears result[0]
     * before each request, while timeOut is never reset.
     */
    private final String[] result = new String[1];
    private final boolean[] timeOut = new boolean[1];

    @Before
    public void setUp() throws Exception {
        // Backlog 0 makes HttpServer use the system default; the fixed port must match the URL
        // built in answer.
        raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        raw.createContext("/", exchange -> {
            // The whole body is read before replying, so received holds the full multipart request
            // the first test searches for field headers.
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = rawBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(rawCode, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        raw.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        raw.stop(0);
    }

    private void send(String url, boolean isGet) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        params.put("kode", "A1");
        // Request code 5 is handed back to onTaskCompleted, which asserts it comes back unchanged.
        new HttpRequesterNew(activity, params, 5, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(String res, int code) {
                assertEquals(5, code);
                result[0] = res;
            }

            @Override
            public void onTimeOut() {
                timeOut[0] = true;
            }
        }, isGet);
    }

    /** Answers body with code, and waits for its toast or callback. */
    private void answer(int code, String body, boolean isGet) {
        rawCode = code;
        rawBody = body;
        result[0] = null;
        // Counting toasts beforehand keeps a toast from an earlier answer in the same test from
        // ending this wait at once.
        int toasts = ShadowToast.shownToastCount();
        send("http://127.0.0.1:18081/x.php", isGet);
        waitFor(() -> result[0] != null || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void sendsTheCallersFieldsWithTheAppsOwnAndTheSession() {
        signIn();
        answer(200, "{\"status\":\"ok\"}", false);
        assertEquals("{\"status\":\"ok\"}", result[0]);
        // Each field must appear as its own multipart part header, so kode comes from the caller
        // and the rest are added by the requester or the signed-in session.
        for (String field : new String[]{"kode", "r", "pkg", "api", "id_user", "token"}) {
            assertTrue(field, received.contains("name=\"" + field + "\""));
        }
        assertTrue(received.contains("demo-sign-placeholder") && received.contains("co.pelrovel") && received.contains("tok-demo-1"));
        // The url entry only chooses where to send and is not posted as a form field.
        assertFalse(received.contains("name=\"url\""));
    }

    @Test
    public void statusesThatOnlyTellTheUserStopBeforeTheListener() {
        String[][] cases = {
                {"server_error", "Maaf, terjadi kesalahan pada server"},
                {"bad_request", "Terjadi kesalahan saat mengirim data, coba lakukan login ulang."},
                {"no_package", "Nama package aplikasi berubah, tidak ada data yang diterima"}};
        for (String[] c : cases) {
            // Every status here comes with HTTP 200, yet each ends in its toast and the listener
            // is never called.
            answer(200, "{\"status\":\"" + c[0] + "\"}", false);
            assertEquals(c[1], latestToast());
            assertNull(result[0]);
        }
        answer(200, "not json", false);
        assertEquals("Terjadi kesalahan saat mengambil data", latestToast());
        assertNull(result[0]);
        // A non-200 code shows its toast even when the body itself says ok.
        answer(500, "{\"status\":\"ok\"}", false);
        assertEquals("Maaf, server kami saat ini sedang mengalami gangguan", latestToast());
        assertNull(result[0]);
        // With isGet true the same non-JSON body that toasts on POST reaches the listener
        // unchanged.
        answer(200, "not json", true);
        assertEquals("not json", result[0]);
    }

    @Test
    public void aStaleSessionIsLoggedOutByTheShopServer() {
        signIn();
        // Replaces the stored token with one the shop server does not hold, so its check rejects
        // the session.
        activity.getSharedPreferences(GueUtils.PREF_SESI, 0).edit().putString("token", "lama").commit();
        send(activity.getString(R.string.endpoint) + "transaksi/kostum_transaksi/cek_voucher.php", false);
        waitFor(() -> latestToast() != null);
        assertEquals("Sesi login anda berubah, silahkan lakukan login ulang.", latestToast());
        // After the logout, id_user reads as "none" and the activity is finishing.
        assertEquals("none", GueUtils.id_user(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notifyShowsItsMessageAndGoesOnOnlyWithLanjutCallback() {
        // A plain notify status shows pesan_notify and stops there.
        answer(200, "{\"status\":\"notify\",\"status_notify\":\"info\",\"pesan_notify\":\"Stok menipis\"}", false);
        assertEquals("Stok menipis", latestToast());
        assertNull(result[0]);
        String lanjut = "{\"override_status_respons\":true,\"status_notify\":\"warning\",\"pesan_notify\":\"Cek lagi\",\"lanjut_callback\":true}";
        answer(200, lanjut, false);
        // answer may return as soon as the toast appears, so this waits again for the callback
        // that lanjut_callback lets through.
        waitFor(() -> result[0] != null);
        assertEquals(lanjut, result[0]);
        assertEquals("Cek lagi", latestToast());
    }

    @Test
    public void urlReplaceRewritesEveryOccurrenceInTheBody() {
        answer(200, "{\"url_replace1\":\"http://lama\",\"url_replace2\":\"http://baru\",\"img\":\"http://lama/a.jpg\"}", false);
        assertEquals("{\"url_replace1\":\"http://baru\",\"url_replace2\":\"http://baru\",\"img\":\"http://baru/a.jpg\"}", result[0]);
    }

    @Test
    public void anUnreachableServerTellsTheUserAndTimesOut() {
        // The raw server is stopped and the request goes to 18082, where nothing in this test
        // listens, so only the timeout path can end the wait.
        raw.stop(0);
        send("http://127.0.0.1:18082/x.php", false);
        waitFor(() -> timeOut[0]);
        assertEquals("Pastikan internet anda berjalan dengan baik", latestToast());
    }
}
