/*
 * Operations a frame needs from its host: opening videos, products and filters, playing a channel,
 * and launching activities for a result.
 */
package ag.a24h.common;

import ag.a24h.api.models.Channel;

import android.content.Context;
import android.content.Intent;

public interface EventsFrame  {
    void showVideo(long video_id);
    void showProduct(int id);
    void showFilter(long group_id);
    void playChannel(Channel channel, long picture_in_picture);
    Context getContext();
    void startActivityForResult(Intent intent, int request_page);
}
