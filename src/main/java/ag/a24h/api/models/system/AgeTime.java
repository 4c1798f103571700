package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

/**
 * How long the parental code, once entered, opens content rated 18+ (in hours).
 */
public class AgeTime extends DataObject {
    // варианты времени доступа в часах
    private static final int[] values = {1, 3, 6, 12, 24};

    public final int id;
    public final String name;

    private AgeTime(int id) {
        this.id = id;
        this.name = GlobalVar.decline(id, "hour");
    }

    @Override
    public long getId() {
        return id;
    }

    // текущий выбранный
    public static AgeTime current() {
        int pref = GlobalVar.GlobalVars().getPrefInt("age_time", values[0]);
        for (int v : values) {
            if (v == pref)
                return new AgeTime(v);
        }
        return new AgeTime(values[0]);
    }

    /** перейти на следующее значение, после последнего - на первое; возвращает его */
    public static int next_value() {
        int pref = (int) current().getId();
        int next = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] == pref)
                next = values[(i + 1) % values.length];
        }
        GlobalVar.GlobalVars().setPrefInt("age_time", next);
        return next;
    }

    // код нужен, если с последнего верного ввода прошло больше выбранного времени
    public static boolean notAccess() {
        long last = GlobalVar.GlobalVars().getPrefLong("age_access_time", 0);
        return System.currentTimeMillis() - last > current().id * 3600L * 1000L;
    }

    // сохранение времени ввода верного кода
    public static void setAccessTime() {
        GlobalVar.GlobalVars().setPrefLong("age_access_time", System.currentTimeMillis());
    }
}
