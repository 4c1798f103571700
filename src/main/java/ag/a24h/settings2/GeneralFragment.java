/*
 * Builds the general settings page: a list of five cycling or checkbox settings, an HTML
 * description panel, an optional UDP note and a preview image for the display format. Rows are
 * drawn by RestrictionsFragment.ListAdapter and report back through onEvent. Focus fills the
 * description and toggles the extra panels, while a click advances the chosen setting to its next
 * value and redraws that row. The checkbox goes to Metrics, and a long press opens a playback-info
 * dialog. Settings are matched by the numeric ids 101 to 105 given to the menu entries, so those
 * ids must stay in step with the switch cases.
 */
package ag.a24h.settings2;

import static ag.a24h.settings2.models.SettingsTypeMenu.MenuType.CHECKBOX;
import static ag.a24h.settings2.models.SettingsTypeMenu.MenuType.SELECT;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.dialog.DialogTools;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GeneralFragment  extends Base24hFragment {
    protected final static String TAG = GeneralFragment.class.getSimpleName();
    private TextView description;
    private RecyclerView list;
    /**
     * Kept so that click_menu can redraw a single row through showValue after its setting changes.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    /**
     * Preview image for the current display format, set by showBox.
     */
    private ImageView tv4x3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_general, container, false);
        init();

        description = mMainView.findViewById(R.id.description);

        // Array order is display order, so player_type (105) sits between stream (102) and
        // display_format (103); each key is also the event name sent to Metrics.
        SettingsTypeMenu[] mSettingsMenu = {
                new SettingsTypeMenu(101, "auto_playback", getString(R.string.settings_general_playback), getString(R.string.settings_general_playback_description), SELECT),
                new SettingsTypeMenu(102, "stream", getString(R.string.settings_general_stream), getString(R.string.settings_general_stream_description), SELECT),
                new SettingsTypeMenu(105, "player_type", getString(R.string.settings_general_player_type), getString(R.string.settings_general_player_type_description), CHECKBOX),
                new SettingsTypeMenu(103, "display_format", getString(R.string.settings_general_display_format), getString(R.string.settings_general_display_format_description), SELECT),
                new SettingsTypeMenu(104, "playback_timeout", getString(R.string.settings_general_playback_timeout), getString(R.string.settings_general_playback_timeout_description), SELECT),
        };
        // The UDP note is optional in the layout; when present it is filled once here and is later
        // only shown or hidden by showUDPDescription.
        if(mMainView.findViewById(R.id.udp_description) != null) {
            Spanned text = Html.fromHtml(getResources().getString(R.string.settings_general_stream_description_udp));
            ((TextView) mMainView.findViewById(R.id.udp_description)).setText(text);
            ((TextView) mMainView.findViewById(R.id.udp_description)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        list = mMainView.findViewById(R.id.mainList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(mSettingsMenu));

        tv4x3 = mMainView.findViewById(R.id.box);
        showBox();

        return mMainView;
    }

    private void showUDPDescription(SettingsTypeMenu menuItem) {
        if(mMainView.findViewById(R.id.udp_description) != null) {
            // The note is visible only while the stream row (102) is the subject and the current
            // stream type has id 3; any other row or type hides it.
            if (menuItem.getId() == 102 && Channel.Stream.StreamType.current().getId() == 3) {
                mMainView.findViewById(R.id.udp_description).setVisibility(View.VISIBLE);
            } else {
                mMainView.findViewById(R.id.udp_description).setVisibility(View.GONE);
            }
        }
    }

    private void selectShowInfo() {
        Log.i(TAG, "selectShowInfo");
        // The dialog's answer is stored as the boolean preference show_playback_info.
        DialogTools.showPlaybackInfo( (value)-> {
            Log.i(TAG, "show_playback_info: " + value);
            GlobalVar.GlobalVars().setPrefBoolean("show_playback_info", value);
        });
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "select_menu":
                DataObject object = (DataObject) data.getSerializableExtra("obj");
                // The display_type panel is hidden on every focus change and shown again only for
                // the display_format row (103).
                mMainView.findViewById(R.id.display_type).setVisibility(View.GONE);
                if(object instanceof SettingsTypeMenu) {
                    if( object.getId() == 103 )
                        mMainView.findViewById(R.id.display_type).setVisibility(View.VISIBLE);
                    SettingsTypeMenu item = (SettingsTypeMenu)object;
                    Spanned text = Html.fromHtml(item.description);
                    description.setText(text);

                    showUDPDescription(item);
                }
                break;
            case "long_click_menu":
                object = (DataObject) data.getSerializableExtra("obj");
                // Only a long press on the stream row (102) opens the playback-info dialog.
                if( object != null && object.getId() == 102L)
                    selectShowInfo();
                break;
            case "check_menu":
                SettingsTypeMenu item = (SettingsTypeMenu) data.getSerializableExtra("obj");
                // Only the player_type checkbox (105) is reported, with the event id sent as its
                // value.
                if (item != null && item.getId() == 105)
                    Metrics.event(item.key, id);
                break;
            case "click_menu": {
                int val = 0;
                // Here id is the clicked row's adapter position. The holder is null when that row
                // is not laid out; the setting still changes, but the row is not redrawn.
                RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int)id);
                item = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (item != null) {
                    // Each case advances its setting with next_value and keeps the new value for
                    // Metrics; an id without a case, such as 105, logs 0.
                    switch ((int)item.getId()) {
                        case 101:
                            val = AutoPlayback.next_value();
                            break;
                        case 102:
                            val = Channel.Stream.StreamType.next_value();
                            break;
                        case 103:
                            val = DisplayFormat.next_value();
                            // Runs after next_value, so the preview shows the newly chosen format.
                            showBox();
                            break;
                        case 104:
                            val = TimeOut.next_value();
                            break;
                    }
                    Metrics.event(item.key, val);

                    showUDPDescription(item);
                }
                if (holder != null)
                    listAdapter.showValue(holder);
            }
            break;
        }
    }

    private void showBox() {
        if(getActivity() != null) {
            // Ids 1 and 4 share the 4x3 picture, and an id outside 1 to 4 leaves the current
            // picture; nothing happens while the fragment has no activity.
            switch ((int) DisplayFormat.displayType().getId()) {
                case 1:
                    tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_4x3));
                    break;
                case 2:
                    tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_zoom));
                    break;
                case 3:
                    tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_whide));
                    break;
                case 4:
                    tv4x3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_4x3));
                    break;
            }
        }
    }
}
