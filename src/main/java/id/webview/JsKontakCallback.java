/*
 * Callback through which a picker returns a key and the chosen value.
 */
package id.webview;

/**
 * Hands a picked value back to the screen that opened a picker, e.g. DialogScanner gives
 * ("hasil_scan", the scanned text).
 */
public interface JsKontakCallback {
    void onKontakSelected(String key, String value);
}
