package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Picture format of the player. The ids follow the order of the device setting
 * streamAspect.accept: 1 original, 2 zoom, 3 wide, 4 letterbox.
 */
public class DisplayFormat extends DataObject {
    private static final int defValue = 3;

    public final long id;
    public final String key;
    public final String humanName;

    private DisplayFormat(long id, String key, String humanName) {
        this.id = id;
        this.key = key;
        this.humanName = humanName;
    }

    @Override
    public long getId() {
        return id;
    }

    static DisplayFormat[] getList() {
        return new DisplayFormat[]{
                new DisplayFormat(1, "original", WinTools.getString(R.string.display_format_original)),
                new DisplayFormat(2, "zoom", WinTools.getString(R.string.display_format_zoom)),
                new DisplayFormat(3, "wide", WinTools.getString(R.string.display_format_wide)),
                new DisplayFormat(4, "letterbox", WinTools.getString(R.string.display_format_letterbox)),
        };
    }

    // текущий формат из настроек; неизвестный id - формат по умолчанию
    public static DisplayFormat displayType() {
        DisplayFormat[] list = getList();
        int pref = GlobalVar.GlobalVars().getPrefInt("display_format", defValue);
        for (DisplayFormat format : list) {
            if (format.id == pref)
                return format;
        }
        return list[defValue - 1];
    }

    // сохраняет формат и отправляет настройки на сервер
    public static void setDisplayFormat(long id) {
        GlobalVar.GlobalVars().setPrefInt("display_format", (int) id);
        Auth.updateSettings();
    }

    /** перейти на следующий формат, после последнего - на первый; возвращает его id */
    public static int next_value() {
        int next = (int) (displayType().id % getList().length) + 1;
        setDisplayFormat(next);
        return next;
    }

    // формат по ключу с сервера, без отправки обратно
    public static void parseDisplayType(String key) {
        for (DisplayFormat format : getList()) {
            if (format.key.equals(key)) {
                GlobalVar.GlobalVars().setPrefInt("display_format", (int) format.id);
                break;
            }
        }
    }
}
