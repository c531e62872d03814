/*
 * Sends one multipart POST as soon as an instance is built and reports the outcome on the UI
 * thread to an AsyncTaskCompleteListener. Both constructors store their arguments and then call
 * buatHttpCall with the map's "url" entry. That entry is taken out of the map, so every remaining
 * entry becomes a form field, and keys containing "filename" are uploaded as image files. Fixed
 * fields are then appended, plus the session fields when a user id is stored. The response is
 * either forwarded raw (isGet) or read as JSON whose "status" picks a toast, a logout or a
 * listener call.
 */
package co.pelrovel;

import android.app.Activity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequesterNew {

    private final Activity activity;
    private final int serviceCode;
    /**
     * Form fields supplied by the caller; the same map object is changed, since its "url" entry is
     * removed before sending.
     */
    private final Map<String, String> map;
    private final AsyncTaskCompleteListener mAsynclistener;
    String url;
    /**
     * Only changes how a successful body is handled: true forwards it untouched with no JSON
     * checks. The request is a POST either way.
     */
    private boolean isGet = false;
    /**
     * Used as the content type for every file part, whatever the file's real format.
     */
    final MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

    /**
     * isGet stays false here, so successful bodies go through the JSON status checks. The request
     * starts inside the constructor, so the listener must be ready before construction.
     */
    public HttpRequesterNew(final Activity activity, final Map<String, String> map,
                            final int serviceCode, final AsyncTaskCompleteListener mAsynclistener) {
        this.map = map;
        this.serviceCode = serviceCode;
        this.activity = activity;
        this.mAsynclistener = mAsynclistener;
        buatHttpCall(this.map.get("url"));
    }

    /**
     * Same as the first constructor, but lets the caller choose raw forwarding of the body.
     */
    public HttpRequesterNew(final Activity activity, final Map<String, String> map,
                            final int serviceCode, final AsyncTaskCompleteListener mAsynclistener, Boolean isGet) {
        this.map = map;
        this.serviceCode = serviceCode;
        this.activity = activity;
        this.mAsynclistener = mAsynclistener;
        this.isGet = isGet;
        buatHttpCall(this.map.get("url"));
    }

    /**
     * Runs last in each constructor because the callbacks read activity, mAsynclistener,
     * serviceCode and isGet.
     */
    private void buatHttpCall(String s) {
        this.url = s;
        // Removed before the loop so the URL is not also sent as a form field.
        this.map.remove("url");

        // With a null activity nothing is sent and the listener is never called.
        if (activity != null) {
            // A new client is built for every request, with a disk cache in the app cache dir of
            // 10 * 1024 * 1024 = 10,485,760 bytes. Connect and write time out after 20 s, read
            // after 30 s.
            OkHttpClient client = new OkHttpClient.Builder()
                    .cache(new Cache(activity.getCacheDir(), 10 * 1024 * 1024))
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(new CacheInterceptor())
                    .build();

            MultipartBody.Builder mtsb = new MultipartBody.Builder();
            mtsb.setType(MultipartBody.FORM);

            if (this.map.size() > 0) {
                for (String m : this.map.keySet()) {
                    if (this.map.get(m) != null) {
                        // The value of such a key is treated as a path on disk. For example,
                        // "foto_filename" mapped to "/x/y.jpg" becomes a file part named
                        // "foto_filename" with the file name "y.jpg".
                        if (m.contains("filename")) {
                            File file = new File(this.map.get(m));
                            mtsb.addFormDataPart(m, file.getName(), RequestBody.create(MEDIA_TYPE_IMAGE, file));
                        } else {
                            mtsb.addFormDataPart(m, this.map.get(m));
                        }
                    } else {
                        // A null value ends the whole method: no request is sent and the listener
                        // hears nothing.
                        return;
                    }
                }
            }
            // Fixed fields sent on every request, after the caller's entries.
            mtsb.addFormDataPart("r", activity.getString(R.string.width_sign_title));

            // Session fields are added only when the stored user id is neither "none" nor empty.
            if (!GueUtils.id_user(activity).equals("none") && !GueUtils.id_user(activity).equals("")) {
                mtsb.addFormDataPart("id_user", GueUtils.id_user(activity));
                mtsb.addFormDataPart("token", GueUtils.token(activity));
            }

            mtsb.addFormDataPart("pkg", activity.getPackageName());
            mtsb.addFormDataPart("api", "69");

            MultipartBody mtrq = mtsb.build();
            // enqueue runs the call asynchronously; its callbacks arrive on an OkHttp background
            // thread, which is why the UI work is posted with runOnUiThread.
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(mtrq)
                    .build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // When the activity is finishing, nothing happens: the progress dialog is not
                    // removed and onTimeOut is not called.
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GueUtils.removeSimpleProgressDialog();
                                String pesan = "Pastikan internet anda berjalan dengan baik";
                                Toasty.error(activity, pesan, Toasty.LENGTH_SHORT, true).show();
                                // Called for any IOException from the call, not only for timeouts.
                                if (mAsynclistener != null)
                                    mAsynclistener.onTimeOut();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // string() reads and closes the body, so it is read once here, on the
                    // background thread, before switching threads.
                    String res = response.body().string();
                    boolean status = response.isSuccessful();
                    // With no listener, all UI work is skipped, including removal of the progress
                    // dialog.
                    if (!activity.isFinishing() && mAsynclistener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GueUtils.removeSimpleProgressDialog();
                                // A non-2xx response only shows a generic warning; the listener is
                                // not called.
                                if (status) {
                                    if (isGet) {
                                        mAsynclistener.onTaskCompleted(res, serviceCode);
                                    } else {
                                        try {
                                            JSONObject jObjData = new JSONObject(res);
                                            // The status checks run in order and the first match
                                            // wins; a known error status never reaches the
                                            // listener.
                                            if (jObjData.optString("status").equals("unauthorized")) {
                                                Toasty.error(activity, "Sesi login anda berubah, silahkan lakukan login ulang.", Toasty.LENGTH_LONG, true).show();
                                                GueUtils.logout(activity);
                                            } else if (jObjData.optString("status").equals("server_error")) {
                                                Toasty.warning(activity, "Maaf, terjadi kesalahan pada server", Toasty.LENGTH_LONG).show();
                                            } else if (jObjData.optString("status").equals("bad_request")) {
                                                Toasty.error(activity, "Terjadi kesalahan saat mengirim data, coba lakukan login ulang.", Toasty.LENGTH_LONG).show();
                                            } else if (jObjData.optString("status").equals("no_package")) {
                                                Toasty.error(activity, "Nama package aplikasi berubah, tidak ada data yang diterima", Toasty.LENGTH_LONG).show();
                                            } else if (jObjData.optBoolean("override_status_respons", false) || jObjData.optString("status").equals("notify")) {
                                                if (jObjData.optString("status_notify").equals("error"))
                                                    Toasty.error(activity, jObjData.optString("pesan_notify"), Toasty.LENGTH_LONG).show();
                                                else if (jObjData.optString("status_notify").equals("warning"))
                                                    Toasty.warning(activity, jObjData.optString("pesan_notify"), Toasty.LENGTH_LONG).show();
                                                else if (jObjData.optString("status_notify").equals("info"))
                                                    Toasty.info(activity, jObjData.optString("pesan_notify"), Toasty.LENGTH_LONG).show();

                                                if (jObjData.optBoolean("lanjut_callback", false)) {
                                                    mAsynclistener.onTaskCompleted(res, serviceCode);
                                                }
                                            } else {
                                                // Both keys must be present. Every occurrence in the
                                                // raw text is replaced, including inside the
                                                // url_replace1 field itself. For example, with
                                                // url_replace1 "abc" and url_replace2 "xyz", a body
                                                // holding "abc/1" is forwarded with "xyz/1".
                                                if (jObjData.has("url_replace1") && jObjData.has("url_replace2")) {
                                                    String replaced = res.replace(jObjData.optString("url_replace1"), jObjData.optString("url_replace2"));
                                                    mAsynclistener.onTaskCompleted(replaced, serviceCode);
                                                } else {
                                                    mAsynclistener.onTaskCompleted(res, serviceCode);
                                                }
                                            }
                                        } catch (JSONException ex) {
                                            // A body that is not a JSON object gives a warning and
                                            // a logged error; the listener is not called.
                                            Toasty.warning(activity, "Terjadi kesalahan saat mengambil data", Toasty.LENGTH_LONG).show();
                                            GueUtils.logTryError(activity, ex, "Error Parse okhttpnew");
                                        }
                                    }
                                } else {
                                    Toasty.warning(activity, "Maaf, server kami saat ini sedang mengalami gangguan", Toasty.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Does nothing; its argument is ignored.
     */
    public static void longInfo(String str) {
    }

    /**
     * Installed as a network interceptor, so it rewrites each response that comes from the
     * network, not those served from the cache.
     */
    private static class CacheInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response originalResponse = chain.proceed(request);
            CacheControl cacheControl = new CacheControl.Builder()
                    .maxAge(15, TimeUnit.MINUTES)
                    .build();
            return originalResponse.newBuilder()
                    .removeHeader("Pragma")
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", cacheControl.toString())
                    .build();
        }
    }
}
