package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.common.data.DataObject;
import ag.common.tools.TimeFunc;

/**
 * Day header of a channel's EPG list. day is the "yyyy-MM-dd" of the schedule request.
 */
public class DayArchive extends DataObject {
    private final int dayId;
    public final String day;
    public final String name;
    // секунды UNIX
    public final long timestamp;
    public final Channel channel;
    public final String checkDay;

    public DayArchive(int dayId, long timestamp, Channel channel) {
        this.dayId = dayId;
        this.timestamp = timestamp;
        this.channel = channel;
        this.day = TimeFunc.sysDayFormat().format(timestamp * 1000L);
        this.checkDay = this.day;
        this.name = TimeFunc.dayFormatHuman2().format(timestamp * 1000L);
    }

    @Override
    public long getId() {
        return dayId;
    }
}
