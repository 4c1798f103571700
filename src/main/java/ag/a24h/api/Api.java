/*
 * Wraps the search and recommended-programs endpoints of DataSource, building request parameters
 * and turning the JSON replies into model arrays with Gson. Search comes in a synchronous form
 * that returns the raw reply text and an asynchronous form that parses the reply and hands the
 * results to a SearchResult.Loader. Recommended programs are fetched synchronously, and only when
 * a token exists.
 */
package ag.a24h.api;

import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class Api {

    /**
     * Escapes "+" and sends spaces as "+", as search does: a raw space would end the request line.
     */
    static public String searchDirect(String s) {
        HashMap<String, String> p = new HashMap<>();
        p.put("text", s.replace("+", "%2B").replace(" ", "+"));
        // Results are capped at 20 per request, in both search forms.
        p.put("limit", String.valueOf(20));
        return DataSource.callSync(new String[]{"search"}, p);
    }

    static public DataSource.dataClient search(String s, SearchResult.Loader loader) {
        HashMap<String, String> p = new HashMap<>();
        // Uses the same text encoding as searchDirect, so both forms send identical queries for
        // the same input.
        p.put("text", s.replace("+", "%2B").replace(" ", "+"));
        p.put("limit", String.valueOf(20));
        return DataSource.call(new String[]{"search"}, new ResponseObject.LoaderAll() {
            public void onLoad(String response) {
                try {
                    SearchResult[] models = new Gson().fromJson(response, SearchResult[].class);
                    if (loader != null) loader.onLoad(models);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    // A reply that is not a JSON array of results is reported with code -1 and the
                    // parser's message.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            public void onError(int code, Message m) {
                loader.onError(code, m);
            }
        }, p);
    }

    static public Program[] programsRecommendedDirect() {
        try {
            // Without a token no request is made and an empty array comes back.
            if (!HTTPTransport.tokenExist()) return new Program[]{};
            Program[] models = new Program[]{};
            try {
                String res = DataSource.callSync(new String[]{"users", "self", "programs", "recommended"}, null);
                // If parsing fails, the caught error is printed and the empty array set above is
                // returned.
                models = new Gson().fromJson(res, Program[].class);
            } catch (JsonSyntaxException | java.lang.UnsupportedOperationException
                    | java.lang.NoSuchFieldError
                    | java.lang.AbstractMethodError e) {
                e.printStackTrace();
            }
            return models;
        } catch (NullPointerException ne) {
            return null;
        }
    }

}
