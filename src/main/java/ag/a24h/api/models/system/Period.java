/*
 * Holds a period in days, months and years, parsed from a "d-m-y" string, with defaults of 0, 1
 * and 0. timeString renders each non-zero part through GlobalVar.decline.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

public class Period extends DataObject {
    @SerializedName("days")
    public int days = 0;
    @SerializedName("months")
    public int months = 1;
    @SerializedName("years")
    public int years = 0;

    /**
     * Parses the parts in order. "0-3-0" gives 3 months, and "7" gives 7 days while months stays
     * at 1. A part that fails to parse stops parsing, so the parts before it keep their parsed
     * values and the rest keep their defaults. An empty string fails at once and leaves all
     * defaults.
     */
    public Period(String str) {
        // {d-m-y} -> 1 месяц
        String[] parts = Pattern.compile("-").split(str);

        try {
            if (parts.length > 0) {
                this.days = Integer.parseInt(parts[0]);
            }
            if (parts.length > 1) {
                this.months = Integer.parseInt(parts[1]);
            }
            if (parts.length > 2) {
                this.years = Integer.parseInt(parts[2]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the declined parts with no separator, and returns "" when all three are zero.
     */
    public String timeString() {
        String res = "";
        if (days > 0)
            res += GlobalVar.decline(this.days, "days");
        if (months > 0)
            res += GlobalVar.decline(this.months, "months");
        if (years > 0)
            res += GlobalVar.decline(this.years, "years");
        return res;
    }

}
