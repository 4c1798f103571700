/*
 * A horizontal list of the schedule entries of the Program passed in the arguments. onCreateView
 * sets up the list, raises loadData 1 and asks the program for its schedule. onLoad builds a
 * GuideBigHolder2 adapter, raises loadData 0 and remembers the first entry for playNow. A click on
 * an entry raises playGuide, which onEvent receives to look up the entry's channel and start
 * playback. showArchive later moves focus back to the last entry the adapter reported.
 */
package ag.a24h.preview;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.GuideBigHolder2;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ProgramItemFragment extends Base24hFragment implements Schedule.Loader {

    private static final String PRODUCT_ID = "PRODUCT_ID";

    /**
     * Must be set before the schedule loads, as the creator does right after newInstance, because
     * onLoad passes it to the adapter to decide whether the initial item takes focus.
     */
    boolean autoFocus = false;

    /**
     * Read from the arguments; onCreateView calls schedule on it, so the fragment has to be
     * created through newInstance.
     */
    private Program nCurrentProduct;
    /**
     * The first loaded schedule entry, played by playNow; it stays null until a non-empty schedule
     * arrives.
     */
    private Schedule first;
    /**
     * Id of the entry the adapter last reported through focus or click; showArchive refocuses it.
     */
    private long guide_id = 0;
    private ListHorizontal mProductList;

    public static ProgramItemFragment newInstance(final Program currentProduct) {
        ProgramItemFragment fragment = new ProgramItemFragment();
        Bundle args = new Bundle();

        args.putSerializable(PRODUCT_ID, currentProduct);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            nCurrentProduct = (Program) getArguments().getSerializable(PRODUCT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_program_items, container, false);
        init();
        mProductList =

           (ListHorizontal) mMainView.findViewById(R.id.productList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mProductList.setLayoutManager(mLayoutManager);

        // loadData 1 is raised before the request and 0 at the end of onLoad; the error path never
        // raises 0.
        action("loadData", 1);
        nCurrentProduct.schedule(this);
        return mMainView;
    }


    @Override
    protected void onEvent(String command, long value, Intent data) {
        super.onEvent(command, value, data);
        switch (command) {
            // The click handler built in onLoad raises this command with the clicked Schedule as
            // its payload.
            case "playGuide":
                Schedule obj = (Schedule) data.getSerializableExtra("obj");
                if (obj != null)
                    playGuide(obj);
                break;

            case "showArchive":
                // The refocus runs 100 ms after the command instead of at once.
                new Handler().postDelayed(this::showArchive,100);
                break;

            case "playNow":
                if (first != null)
                    playGuide(first);
                break;
        }
    }

    private void showArchive() {
        // RecyclerView returns null here when no bound holder has this id, for example when it is
        // scrolled out of view, and then nothing changes.
        JViewHolder viewHolder = (JViewHolder) mProductList.findViewHolderForItemId(guide_id);
        if (viewHolder != null) {
            viewHolder.itemView.requestFocus();
        }
    }

    @Override
    public void onError(int code, Message message){
        GlobalVar.GlobalVars().error(message, 2l);
        new Handler().postDelayed(() -> {
            if(getActivity()!=null)
                getActivity().finish();
        },1000);
    }
    @Override
    public void onLoad(final Schedule[] tProducts_rows) {
        // tProducts_rows must not be null, since its length is read straight away.
        Log.i(TAG, "/v1 + count:" + tProducts_rows.length);

        if (tProducts_rows.length > 0)
            first = tProducts_rows[0];

        // Every report updates guide_id, but only a click plays the entry.
        ApiViewAdapter.onSelectItem event = (v, object, focus) -> {
            guide_id = object.getId();
            if (focus == FocusType.click) {
                Schedule schedule = (Schedule) object;
                action("playGuide", schedule.getId(), schedule);
            }
        };
        // The adapter starts on the first entry's id, or on 0 when the schedule is empty.
        long guideID;
        if (tProducts_rows.length == 0){
            guideID = 0;
        }
        else {
            guideID = tProducts_rows[0].getId();
        }
        ApiViewAdapter mAdapter = new ApiViewAdapter(tProducts_rows, event, GuideBigHolder2.class, guideID, autoFocus);

        mProductList.setAdapter(mAdapter);
        action("loadData", 0);
    }

    @Override
    protected void playGuide(Schedule guide) {
        // The channel comes from the DataMain cache; when it is missing it is loaded, but on that
        // path only accessMessage is called and the entry is not played.
        Channel object = DataMain.instance().get(guide.channel_id);
        if (object == null) {
            Channel.one(guide.channel_id, new Channel.LoaderOne() {

                @Override
                public void onLoad(Channel object) {
                    object.accessMessage();
                }

                @Override
                public void onError(int code, Message message){
                    GlobalVar.GlobalVars().error(message, 2l);
                    new Handler().postDelayed(() -> {
                        if(getActivity()!=null)
                            getActivity().finish();
                    },1000);
                }
            });
        } else {
            playChannelGuide(object, guide);
        }
    }

    private void playChannelGuide(Channel channel, Schedule schedule) {
        if (channel != null) {
            // The schedule is prepared and stored as the current guide before any action is
            // raised, so handlers that read the guide from DataMain already see this entry.
            schedule.playBack();
            DataMain.instance().setGuide(schedule);
            Log.i(TAG, "view_guides:" + schedule.getId());
            action("view_guides", schedule.getId());
            action("hide_product2", 0);
            // Besides this fragment's own actions, four global actions are run in this order, the
            // last one with value 1.
            GlobalVar.GlobalVars().runAction("ProductPlay", 0);
            GlobalVar.GlobalVars().runAction("hideCatalog", 0);
            GlobalVar.GlobalVars().runAction("showPlayer", 0);
            GlobalVar.GlobalVars().runAction("backState", 1);
            action("showPlayer", 0);
        } else {
            Channel.accessMessage((int) schedule.getId());
        }

    }

}
