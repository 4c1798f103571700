/*
 * Shows the account's profiles in a horizontal list with an "add" entry at the end, and sends
 * choices to actions handled by the hosting screen. Profiles.list feeds onLoad, which builds the
 * list through selectProfile, reorders it and creates the adapter. Later reloads go through load,
 * which only swaps the data set once the adapter exists. A click starts a profile; a long-click
 * opens a menu to enter, enter and save, rename or delete it, and renames and avatar images are
 * finished in onActivityResult. The static autoStartAdd flag and the last_profile preference carry
 * state between loads.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.ProfileHolders;
import ag.a24h.views.InputActivity;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class ProfileFragment extends Base24hFragment implements Profiles.LoadProfiles, ApiViewAdapter.OnLongClickListener {
    public static final String lastProfileId = "LastProfileID";
    private Profiles current;// редактируемый профиль
    /**
     * Set when the action menu opens; onActivityResult uses its id to find the list item whose
     * image it replaces.
     */
    private Profiles currentProfiles;// выбранный (редактируемый) профиль
    private ListHorizontal mProfileList;
    private ApiViewAdapter mProfileListAdapter;
    /**
     * Static, so it survives this fragment being recreated. It is set when the account has no
     * profiles and the add flow starts, and cleared when a later list holds exactly one profile,
     * which is then started directly.
     */
    private static boolean autoStartAdd = false;


    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_profile, container, false);

        init();
        mProfileList = mMainView.findViewById(R.id.profileList);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        mProfileList.setLayoutManager(manager);

        mMainView.findViewById(R.id.btnSettings).setOnClickListener((v) -> {
            Metrics.event("settings", 0);

            // The progress indicator is hidden here only on error; on success the flow continues
            // into settings().
            mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
            DataMain.instance().loadSettings(new DataMain.loadCallback() {
                @Override
                public void onLoad(boolean b) {
                    settings();
                }

                @Override
                public void onError(int code, Message error) {
                    mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                    GlobalVar.GlobalVars().error(error, 4L);
                }
            });
        });
        return mMainView;
    }

    void settings(){
        if (getActivity()==null) return;

        // The password dialog is shown only when both preferences are true; otherwise settings
        // open directly with request code 2.
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")
        && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String s) {
                    // The typed digits must equal the user's parental code exactly. The result is
                    // returned to the dialog, and a mismatch is also reported as an error and
                    // shown as a toast.
                    boolean res = s.equals(ag.a24h.api.Users.user.parental_code);
                    if (!res) {
                        GlobalVar.GlobalVars().error(new Message(getString( R.string.settings_password_error)), 4L);
                        if (getActivity() != null)
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return res;
                }

                @Override
                public void onHide() {
                    // Settings opened through the password path use request code 0, so
                    // onActivityResult does not refocus the settings button afterwards.
                    Intent intent = new Intent(ProfileFragment.this.getActivity(), ag.a24h.settings2.Settings2Activity.class);
                    startActivityForResult(intent, 0);
                }
            });
        } else {
            if (getActivity()!=null)
                startActivityForResult(new Intent(getActivity(), Settings2Activity.class), 2);
        }

    }
    
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment.
     */
    private final Handler mFocusHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel exactly the retries that restoreFocus
     * posted.
     */
    private final Runnable mFocusRunnable = this::restoreFocus;

    @Override
    public void onResume() {
        super.onResume();
        restoreFocus();
    }

    @Override
    public void onPause() {
        mFocusHandler.removeCallbacks(mFocusRunnable);
        super.onPause();
    }


    /**
     * Focuses the first list item once its holder exists and accepts focus. Until then it
     * reschedules itself every 100 ms until the fragment pauses.
     */
    private void restoreFocus() {
        // Clears any queued retry first, so calls from onResume and from the runnable itself never
        // leave two retries pending.
        mFocusHandler.removeCallbacks(mFocusRunnable);
        JViewHolder fc= (JViewHolder)mProfileList.findViewHolderForAdapterPosition(0);
        if (fc==null || !fc.itemView.requestFocus()){
            mFocusHandler.postDelayed(mFocusRunnable, 100);
        }
    }

    /**
     * Full load: the result goes to onLoad, which rebuilds the adapter and applies the auto-start
     * and ordering rules.
     */
    public void loadMain(){
        Profiles.list(this);
    }

    void load(){
        // Only the full path can build the first adapter. After that, the lighter path below just
        // refreshes the data set.
        if (mProfileListAdapter == null){
            loadMain();
            return;
        }
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] objs) {
                selectProfile(objs);
            }

            @Override
            public void onError(int code, Message error) {
                // This also schedules a 1 s retry for codes 504 and 0. The line below adds a 5 s
                // full reload for every error.
                ProfileFragment.this.onError(code, error);

                new Handler().postDelayed(() -> loadMain(), 5000);
            }
        });
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        if("loadAvatar".equals(action)){
            Toast.makeText(getActivity(), "loadAvatar", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down asks the user to confirm leaving the app and consumes the key, so it
        // never pops this fragment.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            if (getResources().getBoolean(R.bool.is_library)){
                GlobalVar.GlobalVars().app().exitConfirm();
             }else
                GlobalVar.GlobalVars().app().exitConfirm();
            return true;
        }
        return false;
    }

    @Override
    public void onError(int code, Message error) {
        GlobalVar.GlobalVars().error(error, 4L);
        // Codes 504 and 0 trigger a full reload after 1000 ms; other errors are only reported.
        if (code==504 || code==0)
            new Handler().postDelayed(this::loadMain, 1000);
    }

    /**
     * Builds the list array: the loaded profiles followed by one "add" entry with id "0". For 2
     * profiles it returns 3 slots, with the add entry at index 2. It may also start the
     * application or refresh the adapter along the way.
     */
    private Profiles[] selectProfile(Profiles[] objs){
        // Without an activity the resources cannot be read. It retries every 100 ms and returns
        // null, which makes onLoad stop.
        if (getActivity()==null) {
            new Handler().postDelayed(() -> selectProfile(objs), 100);
            return null;
        }

        Profiles[] profiles;
        profiles = new Profiles[objs.length+1];
        int i=0;
        for (Profiles obj : objs)
            profiles[i++] = obj;

        // The add entry is marked by id "0" and profile id 0. The click and long-click handlers
        // test that id to tell it apart from real profiles.
        Profiles tmp = new Profiles();
        tmp.id = "0";
        tmp.name = this.getResources().getString(R.string.profile_add);
        tmp.profile = new Profiles.Profile();
        tmp.profile.id = 0;
        tmp.profile.name = this.getResources().getString(R.string.profile_add);
        profiles[i++] = tmp;
        boolean autologin = GlobalVar.GlobalVars().getPrefBoolean("autologin",false);
        // With no device record the activity is finished, but the array is still returned, so
        // onLoad goes on using it.
        if (Device.device == null){
            if (getActivity()!=null) getActivity().finish();
            return profiles;
        }

        // Auto-login starts the device's current profile at once, and only on the login activity's
        // first start.
        if (autologin && Device.device.currentProfile() != null && Login2Activity.bFirstStart) {
            Profiles.current = Device.device.currentProfile();
            action("startApplication", 0);

        }
        // The data set is replaced only when an adapter already exists and no profile has been
        // chosen yet.
        if (mProfileListAdapter != null && Profiles.current == null) {
            mProfileListAdapter.setDataSet(profiles);
            mProfileListAdapter.notifyDataSetChanged();
        }
        return profiles;
    }

    public static boolean getAutoStartAdd(){
        return autoStartAdd;
    }

    @Override
    public void onLoad(final Profiles[] objs) {

        Profiles[] profiles = selectProfile(objs);
        // Null means selectProfile deferred itself because there was no activity. That later call
        // does not come back here, so this load builds no adapter.
        if (profiles == null) return;

        // The static flag set here lets the next load that returns exactly one profile start it
        // without a click.
        if (objs.length == 0) {
            // пока профилей нет сразу нужно начать добавлять новый
            autoStartAdd = true;
            Metrics.event("auto_add_start", 0);
            action("addNewProfile", 0);
            return;
        }


        // This happens only after an auto-started add. The single new profile is started directly,
        // and the flag is cleared so later loads show the list.
        if (objs.length == 1 && autoStartAdd) {
            Metrics.event("auto_start_first", 0);
            autoStartAdd = false;
            startProfile(objs[0]);
            return;
        }

        // the last used profile goes to the front of the list
        if (profiles.length > 2) {
            // More than 2 entries means at least two real profiles plus the add entry. tmp keeps
            // the same length: the matching profile takes slot 0 and the rest fill from slot 1 in
            // order. For example, [A, B, C, add] with last = C gives [C, A, B, add].
            String last = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if (!last.isEmpty() && !profiles[0].id.equals(last)) {
                Profiles[] tmp = new Profiles[profiles.length];
                int i = 1;
                boolean b = false;
                for (Profiles obj : profiles) {
                    if (obj.id.equals(last)) {
                        tmp[0] = obj;
                        b = true;
                    } else if (i < profiles.length) {
                        tmp[i++] = obj;
                    }

                }
                if (b) profiles = tmp;
            }
        }

        mProfileListAdapter =  new ApiViewAdapter<>(profiles, (itemView, obj, type) -> {
            if (itemView == null) return;

            // If the item is not selected and updateFocus() returns true, the event is dropped.
            // Otherwise a click either opens the add flow for the "0" entry or starts the chosen
            // profile.
            if (!itemView.isSelected() && mProfileListAdapter.updateFocus()) return;

            if (type == FocusType.click) {
                Log.i(TAG, "FocusType.click");

                Profiles profile = (Profiles) obj;
                if (profile.id.equals("0")) {
                    action("addNewProfile", 0);
                } else {
                    Metrics.event("select_profile", profile.profile.getId());

                    startProfile(profile);
                }
            }
        }, ProfileHolders.class, (int) profiles[0].getId(), true);

        mProfileList.setAdapter(mProfileListAdapter);

        mProfileListAdapter.setOnLongClickListener(this);
        mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);

        }

    /**
     * Saves the id to last_profile so the next list puts this profile first. It binds the profile
     * to the device when autosave and autologin are both on. It then activates the profile and
     * passes "startApplication" only after the server call succeeds.
     */
    protected void startProfile(Profiles profile){
        boolean saveProfile = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        boolean autologin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);

        GlobalVar.GlobalVars().setPrefStr("last_profile", profile.id);
        if (saveProfile && autologin) {
            Device.device.setProfile(profile.id);
            Device.device.update(true, null);
        }

        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profiles) {
                Profiles.current = profiles;
                action("startApplication", 0);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    @Override
    public boolean onLongClick(JViewHolder holder) {
        Profiles profile = (Profiles) holder.data();

        if (profile.id.equals("0")){
            return false;
        }

        changeProfile(profile);
        return true;
    }
    /**
     * Turns autologin on and autosave off, then binds Profiles.current to the device. With
     * autologin set, selectProfile starts the device's current profile on the next first start.
     * Profiles.current must already be set, as menu case 1 does before calling this.
     */
    void saveProfile(){
        GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
        Device.device.setProfile(Profiles.current.id);
        Device.device.update(true, new Device.loadDevice() {
            @Override
            public void onLoad(Device device) {
                Log.i(TAG, "saveProfile:"+ device.profile);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4L);
            }
        });
    }

    /**
     * Opens a menu whose positions 0 to 4 mean enter, enter and save, rename, delete and cancel,
     * following the order of the profile string array.
     */
    private void changeProfile(Profiles profile){
        Log.i(TAG, "changeProfile");

        currentProfiles = profile;

         Name[] menus = Name.fromStrings(getResources().getStringArray(R.array.profile));
        Metrics.event("profile_action", profile.profile.id);

        DialogTools.select(this.getResources().getString(R.string.profile, profile.name), menus, (dialog, which) -> {
            if (getActivity() instanceof EventsActivity)  ((EventsActivity)getActivity()).restoreView();

            switch (which) {

                case 0: {
                    Metrics.event("profile_action_enter", profile.profile.id);

                    profile.setProfile(new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles profiles) {
                            // Profiles.current is set before either path, so both the PIN screen
                            // and the backProfile action see the chosen profile. PIN entry is
                            // skipped when the activity is a child activity or PIN mode is 0.
                            // Otherwise the PIN screen starts with request code 1 and the profile
                            // id as "code".
                            Profiles.current = profiles;
                            // если настроен пин, предложим запросить его
                            if (requireActivity().isChild() || GlobalVar.GlobalVars().getPrefInt(ag.a24h.PinCode.ActivitySetPIN.PIN_MODE) == 0) {
                                action("backProfile", 0);
                            } else {
                                Intent intentSTR = new Intent(ProfileFragment.this.getActivity(), ag.a24h.PinCode.ActivitySetPIN.class);
                                intentSTR.putExtra("code", profile.id);
                                startActivityForResult(intentSTR, 1);

                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 4L);
                        }
                    });
                    break;
                }


                case 1: {
                    Metrics.event("profile_action_enter_save", profile.profile.id);

                    profile.setProfile(new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles profiles) {
                            Profiles.current = profiles;
                            saveProfile();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 4L);
                        }
                    });

                    break;
                }

                case 2: {
                    Metrics.event("profile_action_rename", profile.profile.id);
                    changeName(profile);
                    break;
                }

                case 3: {
                    Metrics.event("profile_action_delete", profile.profile.id);
                    profile.delete(new Profiles.DeleteProfile() {
                        @Override
                        public void onDelete(boolean b) {
                            // After a successful delete the list is reloaded. Since the adapter
                            // exists, this only refreshes the data set.
                            load();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 4L);
                        }
                    });
                    break;
                }

                // BUTTON_POSITIVE is handled the same as choosing cancel.
                case DialogInterface.BUTTON_POSITIVE:
                case 4: {
                    Metrics.event("profile_action_cancel", profile.profile.id);
                    break;
                }
            }
        });
    }

    /**
     * Keeps the profile in current because the rename is applied in onActivityResult, which gets
     * back only the new name; request code 101.
     */
    private void changeName(Profiles profile){
        current = profile;

        Intent in = new Intent(getContext(), InputActivity.class);
        in.putExtra("name", profile.name);

        in.putExtra("profiles", profile);
        startActivityForResult(in, 101);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked by result code alone, whatever the request code was. The new name is applied to
        // the profile saved by changeName, and the list is then reloaded.
        if (ActivityResult.getValue(resultCode)==ActivityResult.change_name){
            String newName = data.getStringExtra("newName");
            current.changeName(newName, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles profiles) {
                    load();
                }

                @Override
                public void onError(int code, Message message)
                {
                    ProfileFragment.this.onError(code, message);
                }
            });
        }

        // Any OK result with extras is treated as carrying a "data" bitmap. That bitmap replaces
        // the image of currentProfiles' list item if its holder is on screen.
        if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            JViewHolder vh = (JViewHolder) mProfileList.findViewHolderForItemId(currentProfiles.getId());

            if (vh != null){

                ImageView im = vh.itemView.findViewById(R.id.igView);
                im.setImageBitmap(bitmap);

            }


        }
        // After returning from settings opened without a password (request code 2), the settings
        // button is refocused after a 50 ms delay.
        if (requestCode == 2){
            new Handler().postDelayed(() -> mMainView.findViewById(R.id.btnSettings).requestFocus(), 50);
        }


    }

}
