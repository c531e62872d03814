/*
 * A WebChromeClient that keeps the activity it serves for subclasses to use. It overrides nothing
 * itself.
 */
package id.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The app's WebChromeClient, bound to the activity that shows the page.
 */
public class MyWebChromeClient extends WebChromeClient {
    protected final Activity activity;

    public MyWebChromeClient(Activity activity) {
        this.activity = activity;
    }
}
