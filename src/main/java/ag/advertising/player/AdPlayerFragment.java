/*
 * Abstract base for ad player screens. It restores the media file, the quick packet offers and the
 * allow-disable flag from the fragment arguments, manages a countdown or skip label and a payment
 * button, and turns incoming ad events into calls to the abstract play, pause, resume and stop.
 * Callers start playback with play(mediaFile), which switches to the UI thread, shows the controls
 * and then runs the subclass play. Button clicks go out as "ad_click" and "ad_payment" actions.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

abstract public class AdPlayerFragment extends Base24hFragment {
    protected static final String TAG = AdPlayerFragment.class.getSimpleName();
    protected static final String ARG_URL = "ad_url";
    protected static final String ARG_PACKETS = "ad_quick_packets";
    protected static final String ARG_ALLOW_DISABLE = "allowDisable";
    private boolean allowDisable;
    protected XMLVastModels.MediaFile mediaFile;
    private Channel.QuickPackets[] quickPackets;
    private TextView timeView;

    /**
     * Arguments are optional; without them, mediaFile and quickPackets stay null and allowDisable
     * stays false until the setters or play(mediaFile) supply values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mediaFile= (XMLVastModels.MediaFile) getArguments().getSerializable(ARG_URL);
            quickPackets = (Channel.QuickPackets[]) getArguments().getSerializable(ARG_PACKETS);
            allowDisable = getArguments().getBoolean(ARG_ALLOW_DISABLE);
            Log.i(TAG, "onCreate allowDisable:"+allowDisable);
        }
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_player, container, false);
        init();
        return mMainView;
    }
    /**
     * timeView must be found here before the label methods run, because they all write to it.
     */
    @Override
    protected void init(){
        timeView = mMainView.findViewById(R.id.time_view);
        super.init();
    }
    abstract void play();
    abstract void  pause();
    abstract void  resume();
    abstract void stop();

    private void show_skip(){
        timeView.setText(getResources().getString(R.string.adv_skip_all));
    }
    private void show_skip_time(long param){
        // The label text comes from string resources, with the count of seconds formatted by
        // GlobalVar.decline.
        timeView.setText(getResources().getString(R.string.adv_skip, GlobalVar.decline(param, "sec")));
    }
    private void show_Time(long param){
        timeView.setText(getResources().getString(R.string.adv_remain, GlobalVar.decline(param, "sec")));
    }
    /**
     * Hides both the payment button and the time label; subclasses that draw their own UI use
     * this.
     */
    protected void disableControls(){
        mMainView.findViewById(R.id.payment).setVisibility(View.GONE);
        mMainView.findViewById(R.id.time_view).setVisibility(View.GONE);
        mMainView.findViewById(R.id.payment).setVisibility(View.GONE);
    }
    /**
     * Shows the payment button only when allowDisable is true, always shows the time label, and
     * gives the time label focus first.
     */
    protected void initControls(){
        Log.i(TAG, "initControls allowDisable:"+allowDisable);
        if(mMainView.findViewById(R.id.payment)!=null) {
            mMainView.findViewById(R.id.payment).setVisibility(allowDisable?View.VISIBLE:View.GONE);
            mMainView.findViewById(R.id.payment).setFocusable(allowDisable);
        }
        mMainView.findViewById(R.id.payment).setVisibility(allowDisable?View.VISIBLE:View.GONE);
        mMainView.findViewById(R.id.payment).setFocusable(allowDisable);

        mMainView.findViewById(R.id.time_view).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.time_view).setOnClickListener(v -> {
            clickTime();
            Log.i(TAG, "ad_click");
        });
        mMainView.findViewById(R.id.payment).setOnClickListener(v -> {
            Log.i(TAG, "ad_payment");
            clickPayment();
        });
        mMainView.findViewById(R.id.time_view).requestFocus();
    }

    protected void clickTime(){ action("ad_click", 0); }
    protected void clickPayment(){ action("ad_payment", 0); }

    /**
     * Only stores the flag; the visible controls change on the next initControls call.
     */
    public void setAllowDisable(boolean allowDisable) {
        this.allowDisable = allowDisable;
        Log.i(TAG, "allow_disable:"+allowDisable);
    }
    /**
     * Refreshes the payment label right away when the view exists.
     */
    public void setPackets(final Channel.QuickPackets[] packets) {
        this.quickPackets = packets;
        showQuickPackets();
    }
    protected void showQuickPackets(){
        // Needs a non-empty packet list and a payment view; a logged-in user who is not a guest
        // sees the price of the first packet, and everyone else sees the plain label.
        if(quickPackets!=null&&quickPackets.length>0&&mMainView!=null&&mMainView.findViewById(R.id.payment)!=null){
            String result = getResources().getString(R.string.adv_payment);
            if(Users.user!=null&&!Users.user.is_guest)
                result = getResources().getString(R.string.adv_payment_price, GlobalVar.GlobalVars().app().amount(quickPackets[0].totalPrice));
            ((TextView)mMainView.findViewById(R.id.payment)).setText(result);
        }
    }

    /**
     * mediaFile is stored even when the fragment is detached, so it is already in place for later
     * calls; with no activity, nothing is shown or started.
     */
    public void play(XMLVastModels.MediaFile mediaFile){
        Log.i(TAG, "play:"+mediaFile.value);
        this.mediaFile = mediaFile;
        if(getActivity()==null) return;
        getActivity().runOnUiThread(()->{
            initControls();
            play();
        });
    }

    @Override
    protected void onEvent(final String type, final long param, final Intent data) {
        switch (type) {// обработка команд на событие полученные во время выполнения
            case "ad_stop":
                Log.i(TAG, "action: " + type);
                stop();
                break;
            case "ad_pause":
                pause();
                break;
            case "ad_resume":
                Log.i(TAG, "ad_resume");
                resume();
                break;
            case "ad_skip":
                show_skip();
                break;
            // param carries the number of seconds left, shown in the skip label and the
            // remaining-time label.
            case "ad_till_skip":
                show_skip_time(param);
                break;
            case "ad_till_end":
                show_Time(param);
                break;
            // A param of 1 allows disabling, and any other value turns it off.
            case "allow_disable":
                setAllowDisable(param == 1);
                break;
        }
    }
}
