/*
 * Runs the app's HTTP requests and file downloads off the calling thread and reports the results
 * through listener callbacks. Static helpers wrap a listener in one of three AsyncTaskV2
 * subclasses and start it with executeOnPreferredExecutor. Each task's doInBackground returns a
 * JSON string: either the server's body, a built {"success": true}, or a built {"error": true,
 * "errorMessage": ...}. onPostExecute parses that string and picks the listener callback. Endpoint
 * URLs come from ApiEndpoints.toString, built on root URLs read once from a system property; the
 * form-post and download paths also attach app and device identity. cancelAsyncTask on each task
 * aborts its live call or stream.
 */
package com.alvolor.boilerplate.utils;

import android.os.AsyncTask;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.BuildConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the tasks keep their own per-request state in instance fields.
 */
public class FbbApi {

    /**
     * Read once at class load; setting the system property fbb.api.root replaces the default root.
     */
    public static String WEB_ROOT = System.getProperty("fbb.api.root", "https://www.api-host.example");
    /**
     * Derived during class initialisation, so assigning WEB_ROOT later changes neither this value
     * nor WEB_API_ROOT_PLAIN_MEME; ApiEndpoints appends paths such as /registerDevice to it.
     */
    public static String WEB_API_ROOT = WEB_ROOT + "/apiV1";
    /**
     * Reads the same property as WEB_ROOT, so when it is set both fields are equal; the defaults
     * differ only in scheme.
     */
    public static String ERP_TRIMMED_ROOT = System.getProperty("fbb.api.root", "http://www.api-host.example");

    /**
     * Second API root, used by two ApiEndpoints constants instead of WEB_API_ROOT.
     */
    public static String WEB_API_ROOT_PLAIN_MEME = WEB_ROOT + "/apiMpmbV1";

    /**
     * Returns the started task so the caller can later call cancelAsyncTask on it; results arrive
     * only through the listener.
     */
    public static ExecuteApiRequestAsyncTask executeApiRequest(SimpleApiRequestBaseListener listener) {
        ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = new ExecuteApiRequestAsyncTask(listener);
        executeApiRequestAsyncTask.executeOnPreferredExecutor();
        return executeApiRequestAsyncTask;
    }

    /**
     * Same pattern as executeApiRequest, for a listener that supplies a ready-built OkHttp body.
     */
    public static ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequest(SimpleMultipartApiRequestBaseListener listener) {
        ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequestAsyncTask = new ExecuteMultipartApiRequestAsyncTask(listener);
        executeMultipartApiRequestAsyncTask.executeOnPreferredExecutor();
        return executeMultipartApiRequestAsyncTask;
    }

    /**
     * Same pattern again; onBeforeStart fires from the task's onPreExecute.
     */
    public static DownloadFileAsyncTask downloadFileFromNetwork(DownloadFileListener listener) {
        DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(listener);
        downloadFileAsyncTask.executeOnPreferredExecutor();
        return downloadFileAsyncTask;
    }

    /**
     * Blocking download of urlStr into localFilePath on the calling thread, with the same headers
     * as DownloadFileAsyncTask. Every exception is caught, so it never throws. It returns a JSON
     * string with success true, or error true plus the quoted exception text.
     */
    public static String downloadFileFromNetworkSync(String urlStr, String localFilePath) {

        try {
            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();

            // Headers are best effort: an exception here is logged, the headers after the failing
            // one are skipped, and the download still goes ahead.
            try {
                UserRegistrationManager urm = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                if (urm != null && urm.isUserRegistered()) {
                    // Sent only for a registered user; both this and X-Device-Unique-Id carry the
                    // device unique id.
                    urlConnection.addRequestProperty("Authorization", "Basic " + urm.getDeviceUniqueId());
                    urlConnection.addRequestProperty("X-Device-Unique-Id", urm.getDeviceUniqueId());
                }
                urlConnection.addRequestProperty("X-App-Id", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                urlConnection.addRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));

                if (FbbApplication.isRrmVersion()) {
                    urlConnection.addRequestProperty("X-Is-Rrm", "1");
                }

                // Exactly one of X-Is-Mtm or X-Is-Mtie is sent, chosen by isMtmOld.
                if (FbbApplication.isMtmOld()) {
                    urlConnection.addRequestProperty("X-Is-Mtm", "1");
                } else {
                    urlConnection.addRequestProperty("X-Is-Mtie", "1");
                }

            } catch (Exception ex) {
                log("Error adding headers to fbb api download sync : " + ex);
            }


            // All request properties must be added before connect, since URLConnection rejects
            // them once connected.
            urlConnection.connect();
            // getContentLength gives -1 when the server sends no length.
            int fileLength = urlConnection.getContentLength();

            // The body is read from urlConnection, so the headers added above are sent with this
            // read and only one request is made.
            InputStream input = new BufferedInputStream(urlConnection.getInputStream());
            OutputStream output = new FileOutputStream(localFilePath);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int lastProgress = 0;
            // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
            while ((count = input.read(data)) != -1) {
                total += count;
                // Percent received, e.g. 2048 of 8192 bytes gives 2048*100/8192 = 25; total is a
                // long, so total*100 does not overflow for large files.
                int progress = (int) (total * 100 / fileLength);
                if (lastProgress != progress) {
                    lastProgress = progress;
                }
                output.write(data, 0, count);
            }

            // Flushing before close makes the last buffered bytes reach the file before success is
            // reported.
            output.flush();
            output.close();
            input.close();

            // Same success shape as DownloadFileAsyncTask returns, so callers can parse both the
            // same way.
            return "{\"success\" : true}";

        } catch (Exception ex) {
            ex.printStackTrace();
            FbbApi.log(" Exp in download file " + ex.getMessage());
            ex.printStackTrace();
            // JSONObject.quote escapes quotes and backslashes in the message, so the string stays
            // valid JSON.
            return " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(ex.toString()) + " } ";
        }
    }

    /**
     * Posts the listener's OkHttp RequestBody to its endpoint and hands back the raw response
     * body. Unlike ExecuteApiRequestAsyncTask, it adds no app or device fields.
     */
    public static class ExecuteMultipartApiRequestAsyncTask extends AsyncTaskV2<String, String, String> {

        SimpleMultipartApiRequestBaseListener listener = null;
        /**
         * Each task instance builds its own OkHttpClient.
         */
        OkHttpClient client = new OkHttpClient();
        /**
         * The in-flight call; it is set before execute and cleared on every exit from
         * doInBackground, so cancelAsyncTask only finds one while a request is running.
         */
        Call currentHttpCall = null;


        public ExecuteMultipartApiRequestAsyncTask(SimpleMultipartApiRequestBaseListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task gives the listener no callbacks at all, not even
            // onApiRequestAlways.
            if (isCancelled()) {
                return;
            }
            try {

                JSONObject resultObj = new JSONObject(result);

                // Only the presence of the success key is checked, not its value; server bodies
                // and the error strings built in doInBackground both pass through this parse.
                if (resultObj.has("success")) {


                    // The callback type depends on which sub-interface the listener implements; a
                    // listener implementing neither gets no done call, only onApiRequestAlways. A
                    // missing result key passes null.
                    if (listener instanceof SimpleMultipartApiRequestExpectingObjectListener) {
                        ((SimpleMultipartApiRequestExpectingObjectListener) listener).onApiRequestDone((resultObj.has("result")) ? resultObj.getJSONObject("result") : null);
                    } else if (listener instanceof SimpleMultipartApiRequestExpectingArrayListener) {
                        ((SimpleMultipartApiRequestExpectingArrayListener) listener).onApiRequestDone((resultObj.has("result")) ? resultObj.getJSONArray("result") : null);
                    }

                } else {
                    // getString throws when errorMessage is absent; that JSONException lands in
                    // the catch below, which reports a friendly message instead.
                    listener.onApiRequestError(resultObj.getString("errorMessage"));
                }
            } catch (Exception ex) {
                // Reached when result is not valid JSON, or when result has the wrong type, e.g.
                // an array for an object listener.
                listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(ex));
                ex.printStackTrace();
            }

            // Runs after success and after every error branch, always with the raw result string.
            listener.onApiRequestAlways(result);
        }

        @Override
        protected String doInBackground(String... params) {


            try {

                // The endpoint's toString gives the full URL.
                String apiUrlString = listener.getApiRequestEndPoint().toString();


                // Always a POST carrying the listener's body.
                Request request = new Request.Builder()
                        .url(apiUrlString)
                        .post(listener.getApiRequestPayloadBody())
                        .build();
                currentHttpCall = client.newCall(request);
                // execute blocks this background thread until the response arrives; if
                // cancelAsyncTask cancels the call, execute throws into the catch below.
                Response response = currentHttpCall.execute();

                // Status codes outside 200 to 299 become an error JSON, so onPostExecute takes its
                // error branch.
                if (!response.isSuccessful()) {
                    log("Error in ExecuteMultipartApiRequest (" + listener.getApiRequestEndPoint() + " - -1) " + response);
                    currentHttpCall = null;
                    return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Unexpected code " + response) + " }";
                }
                // Reads the whole body into memory and returns it unparsed.
                String resultStr = response.body().string();
                currentHttpCall = null;
                return resultStr;


            } catch (Exception ex) {
                currentHttpCall = null;

                // Any failure, including a cancelled call, is returned as an error JSON rather
                // than thrown.
                return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(ex)) + " }";
            }

        }

        /**
         * Multipart and form-post requests use EXECUTORS.PARALLEL; downloads use
         * EXECUTORS.SIMULTANEOUS.
         */
        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            // Only aborts the network call; the status check skips tasks that have already
            // finished.
            if (currentHttpCall != null && getStatus() != Status.FINISHED) {
                currentHttpCall.cancel();
            }

        }
    }

    /**
     * Sends the listener's config as a URL-encoded form POST. The single field, source, holds the
     * JSON {"config": ...} after app and device fields are added. The response body comes back as
     * a string.
     */
    public static class ExecuteApiRequestAsyncTask extends AsyncTaskV2<String, String, String> {

        SimpleApiRequestBaseListener listener = null;
        /**
         * The payload as last sent, including the added fields.
         */
        JSONObject config = null;
        /**
         * Kept in a field so cancelAsyncTask can reach the live connection from another thread.
         */
        HttpURLConnection httpURLConnection = null;
        /**
         * Set by cancelAsyncTask's helper thread; once true, onPostExecute skips every listener
         * callback.
         */
        boolean isCancelledForcefully = false;


        public ExecuteApiRequestAsyncTask(SimpleApiRequestBaseListener listener) {
            this.listener = listener;
            this.isCancelledForcefully = false;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            // Logs before the cancel check, so cancelled requests are traced too.
            FbbApi.log("onPostExecute  (" + isCancelledForcefully + ") " + listener.getApiRequestEndPoint() + " ,, \n" + result);
            if (isCancelledForcefully) {
                return;
            }
            try {

                JSONObject resultObj = new JSONObject(result);

                if (resultObj.has("success")) {


                    if (listener instanceof SimpleApiRequestExpectingObjectListener) {
                        ((SimpleApiRequestExpectingObjectListener) listener).onApiRequestDone((resultObj.has("result")) ? resultObj.getJSONObject("result") : null);
                    } else if (listener instanceof SimpleApiRequestExpectingArrayListener) {
                        ((SimpleApiRequestExpectingArrayListener) listener).onApiRequestDone((resultObj.has("result")) ? resultObj.getJSONArray("result") : null);
                    }

                } else {
                    // optString falls back to a fixed message, so an error object without
                    // errorMessage still reaches onApiRequestError.
                    listener.onApiRequestError(resultObj.optString("errorMessage", "Failed to execute Api Request"));
                }
            } catch (Exception ex) {
                // Reached when result is not JSON, or when result has the wrong type for the
                // listener.
                listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(ex));
                ex.printStackTrace();
            }

            listener.onApiRequestAlways(result);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays -1 when the failure happens before a response code is read; the error log
            // shows that value.
            int responseCode = -1;
            try {

                URL url = new URL(listener.getApiRequestEndPoint().toString());

                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 30 seconds, given in milliseconds.
                httpURLConnection.setReadTimeout(30 * 1000);
                httpURLConnection.setConnectTimeout(30 * 1000);
                // The method and the input/output flags must be set before getOutputStream below,
                // which opens the connection.
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream os = httpURLConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                try {
                    // If the listener throws JSONException while building config, the catch below
                    // handles it and config stays null. The request is still sent, without config.
                    config = listener.getApiRequestPayloadConfig();

                    if (config != null) {
                        try {
                            // put replaces existing keys, so these fields overwrite any same-named
                            // keys the listener set.
                            config.put("_appId", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                            config.put("_appVersionCode", BuildConfig.VERSION_CODE);

                            if (FbbApplication.isRrmVersion()) {
                                config.put("_isRrm", "1");
                            }

                            if (FbbApplication.isMtmOld()) {
                                config.put("_isMtm", "1");
                            } else {
                                config.put("_isMtie", "1");
                            }

                            // Device fields are added only when the manager is available. Each
                            // admin flag is sent only when true, never as false.
                            UserRegistrationManager urm = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                            if (urm != null) {
                                if (urm.isUserRegistered()) {
                                    config.put("_deviceUniqueId", urm.getDeviceUniqueId());
                                }
                                if (urm.isTrendingAdmin()) {
                                    config.put("_isTrendingAdmin", true);
                                }
                                if (urm.isTemplateAdmin()) {
                                    config.put("_isTemplateAdmin", true);
                                }
                                if (urm.isConnectedWithFacebook()) {
                                    config.put("_email", urm.getFacebookUserEmail());
                                }
                            }
                        } catch (Exception ex) {
                            // Extra request fields are optional; send whatever was added
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }


                // Wrapping gives the shape {"config": {...}}; with no config the JSON is {}, and
                // the encoded body is source=%7B%7D.
                JSONObject finalObj = new JSONObject();

                if (config != null) {
                    finalObj.put("config", config);
                }

                // URLEncoder applies form encoding to the JSON, e.g. a space becomes + and a
                // double quote becomes %22.
                writer.write(URLEncoder.encode("source", "UTF-8")
                        + "=" + URLEncoder.encode(finalObj.toString(), "UTF-8"));

                // The body must be fully written and the stream closed before getResponseCode,
                // which waits for the server's reply.
                writer.flush();
                writer.close();
                os.close();

                responseCode = httpURLConnection.getResponseCode();

                // Only 200 counts as success; any other code, e.g. 201 or 404, becomes an error
                // JSON whose message includes the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    // readLine drops line breaks, so a multi-line body is joined into one line,
                    // which JSON parsing tolerates.
                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = in.readLine()) != null) {

                        sb.append(line);
                    }

                    return sb.toString();
                } else {
                    return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }


            } catch (Exception ex) {
                // Every failure, including a stream closed by cancelAsyncTask, ends here as an
                // error JSON; onPostExecute then ignores it if isCancelledForcefully is set.
                log("Error in ExecuteApiRequest (" + listener.getApiRequestEndPoint() + " - " + responseCode + ") " + ex.toString());
                ex.printStackTrace();
                return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(ex)) + " }";
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Does nothing before the connection exists or after the task has finished.
            if (httpURLConnection != null && getStatus() != Status.FINISHED) {
                // The flag and the stream close both happen on a new thread, so cancelAsyncTask
                // returns at once without touching the connection itself.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Set before any stream call, so the flag holds even if a call below
                            // throws.
                            isCancelledForcefully = true;
                            log("============= Closing os for " + listener.getApiRequestEndPoint() + " ============= " + httpURLConnection.getOutputStream());
                            // Exceptions from these stream calls are swallowed, so cancellation is
                            // best effort.
                            if ((httpURLConnection != null) && (httpURLConnection.getOutputStream() != null)) {
                                httpURLConnection.getInputStream().close();
                            }
                        } catch (Exception ex) {

                        }
                        log("============= Done cancelAsyncTask for api " + listener.getApiRequestEndPoint() + " =============");

                    }
                };

                new Thread(r).start();

            }
        }
    }

    /**
     * Every log line in this class goes through FbbUtils.log under the FbbApi tag.
     */
    public static void log(String log) {
        FbbUtils.log("FbbApi", log);
    }

    /**
     * Downloads the listener's URL to its target path, publishing whole-percent progress as it
     * goes. The listener supplies the URL, the path and a fallback length, and receives start,
     * progress, failure or success, and always callbacks.
     */
    public static class DownloadFileAsyncTask extends AsyncTaskV2<String, Integer, String> {

        final DownloadFileListener listener;
        /**
         * The open response stream, kept in a field so cancelAsyncTask can close it from another
         * thread; set to null after a normal finish.
         */
        InputStream input;

        public DownloadFileAsyncTask(DownloadFileListener listener) {
            this.listener = listener;
            log("DownloadFileAsyncTask for : " + listener.getDownloadUrl());
        }

        /**
         * onBeforeStart runs here, before any network work begins.
         */
        @Override
        protected void onPreExecute() {
            log("DownloadFileAsyncTask onPreExecute : " + listener.getDownloadUrl());
            listener.onBeforeStart();
        }


        @Override
        protected String doInBackground(String... params) {

            try {

                log("Opening connection : " + listener.getDownloadUrl());

                URL url = new URL(listener.getDownloadUrl());
                URLConnection urlConnection = url.openConnection();

                log("connection opened : " + listener.getDownloadUrl());


                // Same best-effort headers as downloadFileFromNetworkSync.
                try {
                    UserRegistrationManager urm = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                    if (urm != null && urm.isUserRegistered()) {
                        urlConnection.addRequestProperty("Authorization", "Basic " + urm.getDeviceUniqueId());
                        urlConnection.addRequestProperty("X-Device-Unique-Id", urm.getDeviceUniqueId());
                    }

                    urlConnection.addRequestProperty("X-App-Id", "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                    urlConnection.addRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));

                    if (FbbApplication.isRrmVersion()) {
                        urlConnection.addRequestProperty("X-Is-Rrm", "1");
                    }

                    if (FbbApplication.isMtmOld()) {
                        urlConnection.addRequestProperty("X-Is-Mtm", "1");
                    } else {
                        urlConnection.addRequestProperty("X-Is-Mtie", "1");
                    }
                } catch (Exception ex) {
                    log("Error adding headers to fbb api download async : " + ex);
                }


                log("Going to connect to : " + url);

                urlConnection.connect();

                log("connected to : " + url);

                int fileLength = urlConnection.getContentLength();

                // With no server length, the listener's size is used; e.g. -1 from the server and
                // 8192 from the listener means progress is measured against 8192.
                if (fileLength < 0) {
                    fileLength = listener.getFileLengthInBytes();
                }

                log("fileLength to download : " + fileLength);

                String localFilePath = listener.getFilePathToSave();



                // Stored in the field before the read loop, so a cancel during the loop can close
                // it.
                input = new BufferedInputStream(urlConnection.getInputStream());

                log("stream opened for : " + url);

                OutputStream output = new FileOutputStream(localFilePath);
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                int lastProgress = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress against fileLength, e.g. 4096 of 8192 bytes gives 50.
                    int progress = (int) (total * 100 / fileLength);
                    // publishProgress fires only when the whole percent changes, so there is at
                    // most one update per percent value rather than one per chunk.
                    if (lastProgress != progress) {
                        lastProgress = progress;
                        publishProgress(progress);
                    }
                    output.write(data, 0, count);
                }

                log("all bytes received from : " + url);

                output.flush();
                output.close();
                input.close();
                // Cleared so a later cancelAsyncTask finds no stream to close.
                input = null;

                return "{\"success\" : true}";

            } catch (Exception ex) {
                ex.printStackTrace();
                FbbApi.log(" Exp in download file " + ex.getMessage());
                ex.printStackTrace();
                // Same error shape as the sync download; the leading space does not affect JSON
                // parsing.
                return " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(ex.toString()) + " } ";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // cancelAsyncTask calls cancel(true), so a task cancelled that way skips every
            // listener callback here.
            if (isCancelled()) {
                return;
            }

            try {
                JSONObject resultJSONObject = new JSONObject(result);

                // The errorMessage key alone decides failure.
                if (resultJSONObject.has("errorMessage")) {
                    listener.onDownloadFailed(resultJSONObject.getString("errorMessage"));
                } else {
                    listener.onDownloadSuccessful();
                }

                // Runs after either branch, but not when result fails to parse, since that catch
                // only prints the trace.
                listener.onDownloadAlways(result);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Forwards the single whole-percent value passed to publishProgress.
            listener.onDownloadProgress(progress[0]);
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Nothing to do once the task has finished.
            if (getStatus() == Status.FINISHED) {
                return;
            }
            // cancel(true) marks the task cancelled so onPostExecute skips the listener. Closing
            // the stream below makes a read blocked on it fail, which a thread interrupt alone
            // does not do for plain blocking streams.
            cancel(true);
            // Copied into a final local, so the helper thread closes the stream seen now even if
            // the field is later set to null.
            final InputStream inputToClose = input;
            if (inputToClose != null) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            inputToClose.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // start() runs the close on its own thread, so this call does not block on it.
                t.start();
            }
        }
    }


    /**
     * Contract for multipart requests: the listener supplies the endpoint and the ready-built
     * body. It then gets onApiRequestError or onApiRequestDone, followed by onApiRequestAlways.
     */
    public interface SimpleMultipartApiRequestBaseListener {
        public ApiEndpoints getApiRequestEndPoint();

        public RequestBody getApiRequestPayloadBody();

        public void onApiRequestError(String errorMessage);

        public void onApiRequestAlways(String result);

        public void onApiRequestProgress(int percentage);
    }

    /**
     * Receives the value under result as a JSONObject, or null when that key is absent.
     */
    public interface SimpleMultipartApiRequestExpectingObjectListener extends SimpleMultipartApiRequestBaseListener {
        public void onApiRequestDone(JSONObject result);
    }

    /**
     * Receives the value under result as a JSONArray, or null when that key is absent.
     */
    public interface SimpleMultipartApiRequestExpectingArrayListener extends SimpleMultipartApiRequestBaseListener {
        public void onApiRequestDone(JSONArray result);
    }


    /**
     * Contract for form-post requests; the listener supplies the endpoint and the config object
     * that is sent under source.
     */
    public interface SimpleApiRequestBaseListener {
        public ApiEndpoints getApiRequestEndPoint();

        /**
         * May return null; config is then left out and source carries an empty JSON object. A
         * thrown JSONException is handled the same way.
         */
        public JSONObject getApiRequestPayloadConfig() throws JSONException;

        public void onApiRequestError(String errorMessage);

        public void onApiRequestAlways(String result);
    }

    public interface SimpleApiRequestExpectingObjectListener extends SimpleApiRequestBaseListener {
        public void onApiRequestDone(JSONObject result);
    }

    /**
     * A listener implementing neither this nor the object variant gets only the error and always
     * callbacks.
     */
    public interface SimpleApiRequestExpectingArrayListener extends SimpleApiRequestBaseListener {
        public void onApiRequestDone(JSONArray result);
    }

    /**
     * Unless the task is cancelled, callbacks come in this order: onBeforeStart, then
     * onDownloadProgress zero or more times, then onDownloadFailed or onDownloadSuccessful, then
     * onDownloadAlways.
     */
    public interface DownloadFileListener {
        public void onBeforeStart();

        public String getDownloadUrl();

        /**
         * Used only when the server sends no Content-Length. A value of 0 makes the progress
         * division throw ArithmeticException, and the download then ends in onDownloadFailed.
         */
        public int getFileLengthInBytes();

        public String getFilePathToSave();

        public void onDownloadProgress(int progress);

        public void onDownloadFailed(String errorMessage);

        public void onDownloadSuccessful();

        public void onDownloadAlways(String result);
    }

    /**
     * Server operations; toString maps each one to its URL, which the request tasks use for both
     * the connection and their log lines.
     */
    public enum ApiEndpoints {
        REGISTER_DEVICE, UPDATE_CURRENT_APP_VERSION_IN_ERP, REPORT_APP_CRASH, GET_LATEST_PROMO_DETAILS,
        GET_LATEST_APP_VERSION_DETAILS, UPDATE_LAST_SEEN_OF_DEVICE, TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK,
        ADD_EXPORTED_IMAGE_AS_TRENDING, REMOVE_EXPORTED_IMAGE_FROM_TRENDING, GET_TRENDING_WORKS,
        GET_FACEBOOK_PAGE_POSTS, GET_FACEBOOK_PAGE_POSTS_GIF, GET_ALL_BACKGROUND_FRAMES_DATA,
        GET_ALL_CLIP_ARTS_DATA, GET_ALL_CUSTOM_FONTS_DATA, GET_ALL_TAGGED_IMAGE_TAGS, GET_TAGGED_IMAGES,
        TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK, GET_ALL_TEMPLATES_DATA, UPLOAD_TEMPLATE, GET_ERP_UPDATES,
        GET_LATEST_ERP_UPDATE, GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION, GET_WATERMARKS,
        GET_ALL_QUOTES_DATA, GET_ALL_PATTERNS_DATA, INSERT_WATERMARK_REMOVAL_HISTORY,
        UPLOAD_CURRENT_TRANSLITERATION_CACHE_TO_SERVER, DO_UNICODE_CONVERSION,
        UPLOAD_CURRENT_MY_WORKS_INFO_TO_SERVER, UPDATE_FACEBOOK_LOGIN_INFORMATION,
        COMMUNITY_TEMPLATES_API__GET_AUTHOR_INFO,
        COMMUNITY_TEMPLATES_API__DO_FOLLOW_AUTHOR, COMMUNITY_TEMPLATES_API__DO_UNFOLLOW_AUTHOR,
        TRACK_ERP_UPDATE_ACTION_STATUS, INSERT_USER_SUBMITTED_TAGGED_IMAGE, SUBMIT_FEEDBACK;

        /**
         * Every constant has a case, so the trailing null is reached only by a constant added
         * without one.
         */
        @Override
        public String toString() {
            switch (this) {
                case REGISTER_DEVICE:
                    return WEB_API_ROOT + "/registerDevice";
                case UPDATE_CURRENT_APP_VERSION_IN_ERP:
                    return WEB_API_ROOT + "/updateCurrentAppVersionInErp";
                case REPORT_APP_CRASH:
                    return WEB_API_ROOT + "/reportAppCrash";
                case GET_LATEST_PROMO_DETAILS:
                    return WEB_API_ROOT + "/getLatestPromoDetails";
                case UPDATE_LAST_SEEN_OF_DEVICE:
                    return WEB_API_ROOT + "/updateLastSeenOfDevice";
                case INSERT_WATERMARK_REMOVAL_HISTORY:
                    return WEB_API_ROOT + "/insertWatermarkRemovalHistory";
                case GET_LATEST_APP_VERSION_DETAILS:
                    return WEB_API_ROOT + "/getLatestAppVersionDetails";
                case ADD_EXPORTED_IMAGE_AS_TRENDING:
                    return WEB_API_ROOT + "/addExportedImageAsTrending";
                case REMOVE_EXPORTED_IMAGE_FROM_TRENDING:
                    return WEB_API_ROOT + "/removeExportedImageFromTrending";
                case GET_TRENDING_WORKS:
                    return WEB_API_ROOT + "/getTrendingWorks";
                case GET_ALL_BACKGROUND_FRAMES_DATA:
                    return WEB_API_ROOT + "/getAllBackgroundFramesData";
                case GET_ALL_CLIP_ARTS_DATA:
                    return WEB_API_ROOT + "/getAllClipArtsData";
                case GET_ALL_TEMPLATES_DATA:
                    return WEB_API_ROOT + "/getAllTemplatesData";
                case GET_ALL_TAGGED_IMAGE_TAGS:
                    return WEB_API_ROOT + "/getAllTaggedImageTags";
                case GET_TAGGED_IMAGES:
                    return WEB_API_ROOT + "/getTaggedImages";
                case GET_ERP_UPDATES:
                    return WEB_API_ROOT + "/getErpUpdates";
                case GET_LATEST_ERP_UPDATE:
                    return WEB_API_ROOT + "/getLatestErpUpdate";
                case GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION:
                    return WEB_API_ROOT + "/getLatestErpUpdateForDailyNotification";
                case GET_WATERMARKS:
                    return WEB_API_ROOT + "/getWatermarks";
                case GET_ALL_QUOTES_DATA:
                    return WEB_API_ROOT + "/getAllQuotesData";
                case GET_ALL_PATTERNS_DATA:
                    return WEB_API_ROOT + "/getAllPatternsData";
                case GET_ALL_CUSTOM_FONTS_DATA:
                    return WEB_API_ROOT + "/getAllCustomFontsData";
                case TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK:
                    return WEB_API_ROOT + "/toggleFavoriteStatusOfTrendingWork";
                case TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK:
                    return WEB_API_ROOT + "/toggleVerifiedStatusOfTrendingWork";
                case UPLOAD_TEMPLATE:
                    return WEB_API_ROOT + "/uploadTemplate";
                case GET_FACEBOOK_PAGE_POSTS:
                    return WEB_API_ROOT + "/getFacebookPagePosts";
                case GET_FACEBOOK_PAGE_POSTS_GIF:
                    return WEB_API_ROOT + "/getFacebookPagePosts_Gif";
                case SUBMIT_FEEDBACK:
                    return WEB_API_ROOT + "/submitFeedback";
                case TRACK_ERP_UPDATE_ACTION_STATUS:
                    return WEB_API_ROOT + "/trackErpUpdateActionStatus";
                case UPDATE_FACEBOOK_LOGIN_INFORMATION:
                    return WEB_API_ROOT + "/updateFacebookLoginInformation";
                // These three constants share the getAllTemplatesData path.
                case COMMUNITY_TEMPLATES_API__GET_AUTHOR_INFO:
                case COMMUNITY_TEMPLATES_API__DO_FOLLOW_AUTHOR:
                case COMMUNITY_TEMPLATES_API__DO_UNFOLLOW_AUTHOR:
                    return WEB_API_ROOT + "/getAllTemplatesData";
                // This and INSERT_USER_SUBMITTED_TAGGED_IMAGE are the only URLs built on
                // WEB_API_ROOT_PLAIN_MEME.
                case UPLOAD_CURRENT_TRANSLITERATION_CACHE_TO_SERVER:
                    return WEB_API_ROOT_PLAIN_MEME + "/uploadCurrentTranliterationCacheToServer";
                case DO_UNICODE_CONVERSION:
                    return WEB_API_ROOT + "/doUnicodeConversion";
                case UPLOAD_CURRENT_MY_WORKS_INFO_TO_SERVER:
                    return WEB_API_ROOT + "/uploadCurrentMyWorksInfoToServer";
                case INSERT_USER_SUBMITTED_TAGGED_IMAGE:
                    return WEB_API_ROOT_PLAIN_MEME + "/insertUserSubmittedTaggedImage";
            }
            return null;
        }
    }

}
