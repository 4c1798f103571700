package ag.a24h.home;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Row of recommended channels. Its own class lets HomeAtvFragment give it the two-line channel
 * presenter.
 */
public class ChannelListRow extends ListRow {
    public ChannelListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
