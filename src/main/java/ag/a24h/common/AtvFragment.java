/*
 * Registers the fragment as a named frame of its EventsHandler activity on attach and removes it
 * on detach. call() wraps any JObject in an Intent and hands it to onEvent for subclasses. The
 * Common navigation methods start ProgramActivity, BrowserFilterActivity, VodActivity,
 * PlayActivity or an archive card for result, or play in place when the host is already
 * PlayActivity. Access checks come first: a channel without access records a Destination and shows
 * accessMessage, and a video rated 18+ asks for the parental code through NumbersDialog unless
 * AgeTime still grants access.
 */
package ag.a24h.common;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.VodActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;

import es.dmoral.toasty.Toasty;

/**
 * Leanback rows fragment that is a frame of its EventsHandler host, like Base24hFragment: it
 * receives actions in onEvent and opens programmes, filters, channels and videos.
 */
public class AtvFragment extends RowsSupportFragment implements Common, EventsFrame {
    public static long init_count = 1;
    protected static final String TAG = AtvFragment.class.getSimpleName();

    /**
     * Shared by all instances; each constructor increments it, so frame keys differ within the
     * process.
     */
    private static int nKey = 0;
    private final String key;
    public View mMainView;
    private boolean detached;

    public AtvFragment() {
        nKey++;
        // Built in the constructor, before the fragment is added, so the key rests mostly on nKey.
        key = getId() + "_" + nKey;
    }

    /**
     * Makes this fragment the owner of a FrameBaseLayout with id main, so it is offered keys.
     */
    protected void init() {
        // Falls back to getView() when mMainView is not set.
        View main = mMainView != null ? mMainView : getView();
        if (main != null && main.findViewById(R.id.main) instanceof FrameBaseLayout)
            ((FrameBaseLayout) main.findViewById(R.id.main)).owner = this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared again on reattach so playGuide may retry while attached.
        detached = false;
        // The frame name must match the one built in onDetach; both join the class simple name and
        // key.
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).addFrame(getClass().getSimpleName() + "_" + key, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detached = true;
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).deleteFrame(getClass().getSimpleName() + "_" + key);
    }

    /**
     * Empty hook for subclasses; call() delivers every bus action here.
     */
    protected void onEvent(final String action, final long code, final Intent intent) {
    }

    // Row-typed listeners (as BrowseSupportFragment takes them), so lambdas may declare Row.
    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        super.setOnItemViewClickedListener(listener);
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        super.setOnItemViewSelectedListener(listener);
    }

    // send to the other frames of the activity
    public void action(String action, long code) {
        // Without an object, the action goes through the host's callMain; a host that is not an
        // EventsHandler drops it.
        if (getActivity() instanceof EventsHandler) ((EventsHandler) getActivity()).callMain(action, code, null);
    }

    protected void action(String action, long code, JObject obj) {
        // With an object, the action goes through GlobalVar.runAction instead of the host.
        GlobalVar.GlobalVars().runAction(action, code, obj);
    }

    @Override
    public void call(final String action, final long code, final JObject obj) {
        final Intent intent = new Intent("mainEvent");
        // The object travels as the "obj" extra; with a null object the intent has no extra.
        if (obj != null) intent.putExtra("obj", obj);
        onEvent(action, code, intent);
    }

    @Override
    public boolean focus() {
        // The fragment declines focus, and dispatchKeyEvent returns false, so the activity's own
        // key handling goes on.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void showProduct(int program_id) {
        // Without a context the fragment is not attached and nothing opens.
        if (getContext() == null) return;
        Intent in = new Intent(getContext(), ProgramActivity.class);
        in.putExtra("program_id", program_id);
        startActivityForResult(in, 100);
    }

    @Override
    public void showFilter(long filter_id) {
        Filter filter;
        // A program filter is opened at its parent; if the found filter differs from the one asked
        // for, the asked id goes as filter_sub_id. For example, asking for 42 under parent 7 gives
        // filter_id 7 and filter_sub_id 42.
        if ((filter = Filter.searchParent(filter_id)) != null) {
            if (getContext() == null) return;
            Intent in = new Intent(getContext(), BrowserFilterActivity.class);
            in.putExtra("filter_id", filter.getId());
            if (filter.getId() != filter_id) in.putExtra("filter_sub_id", filter_id);
            in.putExtra("filter_type", "program");
            startActivityForResult(in, 0);
        } else if ((filter = Filter.searchVideo(filter_id)) != null) {
            if (getContext() == null) return;
            Intent in = new Intent(getContext(), BrowserFilterActivity.class);
            in.putExtra("filter_id", filter_id);
            // a filter with subfilters is a VOD catalogue
            if ("subfilters".equals(filter.template)) {
                in = new Intent(getContext(), VodActivity.class);
                // The new intent drops the earlier filter_id extra, so VodActivity gets only
                // "filter" and "filter_type".
                in.putExtra("filter", filter_id);
            }
            in.putExtra("filter_type", "video");
            startActivityForResult(in, 0);
        }
    }

    // archive playback of a schedule, or the channel's access message
    protected void playGuide(Schedule schedule) {
        if (getContext() == null) {
            // While unattached but not detached, the call retries every 100 ms until a context
            // exists.
            if (!detached) new Handler().postDelayed(() -> playGuide(schedule), 100);
            return;
        }
        if (getActivity() instanceof PlayActivity) {
            // Already in the player, the schedule plays in place without starting another
            // activity.
            schedule.playBack();
            return;
        }
        Channel channel = DataMain.instance().get(schedule.channel_id);
        // Plays only when the channel is known, has access and its archive covers the schedule's
        // timestamp.
        if (channel != null && channel.access() && !channel.NotAvailable(schedule.timestamp)) {
            Intent intent = new Intent(getContext(), PlayActivity.class);
            intent.setAction("PLAYBACK");
            intent.putExtra("schedule", schedule.id);
            startActivityForResult(intent, 100);
        } else {
            if (WinTools.getActivity() != null) {
                // Stores this fragment and the wanted channel and time before accessMessage is
                // shown.
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
            }
            Channel.accessMessage(schedule.channel_id);
        }
    }

    @Override
    public void playChannel(Channel channel, long timestamp) {
        // A timestamp of 0 is treated as now, and skips the NotAvailable check.
        if (!channel.access() || (timestamp != 0 && channel.NotAvailable(timestamp))) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage(channel.id);
            return;
        }
        // the guide of the day is loaded first; playback starts whether it loads or not
        channel.guideList(TimeFunc.sysDayFormat().format(timestamp == 0 ? System.currentTimeMillis() : timestamp * 1000),
                new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        internalPlayChannel(channel, timestamp);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        internalPlayChannel(channel, timestamp);
                    }
                });
    }

    private void internalPlayChannel(Channel channel, long timestamp) {
        if (WinTools.getActivity() instanceof PlayActivity) {
            // The second flag is true only for timestamp 0.
            channel.playBack(timestamp, timestamp == 0, true, true);
        } else {
            if (getContext() == null) return;
            Intent intent = new Intent(getContext(), PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", timestamp);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showVideo(long videoId) {
        // The video is loaded by id first; a load error is reported through GlobalVar with code 2.
        Video.one(videoId, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                playVideo(video);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    // video card; age 18+ asks for the parental code unless AgeTime still grants access
    private void playVideo(final Video video) {
        if (getActivity() == null) return;
        if (video.age >= 18 && AgeTime.notAccess()) {
            NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String text) {
                    // A right code saves the access time before returning true.
                    boolean result = text.equals(Users.user.parental_code);
                    if (result) {
                        AgeTime.setAccessTime();
                    } else if (getActivity() != null) {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                        Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }

                @Override
                public void onHide() {
                    // After a right code, setAccessTime makes notAccess false, so this second pass
                    // opens the card.
                    playVideo(video);
                }
            });
            return;
        }
        Log.i(TAG, "playVideo:" + video.id);
        // More than one episode opens MultiActivity, otherwise SingleActivity; the host activity
        // from WinTools gets the result under code 1000.
        Intent intent = new Intent(WinTools.getActivity(), video.episodes.length > 1 ? MultiActivity.class : SingleActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("episode_id", 0L);
        WinTools.getActivity().startActivityForResult(intent, 1000);
    }
}
