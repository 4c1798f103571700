package ag.a24h.settings2.models;

import ag.common.data.DataObject;

/**
 * One row of a settings menu. The id is also the Settings2Activity page it opens; for CHECKBOX
 * rows the key is the name of the boolean preference. The description may hold HTML.
 */
public class SettingsTypeMenu extends DataObject {

    /**
     * How a row is drawn and what a click does: MORE shows the arrow to a sub-page, SELECT cycles
     * a value, CHECKBOX toggles its preference, CLICK runs an action, ATTENTION is an action in
     * the attention color, TITLE is a header that takes no focus.
     */
    public enum MenuType {
        TITLE,
        MORE,
        CLICK,
        SELECT,
        CHECKBOX,
        ATTENTION
    }

    public final int id;
    public final String key;
    public final String name;
    public final String description;
    public final MenuType type;

    /**
     * A row that opens the sub-page with this id.
     */
    public SettingsTypeMenu(int id, String key, String name, String description) {
        this(id, key, name, description, MenuType.MORE);
    }

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type) {
        super();
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @Override
    public long getId() {
        return id;
    }
}
