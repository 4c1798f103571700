package ag.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * A plain id and label, used for keyboard keys and tabs.
 */
public class Simple extends JObject {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;

    public Simple() {
    }

    public Simple(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }
}
