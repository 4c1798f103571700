package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A numbered label for menus and dialogs.
 */
public class Name extends DataObject {
    @SerializedName("id")
    public final int id;
    @SerializedName("name")
    public final String name;

    public Name(int id, String name) {
        this.id = id;
        this.name = name;
    }

    // элементы меню по порядку, id = индекс строки
    public static Name[] fromStrings(String[] items) {
        Name[] list = new Name[items.length];
        for (int i = 0; i < items.length; i++)
            list[i] = new Name(i, items[i]);
        return list;
    }

    @Override
    public long getId() {
        return id;
    }
}
