/*
 * Exposes the app's network calls as static methods on one lazily created instance, which forwards
 * each call unchanged to the single HTTPTransport it owns. Addresses are passed as path-segment
 * arrays plus optional query maps, and results return through a ResponseObject.LoaderAll callback,
 * except for callSync, which blocks and returns the body text. Only the call overloads return a
 * handle, dataClient, through which a pending GET can be cancelled.
 */
package ag.common.data;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class DataSource {

    /**
     * Built by init on first use and then kept; every static entry calls init before touching it.
     */
    private static DataSource dataSource;

    private final HTTPTransport mTransport = new HTTPTransport();

    private DataSource() {
    }

    private static void init() {
        if (dataSource == null) {
            dataSource = new DataSource();
        }
    }

    /**
     * Blocks the calling thread until the whole body is read; failures come back as an empty or
     * partial string rather than as exceptions.
     */
    public static String callSync(String[] url, Map<String, String> entry) {
        init();
        return dataSource.callApiSync(url, entry);
    }

    private String callApiSync(String[] url, Map<String, String> entry) {
        return mTransport.apiSync(url, entry);
    }

    public static dataClient call(String[] url, boolean showError, ResponseObject.LoaderAll aCallback, Map<String, String> params) {
        init();
        return dataSource.callApi(url, showError, aCallback, params);
    }

    /**
     * Same GET as the first overload with showError fixed to true, so a failure with no HTTP
     * response shows the error popup.
     */
    public static dataClient call(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> entry) {
        init();
        return dataSource.callApi(url, true, aCallback, entry);
    }

    /**
     * Same GET with showError moved to the last argument.
     */
    public static dataClient call(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> entry, boolean showError) {
        init();
        return dataSource.callApi(url, showError, aCallback, entry);
    }

    /**
     * Sends the map as a form body; errors always use showError true.
     */
    public static void post(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> entry) {
        init();
        dataSource.postApi(url, aCallback, entry);
    }

    /**
     * Serialises entry to a JSON body with showError true; Gson leaves out null fields here.
     */
    public static void post(String[] url, ResponseObject.LoaderAll aCallback, Object entry) {
        init();
        dataSource.postApi(url, aCallback, entry);
    }

    public static void post(String[] url, ResponseObject.LoaderAll aCallback, Object entry, boolean showError) {
        init();
        dataSource.postApi(url, aCallback, entry, showError);
    }

    /**
     * entry becomes the JSON body while params become the query string, so params may carry
     * access_token=public to keep the token out of the URL.
     */
    public static void post(String[] url, ResponseObject.LoaderAll aCallback, Object entry, Map<String, String> params) {
        init();
        dataSource.postApi(url, aCallback, entry, params);
    }

    /**
     * The RequestParams are sent as they are, with the stored acceptLanguage header and no user
     * agent.
     */
    public static void patchFile(String[] url, ResponseObject.LoaderAll aCallback, RequestParams entry) {
        init();
        dataSource.patchFileApi(url, aCallback, entry);
    }

    /**
     * JSON body that keeps null fields as explicit nulls.
     */
    public static void patch(String[] url, ResponseObject.LoaderAll aCallback, Object entry) {
        init();
        dataSource.patchApi(url, aCallback, entry);
    }

    /**
     * The map is wrapped in RequestParams and goes out as a form body without language headers.
     */
    public static void patch(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> params) {
        init();
        dataSource.patchApi(url, aCallback, params);
    }

    public static void delete(String[] url, ResponseObject.LoaderAll aCallback) {
        init();
        dataSource.deleteApi(url, aCallback);
    }

    private void patchApi(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> entry) {
        mTransport.patch(url, new RequestParams(entry), aCallback);
    }

    private void patchApi(String[] url, ResponseObject.LoaderAll aCallback, Object entry) {
        mTransport.patch(url, entry, aCallback);
    }

    private void patchFileApi(String[] url, ResponseObject.LoaderAll aCallback, RequestParams entry) {
        mTransport.patchFile(url, entry, aCallback);
    }

    private dataClient callApi(String[] url, boolean showError, ResponseObject.LoaderAll aCallback, Map<String, String> params) {
        return new dataClient(mTransport.api(url, showError, aCallback, params));
    }

    private void postApi(String[] url, ResponseObject.LoaderAll aCallback, Map<String, String> entry) {
        mTransport.post(url, aCallback, entry);
    }

    private void postApi(String[] url, ResponseObject.LoaderAll aCallback, Object entry, Map<String, String> params) {
        mTransport.post(url, aCallback, entry, params);
    }


    private void postApi(String[] url, ResponseObject.LoaderAll aCallback, Object entry) {
        postApi(url, aCallback, entry, true);
    }

    private void postApi(String[] url, ResponseObject.LoaderAll aCallback, Object entry, boolean showError) {
        mTransport.post(url, aCallback, entry, showError);
    }


    private void deleteApi(String[] url, ResponseObject.LoaderAll aCallback) {
        mTransport.delete(url, aCallback);
    }

    /**
     * Cancelling stops every request of the AsyncHttpClient created for that one call, which is
     * only the GET it was returned for.
     */
    public class dataClient {

        final HTTPTransport.client client;

        dataClient(HTTPTransport.client client) {
            this.client = client;
        }

        public void cancel() {
            client.cancel();
        }
    }
}
