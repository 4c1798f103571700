/*
 * Gson model of a message addressed to the current user, with title, text, creation time,
 * background and icon strings. It also has calls that list and delete these messages under
 * users/self/messages. Each call parses the response with a fresh Gson instance and passes the
 * result to a loader callback.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class UserMessage extends DataObject {

    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("text")
    public String text;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("background")
    public String background;
    @SerializedName("icon")
    public String icon;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(UserMessage[] messages);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(UserMessage message);
    }

    /**
     * Lists every message for the current user. Any exception thrown while parsing, or inside the
     * loader's onLoad, is caught and reported as an error with code -1.
     */
    public static void loadAll(UserMessage.Loader loader) {
        DataSource.call( new String[]{"users", "self", "messages" }, false, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    UserMessage[] messages = gson.fromJson(data, UserMessage[].class);
                    if (loader != null) {
                        loader.onLoad(messages);
                    }
                } catch (JsonSyntaxException e) {
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (Exception e){
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }


            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, null);
    }

    /**
     * Deletes this message by its id and parses the response body into a new UserMessage for the
     * loader; this instance is not changed.
     */
    public void delete(final LoaderOne loaderOne) {
        DataSource.delete(new String[]{"users", "self", "messages", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                UserMessage message = gson.fromJson(data, UserMessage.class);
                if(loaderOne != null) {
                    loaderOne.onLoad(message);
                }
            }

            @Override
            public void onError(int code, Message error) {
                if(loaderOne != null) {
                    loaderOne.onError(code, error);
                }
            }
        });
    }
}
