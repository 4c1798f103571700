/*
 * Gson model of one search hit, with its id and program and video fields, delivered to Loader
 * callbacks as an array.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SearchResult  extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("program")
    public Program program;
    @SerializedName("video")
    public Video video;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(SearchResult []in);
    }

}
