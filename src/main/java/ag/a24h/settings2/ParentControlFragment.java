/*
 * Runs the parental-control settings page. A main list holds the on/off switch (511) and a
 * change-password entry (513), and a sub list of three restrictions (521 to 523) is shown only
 * while parental control is on. Both lists use RestrictionsFragment.ListAdapter and report focus,
 * clicks and checkbox changes to onEvent, which updates the description, the sub list's visibility
 * and Metrics. Changing the code takes two dialogs in a row: the entered old code must match
 * Users.user.parental_code, then the new code is kept in new_password and passed to
 * Users.user.parentalCode when the second dialog hides.
 */
package ag.a24h.settings2;

import static ag.a24h.settings2.models.SettingsTypeMenu.MenuType.CHECKBOX;
import static ag.a24h.settings2.models.SettingsTypeMenu.MenuType.CLICK;
import static ag.a24h.settings2.models.SettingsTypeMenu.MenuType.SELECT;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class ParentControlFragment extends Base24hFragment  {
    /**
     * Stays null if the view was created without an activity; update_view walks its length.
     */
    private SettingsTypeMenu[] subSettingsMenu;
    private TextView description;
    private RecyclerView list;
    private RecyclerView subList;
    private View restrictionType;
    /**
     * Carries the code entered in the second dialog from that dialog's onSubmit to its onHide.
     */
    private String new_password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_parent_control, container, false);
        init();

        SettingsTypeMenu[] mSettingsMenu = {
                new SettingsTypeMenu(511, "settings_restrictions_parent_controls", getString(R.string.settings_restrictions_parent_controls), getString(R.string.settings_restrictions_age_access_description), CHECKBOX),
                new SettingsTypeMenu(513, "changePassword", getString(R.string.settings_restrictions_change_password), getString(R.string.settings_restrictions_change_password_description), CLICK),
        };

        list = mMainView.findViewById(R.id.mainList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);

        subList = mMainView.findViewById(R.id.subList);
        LinearLayoutManager subLayoutManager = new LinearLayoutManager(mMainView.getContext());
        subList.setLayoutManager(subLayoutManager);

        description = mMainView.findViewById(R.id.description);

        RestrictionsFragment.ListAdapter adapter = new RestrictionsFragment.ListAdapter(mSettingsMenu);
        list.setAdapter(adapter);

        restrictionType = mMainView.findViewById(R.id.restriction_type);
        // The sub list starts visible only if the preference was already on; check_menu keeps it
        // in step after that.
        boolean visible = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
        restrictionType.setVisibility(visible ? View.VISIBLE : View.GONE);

        if(getActivity() != null) {
            // Whenever the page is created with an activity, the host's result is set to
            // update_view.
            getActivity().setResult(ActivityResult.update_view.index());
            subSettingsMenu = new SettingsTypeMenu[]{
                    new SettingsTypeMenu(521, "settingsAccess", getString(R.string.settings_restrictions_settingsAccess), getString(R.string.settings_restrictions_settingsAccess_description), CHECKBOX),
                    new SettingsTypeMenu(522, "ageAccess", getString(R.string.settings_restrictions_ageAccess), getString(R.string.settings_restrictions_ageAccess_description), CHECKBOX),
                    new SettingsTypeMenu(523, "ageTime", getString(R.string.settings_restrictions_ageTime), getString(R.string.settings_restrictions_ageTime_description), SELECT),
            };
            RestrictionsFragment.ListAdapter subAdapter = new RestrictionsFragment.ListAdapter(subSettingsMenu);
            subList.setAdapter(subAdapter);
        }

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        int val = 0;
        switch (event) {
            case "select_menu": {
                DataObject object = (DataObject) (data.getSerializableExtra("obj"));
                if(object instanceof SettingsTypeMenu) {
                    Spanned text = Html.fromHtml(((SettingsTypeMenu)object).description);
                    description.setText(text);
                }
            }
            break;
            case "click_menu": {
                SettingsTypeMenu item = (SettingsTypeMenu) (data.getSerializableExtra("obj"));
                if(item != null) {
                    // The age-time row (523) cycles to its next value, then update_view redraws
                    // the sub rows to show it.
                    if( item.id == 523 ) {
                        val = AgeTime.next_value();
                        action("update_view", 0);
                        Metrics.event(item.key, val);
                    }
                    // Change password returns early, so no device settings update is posted for
                    // it; the 10 ms post opens the dialog after this event handler returns.
                    if(item.getId() == 513) {
                        new Handler().postDelayed(() -> {
                            change_password();
                        }, 10);
                        return;
                    }
                }
                // Every other click, including 523 or a missing item, pushes settings to
                // Device.device 100 ms later, if a device is present.
                new Handler().postDelayed(() -> {
                    if (Device.device != null)
                        Device.device.updateSettings(null);
                }, 100);
            }
            break;
            case "check_menu":{
                DataObject object = (DataObject) (data.getSerializableExtra("obj"));
                if(object instanceof SettingsTypeMenu) {
                    Metrics.event(((SettingsTypeMenu)object).key, id);
                    if(object.getId() == 511)
                        restrictionType.setVisibility(id == 1 ? View.VISIBLE : View.GONE);
                }
            }
            break;
            case "update_view":
                RestrictionsFragment.ListAdapter.ItemHolder holder;
                // Redraws each sub row that is currently laid out; rows without a holder are
                // skipped.
                for(int i = 0; i < subSettingsMenu.length; i++) {
                    holder = (RestrictionsFragment.ListAdapter.ItemHolder) subList.findViewHolderForAdapterPosition(i);
                    if (list != null && list.getAdapter() != null && holder != null)
                        ((RestrictionsFragment.ListAdapter)(list.getAdapter())).showValue(holder);
                }
            break;
        }
    }

    private void change_password() {
        NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.old_password_enter_title_dialog), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String password) {
                // With no user loaded, no code can match, so the entry is rejected.
                if (Users.user == null)
                    return false;

                // A wrong code is reported twice: through GlobalVar error with code 4, and as a
                // toast when an activity is attached.
                boolean res = password.equals(Users.user.parental_code);
                if( !res ) {
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                    if( getActivity() != null)
                        Toasty.info(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                }
                return res;
            }

            @Override
            public void onHide() {
                // The new-code dialog is posted 10 ms later, so it opens after this hide callback
                // returns.
                new Handler().postDelayed(() -> {
                    new_password();
                }, 10);
            }
        });
    }

    private void new_password() {
        NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.new_password_enter_title_dialog), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String password) {
                new_password = password;
                // Any entry is accepted; the value is only kept until onHide sends it.
                return true;
            }

            @Override
            public void onHide() {
                // On success a confirmation toast is shown when an activity is attached; on
                // failure the returned message goes to GlobalVar error with code 2.
                Users.user.parentalCode(new_password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users response) {
                        if( getActivity() != null)
                            Toasty.info(getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int errorCode, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                    }
                });
            }
        });
    }

}
