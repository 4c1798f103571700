package ag.common.data;

import ag.a24h.api.Message;

/**
 * Callback interfaces of the API layer.
 */
public class ResponseObject {

    /**
     * Common error side of every loader: code is the HTTP status (or a local negative code), message
     * is the parsed error body.
     */
    public interface LoaderResult {
        void onError(int code, Message message);
    }

    /**
     * Raw answer of a request: the whole body as a string.
     */
    public interface LoaderAll extends LoaderResult {
        void onLoad(String response);
    }
}
