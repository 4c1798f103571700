package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Saved viewing position. id is the path of PATCH users/self/history/{id}; an id of 0 stands for
 * "from the beginning" in the continue dialog.
 */
public class History extends DataObject {
    @SerializedName("id")
    public long id;
    // позиция просмотра в секундах
    @SerializedName("seconds")
    public int seconds;

    public History() {
    }

    @Override
    public long getId() {
        return id;
    }
}
