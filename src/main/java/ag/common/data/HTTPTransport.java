/*
 * Sends the app's REST requests with the loopj AsyncHttpClient, or with a blocking
 * HttpURLConnection for apiSync, against a base address read from resources on first use. Every
 * entry first turns a path-segment array and an optional query map into a full URL through url(),
 * which may attach the access token from Auth or from the stored preference. Each asynchronous
 * request gets its own fresh client with a 50-second timeout and, for most methods, a user agent
 * and language headers. All of them route their outcome through the handler built by callBack,
 * which decodes the body, clears or raises the shared error display under code 2 and calls the
 * LoaderAll callback. Form requests send RequestParams, while object bodies are serialised to JSON
 * with Gson.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

public class HTTPTransport {

    private static final String TAG = HTTPTransport.class.getSimpleName();

    /**
     * Filled from R.string.apiUrl by the first url() call if still null; shared by every instance
     * and also read by onFailure to hide the host.
     */
    public static String api;
    protected static String acceptLanguage;

    /**
     * loopj reads setTimeout in milliseconds, so 50000 is fifty seconds.
     */
    private final int timeOut = 50000;

    public static boolean tokenExist() {
        // A live Auth.currentToken always counts; otherwise the stored "token" preference is
        // checked only when no activity is available, and with an activity present the result is
        // false.
        return Auth.currentToken != null ? true :
                WinTools.getActivity() == null ? !GlobalVar.GlobalVars()
                        .getPrefStr("token").equals("") : false;
    }

    // скрывает токен доступа в ссылке для журнала
    private static String hideToken(String url) {
        // Example: "x?access_token=abc&y=1" becomes "x?access_token=***&y=1", since the match
        // stops at the next '&'.
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    private String url(String[] data, Map<String, String> entry) {
        if (api == null) {
            api = WinTools.getContext().getResources().getString(R.string.apiUrl);
        }
        StringBuilder url = new StringBuilder(api);
        int index = 0;
        // Segments are joined with '/' and none after the last, so {"a", "b"} yields api + "a/b".
        for (String step : data) {
            url.append(step);
            if (index < data.length - 1) {
                url.append("/");
            }
            index += 1;
        }

        /*
         токен добавляется только при отсутствии явного указания
         access_token = public в запросе
         */

        if (Auth.currentToken != null && Auth.currentToken.access_token != null) {
            // The token always becomes the first query parameter, so later pairs are joined with
            // '&'.
            if (entry == null || !"public".equals(entry.get("access_token"))) {
                url.append("?access_token=");
                url.append(Auth.currentToken.access_token);
            }
            // The current token is saved on every build, even when access_token=public keeps it
            // out of this URL, so the fallback branch below can reuse it once Auth.currentToken is
            // gone.
            GlobalVar.GlobalVars().setPrefStr("token", Auth.currentToken.access_token);
        } else if (WinTools.getActivity() != null) {
            // Without a current token the saved token is used, but only while an activity exists.
            String token = GlobalVar.GlobalVars().getPrefStr("token");
            if (token != null && !token.isEmpty()) {
                url.append("?access_token=");
                url.append(token);
            }
        }

        if (entry != null) {
            for (Map.Entry<String, String> pair : entry.entrySet()) {
                // The public marker only suppresses the token and is never sent itself.
                if (pair.getKey().equals("access_token") &&
                        pair.getValue().equals("public")) {
                    continue;
                }
                String separator;
                // The check covers the whole URL so far, token included; keys and values are
                // appended without encoding, in the map's iteration order.
                separator = url.indexOf("?") == -1 ? "?" : "&";
                url.append(separator);
                url.append(pair.getKey());
                url.append("=");
                url.append(pair.getValue());
            }
        }

        return url.toString();
    }

    String apiSync(String[] data, Map<String, String> entry) {
        String url = url(data, entry);
        Log.i(TAG, "apiSync:" + hideToken(url));

        StringBuilder result = new StringBuilder();
        HttpURLConnection http = null;

        try {
            // Firebase Performance wraps the connection so its timing is recorded before it is
            // used as an HttpURLConnection.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            http = (HttpURLConnection) connection;
            http.connect();
            InputStream in = http.getInputStream();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));

            String inputStr;
            // readLine drops line breaks, so a multi-line body comes back as one joined line.
            while ((inputStr = streamReader.readLine()) != null)
                result.append(inputStr);
            streamReader.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // Whatever was read before a caught error is still returned, empty if nothing arrived,
            // and the connection is always released.
            if (http != null) {
                http.disconnect();
            }
        }

        return result.toString();
    }

    public client api(String[] url, boolean showError, ResponseObject.LoaderAll aCallback, Map<String, String> e) {
        // The query map goes through url(), so access_token=public works here as it does for the
        // synchronous path.
        return get(url(url, e), showError, aCallback);
    }

    private void setAcceptLanguage(AsyncHttpClient mHttpClient) {
        // Used only by patchFile; the other methods pick their language from the resource flags
        // instead.
        if (acceptLanguage != null && !acceptLanguage.isEmpty()) {
            Log.i(TAG, "Accept-language:" + acceptLanguage);
            mHttpClient.addHeader("Accept-language", acceptLanguage);
        }
    }

    public client get(String url, boolean showError, ResponseObject.LoaderAll aCallback) {
        Log.i(TAG, "url:" + hideToken(url));
        AsyncHttpClient mHttpClient = null;
        try {
            mHttpClient = new AsyncHttpClient();
            mHttpClient.setLoggingEnabled(false);
            if (WinTools.getActivity() != null) {
                try {
                    // The user agent is the device name plus the R.integer.ver value, set only
                    // when an activity is available to read it from.
                    mHttpClient.setUserAgent(DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver));
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
            }

            // The three resource flags are checked in the order en, ro, bg, each adding its own
            // Accept-language header.
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod)) {
                mHttpClient.addHeader("Accept-language", "en");
            }
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod)) {
                mHttpClient.addHeader("Accept-language", "ro");
            }
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod)) {
                mHttpClient.addHeader("Accept-language", "bg");
            }

            mHttpClient.setTimeout(timeOut);
            // URL encoding is off because url() has already built the final address and the
            // library must send it unchanged.
            mHttpClient.setURLEncodingEnabled(false);
            mHttpClient.get(url, callBack("get", url, showError, aCallback));
        } catch (OutOfMemoryError | IllegalArgumentException | NoSuchMethodError | NoClassDefFoundError e) {
            if (aCallback != null) {
                // -2 marks a request that could not be built or started; no handler callback
                // follows in that case.
                aCallback.onError(-2, null);
            }
        }

        // Each call builds its own AsyncHttpClient, so the wrapper cancels only this GET.
        return new client(mHttpClient);
    }

    public void delete(String[] url, ResponseObject.LoaderAll aCallback) {
        delete(url(url, null), aCallback);
    }

    private void delete(String url, ResponseObject.LoaderAll aCallback) {
        Log.i(TAG, "(delete)url:" + hideToken(url));
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod)) {
            mHttpClient.addHeader("Accept-language", "en");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod)) {
            mHttpClient.addHeader("Accept-language", "ro");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod)) {
            mHttpClient.addHeader("Accept-language", "bg");
        }
        mHttpClient.setLoggingEnabled(false);
        mHttpClient.setTimeout(timeOut);
        // delete always reports errors with showError true and sends no user agent.
        mHttpClient.delete(url, callBack("delete", url, true, aCallback));
    }

    void post(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> params) {
        // The map is sent as the form body, not in the query string, since url() receives null
        // here.
        post(url(url, null), new RequestParams(params), aCallback);
    }

    void post(String[] url, ResponseObject.LoaderAll aCallback, Object data, Map<String, String> params) {
        String link = url(url, params);
        try {
            // UnsupportedEncodingException from building the StringEntity is only printed by these
            // wrappers, and no callback fires.
            post(link, data, aCallback, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void post(String[] url, ResponseObject.LoaderAll aCallback, Object data, boolean showError) {
        String link = url(url, null);
        try {
            post(link, data, aCallback, showError);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void post(String url, Object data, ResponseObject.LoaderAll aCallback, boolean showError) throws UnsupportedEncodingException {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        mHttpClient.setTimeout(timeOut);

        // Default Gson omits null fields, unlike patch below, which serialises them.
        Gson gson = new Gson();
        HttpEntity params = new StringEntity(gson.toJson(data), "UTF-8");
        Log.i(TAG, "post:" + hideToken(url) + "entry:" + gson.toJson(data) + "  len:" + params.getContentLength());

        if (WinTools.getActivity() != null) {
            try {
                mHttpClient.setUserAgent(DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver));
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod)) {
            mHttpClient.addHeader("Accept-language", "en");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod)) {
            mHttpClient.addHeader("Accept-language", "ro");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod)) {
            mHttpClient.addHeader("Accept-language", "bg");
        }

        // The activity is passed as the request's context, and the body is declared as JSON.
        mHttpClient.post(WinTools.getActivity(), url, params, "application/json", callBack("post", url, showError, aCallback));
    }

    public void patch(String[] url, Object data, ResponseObject.LoaderAll aCallback) {
        String link = url(url, null);
        try {
            patch(link, data, aCallback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void patchFile(String[] url, RequestParams params, ResponseObject.LoaderAll aCallback) {
        patchFile(url(url, null), params, aCallback);
    }

    private void patchFile(String url, RequestParams params, ResponseObject.LoaderAll aCallback) {
        // Unlike the other requests, only the stored acceptLanguage header is used here, and no
        // user agent is set.
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        mHttpClient.setTimeout(timeOut);

        setAcceptLanguage(mHttpClient);

        mHttpClient.setTimeout(timeOut);

        mHttpClient.patch(WinTools.getActivity(), url, params, callBack("patch", url, true, aCallback));
    }

    private void patch(String url, Object data, ResponseObject.LoaderAll aCallback) throws UnsupportedEncodingException {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        mHttpClient.setTimeout(timeOut);

        // serializeNulls keeps null fields as explicit JSON nulls in the body.
        Gson gson = new GsonBuilder().serializeNulls().create();
        StringEntity params = new StringEntity(gson.toJson(data), "UTF-8");
        Log.i(TAG, "json:" + gson.toJson(data));
        if (WinTools.getActivity() != null) {
            try {
                mHttpClient.setUserAgent(DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver));
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod)) {
            mHttpClient.addHeader("Accept-language", "en");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod)) {
            mHttpClient.addHeader("Accept-language", "ro");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod)) {
            mHttpClient.addHeader("Accept-language", "bg");
        }
        mHttpClient.setTimeout(timeOut);
        mHttpClient.patch(WinTools.getActivity(), url, params, "application/json", callBack("patch", url, true, aCallback));
    }

    public static void setAcceptLanguage(String acceptLanguage) {
        HTTPTransport.acceptLanguage = acceptLanguage;
    }

    private void post(String url, RequestParams params, ResponseObject.LoaderAll aCallback) {
        Log.i(TAG, "url: (post):" + hideToken(url) + " entry:" + params);
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        if (WinTools.getActivity() != null) {
            try {
                mHttpClient.setUserAgent(DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver));
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }

        mHttpClient.setLoggingEnabled(false);
        mHttpClient.setTimeout(timeOut);
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod)) {
            mHttpClient.addHeader("Accept-language", "en");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod)) {
            mHttpClient.addHeader("Accept-language", "ro");
        }
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod)) {
            mHttpClient.addHeader("Accept-language", "bg");
        }

        // Form fields are encoded as UTF-8 before sending.
        params.setContentEncoding("UTF-8");
        mHttpClient.post(url, params, callBack("post", url, true, aCallback));
    }

    public void patch(String[] url, RequestParams data, ResponseObject.LoaderAll aCallback) {
        String link = url(url, null);
        // Sent as a form body; no language headers are added on this path.
        Log.i(TAG, "(patch)url:" + hideToken(link) + " data:" + data.toString());
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        if (WinTools.getActivity() != null) {
            try {
                mHttpClient.setUserAgent(DeviceName.getDeviceName() + " v:" + WinTools.getActivity().getResources().getInteger(R.integer.ver));
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        mHttpClient.setLoggingEnabled(false);
        mHttpClient.setTimeout(timeOut);
        mHttpClient.patch(link, data, callBack("patch", link, true, aCallback));
    }

    private AsyncHttpResponseHandler callBack(final String method, final String rUrl, final boolean showError, final ResponseObject.LoaderAll aCallback) {
        // Taken when the handler is built, just before the request is issued, so loadTime spans
        // the whole request in milliseconds.
        final long tmStart = new Date().getTime();
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                long tmEnd = new Date().getTime();
                Log.i(TAG, "FINISH:" + hideToken(rUrl) + " status:" + statusCode + " loadTime:" + (tmEnd - tmStart));
                String response;
                try {
                    // A null body becomes an empty string; before KitKat the platform's default
                    // charset decodes it instead of UTF-8.
                    response = responseBody == null ? "" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new String(responseBody, StandardCharsets.UTF_8) : new String(responseBody);
                } catch (OutOfMemoryError | NoClassDefFoundError e) {
                    e.printStackTrace();
                    if (aCallback != null) {
                        // -1 marks a body that could not be turned into a string, and onLoad is
                        // then skipped.
                        aCallback.onError(-1, null);
                    }
                    return;
                }

                try {
                    // A success clears the error shown under code 2, the same code onFailure uses,
                    // when MessageFragment reports an API error; any exception from this step is
                    // only printed so onLoad still runs.
                    if (MessageFragment.isErrorApi())
                        GlobalVar.GlobalVars().hideError(2);
                } catch (NoSuchMethodError | NullPointerException | ExceptionInInitializerError e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (aCallback != null) {
                    aCallback.onLoad(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "ERROR:" + hideToken(rUrl) + " method: " + method + " status:" + statusCode + "error:" + (error == null ? "" : error.getMessage()));

                // A patch that got no response (status 0) does not fire the networkError action;
                // every other failure does.
                if (method.equals("patch") && statusCode == 0) {
                    Log.i(TAG, "patch error");
                // не считаем ошибкой
                } else {
                    GlobalVar.GlobalVars().action("networkError", 0);
                }

                Message message = null;
                try {
                    Gson gson = new Gson();
                    String response;
                    if (responseBody != null) {
                        response = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new String(responseBody, StandardCharsets.UTF_8) : new String(responseBody);
                        // A 504 body is not parsed, and a body that is not valid Message JSON
                        // leaves message null.
                        if (statusCode != 504)
                            message = gson.fromJson(response, Message.class);
                    }
                } catch (JsonSyntaxException | NoClassDefFoundError| NoSuchMethodError | IllegalStateException e) {
                    e.printStackTrace();
                }

                // loopj reports status 0 when no HTTP response arrived, so a fallback message with
                // the network error text is built if the body gave none.
                if (statusCode == 0) {
                    if (message == null) {
                        message = new Message();
                        if (WinTools.getActivity() != null) {
                            message.error = new Message.Error(WinTools.getActivity().getResources().getString(R.string.error_network));
                        }
                    }

                    String l = WinTools.getActivity() != null ? WinTools.getActivity().getResources().getString(R.string.error_network) : "";
                    if (error != null) {
                        l = l + "\n" + error.getMessage();
                    }
                    // The api host is replaced with "{api}" in the user-facing text, so the server
                    // address is not shown.
                    String host = Uri.parse(api).getHost();
                    if (host != null) {
                        l = l.replace(host, "{api}");
                    }

                    // Patch failures never show the popup; other methods show it only when
                    // showError is true.
                    if (method.equals("patch")) {
                        // не считаем сетевой ошибкой
                        Log.i(TAG, "patch error");
                    } else if (showError) {
                        GlobalVar.GlobalVars().error(new Message(l), 2);
                    }
                }

                if (aCallback != null) {
                    // Always called on failure; message stays null for a non-zero status whose
                    // body was missing, a 504 or unreadable.
                    aCallback.onError(statusCode, message);
                }
            }
        };
    }

    public class client {

        final AsyncHttpClient client;

        client(AsyncHttpClient httpClient) {
            client = httpClient;
        }

        public void cancel() {
            // true lets loopj interrupt a request that is already running, not only remove one
            // still waiting.
            client.cancelAllRequests(true);
        }
    }
}
