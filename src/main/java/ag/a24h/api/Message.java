/*
 * Error and status payload exchanged with the API, with an Error wrapper holding message text.
 * Constructors build it empty, from an Error, or from plain text.
 */
package ag.a24h.api;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message extends JObject {

    /**
     * Numeric error categories, from 1 to 4, for callers to use.
     */
    static public final int errorAPIConnect = 2;
    static public final int errorPlayback =3;
    static public final int errorInfo =4;
    static public final int errorNetworkSate = 1;

    @SerializedName("status_code")
    public int status_code;
    @SerializedName("error_code")
    public String error_code;
    @SerializedName("detail")
    public Object detail;

    public static class Error implements Serializable {
        @SerializedName( "message")
        public final String message;
        public Error( String text) {
            message = text;
        }
    }

    @SerializedName("error")
    public Error error;

    /**
     * Every message reports id 0.
     */
    @Override
    public long getId() {
        return 0;
    }

    public Message() {
        super();
    }

    public Message(Error err) {
        super();
        error = err;
    }

    /**
     * Wraps the text in a new Error so it serializes under "error".message.
     */
    public Message(String message) {
        super();
        error = new Error(message);
    }
}
