/*
 * Shows the progress bar when a page starts loading. When the page finishes, it hides the bar and
 * shows the WebView. Both views come from setKostumWebClient.
 */
package id.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The app's WebViewClient: shows its progress bar while a page loads.
 */
public class MyWebClient extends WebViewClient {
    protected final Activity activity;
    private ProgressBar progressBar;
    private WebView webView;

    public MyWebClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Optional. Until it is called, or if it is given nulls, the page callbacks skip those views.
     */
    public void setKostumWebClient(ProgressBar progressBar, WebView webView) {
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (webView != null) {
            // The WebView is made visible only after a page has finished, so a layout can keep it
            // hidden while it loads.
            webView.setVisibility(View.VISIBLE);
        }
    }
}
