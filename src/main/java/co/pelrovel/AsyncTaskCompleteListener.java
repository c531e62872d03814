/*
 * One listener may serve several requests by branching on serviceCode, and onTimeOut reports the
 * other outcome.
 */
package co.pelrovel;

/**
 * Receives the answers of HttpRequesterNew on the UI thread, tagged with the caller's request code.
 */
public interface AsyncTaskCompleteListener {
    void onTaskCompleted(String result, int serviceCode);

    void onTimeOut();
}
