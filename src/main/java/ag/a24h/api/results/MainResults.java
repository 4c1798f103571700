package ag.a24h.api.results;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the form {"result": [...]}; a subclass fixes T so Gson knows the element type.
 */
public class MainResults<T> extends DataObject {
    @SerializedName("result")
    public List<T> result;
}
