package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Idle time in hours after which the player pauses and asks whether anyone is watching. 0 = off.
 */
public class TimeOut extends DataObject {
    private static final int[] values = {0, 1, 2, 3, 4};
    private static final int defValue = 4;

    public final int id;
    public final String name;

    public TimeOut(int hours) {
        this.id = hours;
        this.name = hours <= 0 ? WinTools.getString(R.string.settings_video_timeout_off)
                : WinTools.getString(R.string.settings_video_timeout_format_prefix) + GlobalVar.decline(hours, "hour");
    }

    @Override
    public long getId() {
        return id;
    }

    // текущее значение в часах
    public static int current() {
        return GlobalVar.GlobalVars().getPrefInt("playback_timeout", defValue);
    }

    /** перейти на следующее значение, после последнего - на первое; возвращает его */
    public static int next_value() {
        int pref = current();
        int next = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] == pref)
                next = values[(i + 1) % values.length];
        }
        GlobalVar.GlobalVars().setPrefInt("playback_timeout", next);
        return next;
    }
}
