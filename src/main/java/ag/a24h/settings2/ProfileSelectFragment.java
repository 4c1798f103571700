/*
 * Lets the user choose automatic sign-in to a specific profile, or one of two extra choices that
 * turn the "autologin" and "autosave" preferences both off or both on. onCreateView sets up a
 * five-column grid and requests the profile list with this fragment as the callback. onLoad
 * appends the two extra entries, works out the initial index from the preferences, and builds the
 * adapter. Its click handler writes the preferences, sets the update_view result and finishes the
 * activity. Picking a real profile also sets the device's profile and finishes only after the
 * device update returns.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

public class ProfileSelectFragment extends Base24hFragment implements Profiles.LoadProfiles {
    private Grid mGrid;
    private ApiViewAdapter mProfileListAdapter;

    public ProfileSelectFragment() {
    }

    @Override
    public void onLoad(Profiles[] profiles) {
        if (getActivity() == null) return;

        // Two extra slots follow the loaded profiles: "-1" turns both flags off and "-2" turns
        // both on.
        Profiles[] pr = new Profiles[profiles.length + 2];
        System.arraycopy(profiles, 0, pr, 0, profiles.length);

        Profiles disable = new Profiles();
        disable.id = "-1";
        disable.name = getResources().getString(R.string.settings_restrictions_autologin_no);
        disable.profile = new Profiles.Profile();
        disable.profile.id = 0;
        disable.profile.name = getResources().getString(R.string.settings_restrictions_autologin_no);
        pr[profiles.length] = disable;

        Profiles last = new Profiles();
        last.id = "-2";
        last.name = getResources().getString(R.string.settings_restrictions_autologin_last);
        last.profile = new Profiles.Profile();
        last.profile.id = -1;
        last.profile.name = getResources().getString(R.string.settings_restrictions_autologin_last);
        pr[profiles.length + 1] = last;

        // The preferences choose the index passed to the adapter. Autologin off gives the "-1"
        // entry's id, and both on give the "-2" entry's id. Autologin on with autosave off gives
        // the device's current profile id when there is one, and otherwise the "-1" entry's id.
        boolean autologin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        boolean autosave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        long index = (int) disable.getId();
        if (autologin && autosave) {
            index = (int) last.getId();
        }
        if (autologin) {
            if (!autosave) {
                if (Device.device != null) {
                    Profiles prof = Device.device.currentProfile();
                    if (prof != null) index = prof.getId();
                }
            }
        }

        mProfileListAdapter = new ApiViewAdapter<>(pr, (item, object, focus) -> {
            if (item == null) return;
            if (getActivity() == null) return;
            // An event on an item that is not yet selected stops here when updateFocus returns
            // true, so the click branch below does not run for it.
            if (!item.isSelected()) {
                if (mProfileListAdapter.updateFocus()) return;
            }
            if (focus == FocusType.click) {
                Profiles selected = (Profiles) object;
                // Entries are told apart by their id string: the two extra ids, with anything else
                // being a loaded profile.
                switch (selected.id) {
                    case "-1":
                        if (getActivity() != null) {
                            Metrics.event("select", -1);
                            GlobalVar.GlobalVars().setPrefBoolean("autologin", false);
                            GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                            getActivity().setResult(ActivityResult.update_view.index());
                            getActivity().finish();
                        }
                        break;
                    case "-2":
                        if (getActivity() != null) {
                            Metrics.event("select", -2);
                            GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
                            GlobalVar.GlobalVars().setPrefBoolean("autosave", true);
                            getActivity().setResult(ActivityResult.update_view.index());
                            getActivity().finish();
                        }
                        break;
                    default:
                        // The preferences are written before the device request, so they persist
                        // even if the update fails; in that case the activity stays open and the
                        // error is shown.
                        GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
                        Metrics.event("select", selected.profile.id.intValue());
                        // With no Device.device the preferences still change, but the screen does
                        // not close.
                        if (Device.device != null) {
                            Device.device.setProfile(selected.id);
                            Device.device.update(true, new Device.loadDevice() {
                                @Override
                                public void onLoad(Device device) {
                                    if (getActivity() != null) {
                                        getActivity().setResult(ActivityResult.update_view.index());
                                        getActivity().finish();
                                    }
                                }

                                @Override
                                public void onError(int code, Message error) {
                                    GlobalVar.GlobalVars().error(error, 2L);
                                }
                            });
                        }
                }
            }
        }, ProfileHolders.class, index, true);
        mGrid.setAdapter(mProfileListAdapter);
    }

    @Override
    public void onError(int error, Message message) {
        GlobalVar.GlobalVars().error(message, 2L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profile_select, container, false);

        mGrid = mMainView.findViewById(R.id.grid);
        mGrid.setLayoutManager(new GridLayoutManager(getContext(), 5));

        // загрузим список профилей
        Profiles.list(this);

        return mMainView;
    }
}
