/*
 * Opens the checkout for product "1" with quantity 2 against a local ShopServer, waits until a
 * page reaches the WebView or the app goes elsewhere, and prints what it finds. The server is
 * started here only when nothing answers on port 18080 already, and only in that case is it
 * stopped in finally. A session is written to GueUtils.PREF_SESI before the activity starts.
 */
package co.pelrovel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import co.pelrovel.KONFIRMASI.KOSTUM_TRANSAKSI.KostumHalamanTransaksi;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import shopserver.ShopServer;

/**
 * Starts the app as a product page would: the checkout (KostumHalamanTransaksi) for product "1",
 * quantity 2, against the shop server stand-in, and prints the action bar title and the page the
 * WebView was given. Not a test: it is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        ShopServer server = null;
        try (Socket s = new Socket()) {
            // A connection within 500 ms means a server is already running. It is reused, and
            // server stays null so it is not stopped later.
            s.connect(new InetSocketAddress("127.0.0.1", 18080), 500);
            System.out.println("Using the shop server that already answers on 127.0.0.1:18080");
        } catch (Exception e) {
            server = ShopServer.start(18080);
            // the seeded user has no address; with one the checkout page shows instead of AlamatSaya
            server.setAlamat("Budi Santoso", "081234567890", "Jl. Merdeka No. 1", "DKI Jakarta", "Jakarta Pusat", "Gambir", "10110");
        }
        try {
            Context context = RuntimeEnvironment.getApplication();
            // stands in for sign-in: the seeded session, where GueUtils reads it
            context.getSharedPreferences(GueUtils.PREF_SESI, Context.MODE_PRIVATE).edit()
                    .putString("id_user", "1").putString("token", "tok-demo-1").commit();

            Intent intent = new Intent(context, KostumHalamanTransaksi.class);
            intent.putExtra("id_barang", "1");
            intent.putExtra("jumlah_item", "2");
            KostumHalamanTransaksi activity = Robolectric.buildActivity(KostumHalamanTransaksi.class, intent).setup().get();
            WebView webView = activity.findViewById(R.id.page_webview);
            ShadowWebView shadow = shadowOf(webView);

            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 seconds for one of three outcomes: a page loaded into the WebView,
            // the activity finishing, or another activity started. Each pass runs the queued
            // main-thread work, such as a posted server answer, then sleeps 20 ms so background
            // threads can make progress.
            while (shadow.getLastLoadDataWithBaseURL() == null && !activity.isFinishing()
                    && shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One last run of the main looper handles work posted after the loop ended.
            shadowOf(Looper.getMainLooper()).idle();

            ShadowWebView.LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
            if (page == null) {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                // Reports the activity that was opened instead, such as the address page, and the
                // latest toast, if there is one.
                System.out.println("No checkout page was shown."
                        + (next != null ? " The app opened " + next.getComponent().getShortClassName() : "")
                        + (ShadowToast.getTextOfLatestToast() != null ? " Message: " + ShadowToast.getTextOfLatestToast() : ""));
                return;
            }
            // Robolectric's WebView never finishes loading: do what it would, with the page's <title>
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page.data);
            if (title.find()) {
                try {
                    // ShadowWebView.getTitle() answers this field; it has no setter
                    ReflectionHelpers.setField(shadow, "originalUrl", title.group(1).trim());
                } catch (RuntimeException ignored) {
                    // another Robolectric: the title stays as the shadow gives it
                }
            }
            // Calling the activity's own WebViewClient delivers the page-finished event that the
            // shadow never sends.
            shadow.getWebViewClient().onPageFinished(webView, page.baseUrl);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
            System.out.println("Page given to the WebView (base URL " + page.baseUrl + "):");
            System.out.println(page.data);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
