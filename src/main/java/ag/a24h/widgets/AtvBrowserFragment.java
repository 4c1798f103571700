/*
 * A leanback browse fragment that joins its host activity's event hub and turns navigation
 * requests into screens or playback. On attach it registers itself with an EventsHandler host
 * under its class name plus a per-instance key, and on detach it removes that same entry. Video
 * ids are loaded and, after an age check that may ask for the parental code, opened in a single or
 * multi-episode screen. Channel playback first checks access and availability, then loads that
 * day's guide and either plays in the current PlayActivity or starts one.
 */
package ag.a24h.widgets;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.AtvFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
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
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.BrowseSupportFragment;

import es.dmoral.toasty.Toasty;

public class AtvBrowserFragment extends BrowseSupportFragment implements Common, EventsFrame {
    private static final String TAG = AtvFragment.class.getName();
    /**
     * Root view built by BrowseSupportFragment; set in onCreateView, returned by main(), and null
     * before the view exists.
     */
    private View mMainView;
    /**
     * Shared across instances and only incremented, so each fragment built in this process gets a
     * different key suffix.
     */
    private static int nKey = 0;
    private final String key;

    public AtvBrowserFragment() {
        super();
        nKey++;
        key = getId() + "_" + nKey;
    }

    /**
     * Events delivered through call() end here, where they are only logged.
     */
    private void onEvent(final String type, final long value, final Intent intent) {
        Log.i(TAG, "onEvent:" + type + " value:" + value + " intent:" + intent);
    }

    /**
     * The registration name built here must match the one built in onDetach, or the host keeps a
     * frame for a detached fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).addFrame(getClass().getSimpleName() + "_" + key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).deleteFrame(getClass().getSimpleName() + "_" + key);
        }
    }

    // это вызов события в MainActivity
    public void action(String event, long value) {
        // When the fragment is detached getActivity() is null, the instanceof test fails and the
        // event is dropped; no object is passed along.
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).callMain(event, value, null);
        }
    }

    // это вызов события только в своём фрейме
    @Override
    public void call(String event, long value, JObject clazz) {
        // The optional object travels as the "obj" extra, and the intent is used only by onEvent.
        Intent intent = new Intent("mainEvent");
        if (clazz != null) {
            intent.putExtra("obj", clazz);
        }
        onEvent(event, value, intent);
    }

    @Override
    public void showVideo(final long videoId) {
        // The video loads asynchronously; a loaded video goes through playVideo's age check, and a
        // failure is reported through the global error handler with code 2.
        Video.one(videoId, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                playVideo(video);
            }

            @Override
            public void onError(int code, Message e) {
                GlobalVar.GlobalVars().error(e, 2L);
            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showProduct(final int productId) {
        // Does nothing when the fragment is not attached; the product id travels as "program_id"
        // with request code 100.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), ProgramActivity.class);
            intent.putExtra("program_id", productId);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showFilter(final long filterId) {
        // When the resolved filter's id differs from the requested one, the requested id is sent
        // as a sub-filter: if searchParent(57) returns a filter with id 12, the screen gets
        // filter_id 12 and filter_sub_id 57.
        Filter filter = Filter.searchParent(filterId);
        if (filter != null) {
            if (getContext() != null) {
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                if (filter.getId() != filterId) {
                    intent.putExtra("filter_sub_id", filterId);
                }
                intent.putExtra("filter_type", "program");
                startActivityForResult(intent, 0);
            }
        } else {
            // Ids that do not resolve as program filters are tried as video filters; an id
            // matching neither opens nothing.
            filter = Filter.searchVideo(filterId);
            if (filter != null) {
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                intent.putExtra("filter_id", filterId);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void playChannel(Channel channel, final long timestamp) {
        // Without access the request is stored as a Destination on the main activity, with this
        // fragment as its base, and only the access message is shown.
        if (!channel.access()) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage(channel.id);
            return;
        }
        // A timestamp of 0 means live, so only a past or future time is checked against the
        // channel's availability.
        if (timestamp != 0 && channel.NotAvailable(timestamp)) {
            Destination.baseFragment = this;
            WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            Channel.accessMessage(channel.id);
            return;
        }
        // Timestamps are in seconds and are multiplied by 1000 for the day format; both the load
        // and the error path go on to playback, so a failed guide request does not block playing.
        channel.guideList(TimeFunc.sysDayFormat().format(timestamp == 0 ? System.currentTimeMillis() : timestamp * 1000), new Schedule.Loader() {

            @Override
            public void onLoad(Schedule[] schedules) {
                internalPlayChannel(channel, timestamp);

            }

            @Override
            public void onError(int code, Message e) {
                internalPlayChannel(channel, timestamp);

            }
        });

    }

    private void internalPlayChannel(Channel channel, long timestamp) {
        // Inside PlayActivity the channel switches in place, with the second flag true only for
        // live playback (timestamp 0); elsewhere a new PlayActivity is started with the channel id
        // and timestamp, request code 100.
        if (WinTools.getActivity() instanceof PlayActivity) {
            channel.playBack(timestamp, timestamp == 0, true, true);
        } else {
            if (getActivity() == null) return;
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", timestamp);
            this.startActivityForResult(intent, 100);
        }

    }

    /**
     * Never consumes keys, leaving all handling to the host activity and the leanback views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }

    public View main() {
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init() must run after the superclass has built the view, since it looks up R.id.main
        // inside it.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        return mMainView;
    }

    private void init() {
        // Hands this fragment to the layout as its owner only when R.id.main exists and is a
        // FrameBaseLayout.
        if (mMainView != null && mMainView.findViewById(R.id.main) != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    private void playVideo(final Video product) {
        // Only content rated 18 or over is gated, and only while AgeTime.notAccess() holds.
        if (product.age >= 18 && AgeTime.notAccess()) {
            if (getActivity() == null)
                return;
            NumbersDialog.run((EventsActivity) getActivity(), getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String text) {
                    // A correct parental code sets the access time; a wrong one is reported with
                    // error code 4 and a short error toast.
                    boolean result = text.equals(Users.user.parental_code);
                    if (result) {
                        AgeTime.setAccessTime();
                    } else {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                        if (getActivity() != null)
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }

                @Override
                public void onHide() {
                    // Re-enters playVideo when the dialog hides: with access granted the gate is
                    // passed and the video opens; while AgeTime.notAccess() still holds the dialog
                    // is shown again.
                    playVideo(product);
                }
            });
        } else {
            Intent detailIntent;
            // More than one episode opens the multi-episode screen; the episode id starts at 0.
            if (product.episodes.length > 1) {
                detailIntent = new Intent(WinTools.getActivity(), MultiActivity.class);
            } else {
                detailIntent = new Intent(WinTools.getActivity(), SingleActivity.class);
            }
            detailIntent.putExtra("video", product);
            detailIntent.putExtra("episode_id", 0L);
            // Started from the current main activity, so result code 1000 is delivered to that
            // activity and not to this fragment.
            WinTools.getActivity().startActivityForResult(detailIntent, 1000);
        }
    }

}
