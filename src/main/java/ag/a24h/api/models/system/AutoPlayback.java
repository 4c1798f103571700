/*
 * Two-state auto playback preference kept under "auto_playback", default 1, with an on or off
 * label taken from string resources.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Auto playback setting: 1 = on, 0 = off.
 */
public class AutoPlayback extends DataObject {
    public final int id;
    public final String name;

    private AutoPlayback(int id) {
        this.id = id;
        this.name = WinTools.getString(id == 1 ? R.string.settings_general_playback_on : R.string.settings_general_playback_off);
    }

    @Override
    public long getId() {
        return id;
    }

    public static int current() {
        // Any stored value other than 0 reads as on; for example, a stored 5 gives 1.
        return GlobalVar.GlobalVars().getPrefInt("auto_playback", 1) == 0 ? 0 : 1;
    }

    public static AutoPlayback currentObject() {
        return new AutoPlayback(current());
    }

    /** переключить значение; возвращает новое */
    public static int next_value() {
        // Because current() is always 0 or 1, 1 minus it flips 1 to 0 and 0 to 1.
        int next = 1 - current();
        GlobalVar.GlobalVars().setPrefInt("auto_playback", next);
        return next;
    }
}
