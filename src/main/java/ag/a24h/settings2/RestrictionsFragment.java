/*
 * Shows the restriction settings as a RecyclerView of menu rows, with a description pane that
 * follows the focused row. The nested adapter binds each row and stores checkbox rows as boolean
 * preferences in GlobalVar. It reports focus, clicks, long clicks and toggles as the actions
 * "select_menu", "click_menu", "long_click_menu" and "check_menu". The fragment's onEvent handles
 * events of those names: it updates the description, opens sub-pages or sends the parental code,
 * and refreshes row values on "update_view". The parental code in Users.user gates the
 * parental-controls page and turning on "settingsAccess".
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class RestrictionsFragment extends Base24hFragment {
    private RecyclerView list;
    private TextView description;
    /**
     * This is the same array given to the adapter, and "update_view" loops over its length, so it
     * must stay in step with the adapter's data.
     */
    private SettingsTypeMenu[] settingsMenu;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mMainView is assigned first because every view lookup below searches inside it.
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();
        settingsMenu = getMenu();

        list = mMainView.findViewById(R.id.mainList);
        LinearLayoutManager mainListLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mainListLayoutManager);
        // Menu ids become the adapter's stable ids, so the ids used in onEvent also identify rows
        // inside RecyclerView.
        ListAdapter profileAdapter = new ListAdapter(settingsMenu);
        list.setAdapter(profileAdapter);
        description  = mMainView.findViewById(R.id.description);
        return mMainView;
    }

    /**
     * Builds the rows in display order. The ids 501–505 are what onEvent switches on, and each key
     * is both the preference name for checkbox rows and the case label in showValue. For example,
     * with auto_run_menu false and a non-phone auth type, the result holds three rows: 501, 502
     * and 503.
     */
    protected SettingsTypeMenu[] getMenu() {
        ArrayList<SettingsTypeMenu> items = new ArrayList<>();
        items.add(new SettingsTypeMenu(501, "profile", getString(R.string.settings_restrictions_profile)
                , getString(R.string.settings_restrictions_profile_description), SettingsTypeMenu.MenuType.MORE));


        items.add(new SettingsTypeMenu(502, "settings_restrictions_parent_controls", getString(R.string.settings_restrictions_parent_controls)
                , getString(R.string.settings_restrictions_parentcontrols_description), SettingsTypeMenu.MenuType.MORE));
        items.add(new SettingsTypeMenu(503, "onlyTV", getString(R.string.settings_restrictions_onlytv), getString(R.string.settings_restrictions_onlytv_description), SettingsTypeMenu.MenuType.CHECKBOX));
        // Row 504 is added only when the auto_run_menu resource flag is true.
        if (getResources().getBoolean(R.bool.auto_run_menu))
            items.add(new SettingsTypeMenu(504, "auto_start", getString(R.string.settings_restrictions_auto_start), getString(R.string.settings_restrictions_auto_start_description), SettingsTypeMenu.MenuType.CHECKBOX));

        // Row 505 needs both phone authentication and the phone_resore_parent_control resource
        // flag; its description is a format string that onEvent fills in.
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.phone && getResources().getBoolean(R.bool.phone_resore_parent_control))
            items.add(new SettingsTypeMenu(505, "restore_password", getString(R.string.settings_restrictions_restore_password), getString(R.string.settings_restrictions_restore_password_description), SettingsTypeMenu.MenuType.ATTENTION));

        return items.toArray(new SettingsTypeMenu[0]);
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "select_menu" : {
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                // The instanceof test keeps other DataObject types out, so the cast to
                // SettingsTypeMenu cannot fail.
                if (obj instanceof SettingsTypeMenu) {
                    SettingsTypeMenu item = (SettingsTypeMenu) data.getSerializableExtra("obj");
                    if (item != null) {
                        String text = item.description;
                        // For row 505 the user's phone is masked with the phone_mask_text pattern
                        // and put into the description's format placeholder; Html.fromHtml then
                        // renders any markup in the text.
                        if (obj.getId() == 505)
                            text = String.format(text, GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user.phone));
                        description.setText(Html.fromHtml(text));
                    }
                }
                break;
            }

            case "update_view" : {
                // findViewHolderForAdapterPosition returns null for rows without a bound view, and
                // those rows are skipped; they get their value from showValue the next time they
                // are bound.
                for (int i = 0; i < settingsMenu.length; i++) {
                    ListAdapter.ItemHolder ih = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if (list.getAdapter() != null && ih != null)
                        ((ListAdapter) list.getAdapter()).showValue(ih);
                }
                break;
            }

            case "click_menu" : {

                SettingsTypeMenu item = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (item != null) {
                    // Checkbox rows never raise "click_menu" because their click calls
                    // clickCheckBox, so in this list the default branch handles row 501. It opens
                    // Settings2Activity with the row id as "page" and request code 1.
                    switch (( int) item.getId()) {
                        case 505 : {
                            parentControl();
                            break;
                        }
                        case 502 : {
                            openRestriction();
                            break;
                        }
                        default : {
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", item.id);
                            getActivity().startActivityForResult(intent, 1);
                            break;
                        }
                    }
                }
                break;
            }
            case "check_menu" : {
                SettingsTypeMenu item = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (item != null) {
                    // Only the TV-only row is reported; id is the new state from clickCheckBox, 1
                    // for on and 0 for off.
                    switch (( int) item.getId()) {
                        case 503 : {
                            Metrics.event(item.key, id);
                            break;
                        }
                    }
                }
                break;
            }
        }

    }

    /**
     * Выслать пароль для кабинета
     */

    private void parentControl() {

        // The request is bracketed by metrics: "parent_control_send" before it, then
        // "parent_control_send_ok" or "parent_control_send_failed".
        Metrics.event("parent_control_send", 0);

        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult result) {
                Metrics.event("parent_control_send_ok", 0);
                // The server's result text is shown as an alert with an empty title.
                DialogTools.alert("", result.result, null);

            }

            @Override
            public void onError(int code, Message error) {
                Metrics.event("parent_control_send_failed", 0);
                // The alert is shown only when the whole error chain is non-null; otherwise only
                // the failure metric is recorded.
                if (error != null && error.error != null && error.error.message != null)
                    DialogTools.alert("", error.error.message, null);
            }
        });
    }

    /**
     * Запросить пароль, если нужно
     */

    private void openRestriction() {
        // A password is asked only when both "settingsAccess" and the parental-controls preference
        // are true; otherwise the page opens at once.
        if (GlobalVar.GlobalVars().getPrefBoolean("settingsAccess", false) && GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false)) {
            // The no-argument Handler posts to the current thread's Looper, so the dialog opens 10
            // ms later on that thread.
            Handler handler = new Handler();
            handler.postDelayed(() -> NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.password_enter_title_dialog)
                            , new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String text) {
                            // The typed text must equal Users.user.parental_code exactly. On a
                            // mismatch the error is reported to GlobalVar with code 4 and shown as
                            // a toast, and onSubmit returns false.
                            boolean err = !text.equals(Users.user.parental_code);
                            if (err) {
                                GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                                if (getActivity() != null)
                                    Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            }
                            return !err;
                        }

                        @Override
                        public void onHide() {
                            // Opening the page is tied to the dialog hiding, not to onSubmit.
                            openRestrictionActivity();
                        }
                    }), 10);
        } else {
            openRestrictionActivity();
        }
    }

    /**
     * Opens page 502 with request code 1; if the fragment is no longer attached to an activity,
     * nothing happens.
     */
    final void openRestrictionActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            intent.putExtra("page", 502);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * The adapter is static and holds no fragment reference. It reaches the rest of the screen
     * only through GlobalVar actions and preferences.
     */
    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> {
        SettingsTypeMenu[] mDataSet;

        public ListAdapter(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            setHasStableIds(true);
        }

        public void set(SettingsTypeMenu[] dataSet) {
            mDataSet = dataSet;
            // The whole list is redrawn because rows are not compared one by one.
            notifyDataSetChanged();
        }

        public SettingsTypeMenu get(int position) {
            // Returns null for a position at or past the end, or when there is no data.
            if (mDataSet != null && position < mDataSet.length)
                return mDataSet[position];
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the menu id; positions outside the data fall back to the base
            // adapter's default.
            if (mDataSet != null && position < mDataSet.length)
                return mDataSet[position].getId();
            return super.getItemId(position);
        }
        /**
         * Linear search that returns the first row with a matching id, or null when none matches
         * or the array is empty.
         */
        public SettingsTypeMenu getItemBy(long id) {
            if (mDataSet != null && mDataSet.length > 0) {
                for (SettingsTypeMenu item : mDataSet)
                    if (item.getId() == id)
                        return item;
            }
            return null;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_settings_type, parent, false);
            return new ItemHolder(view);
        }

        /**
         * Recolors the name for every row type except ATTENTION. Gaining focus raises
         * "select_menu", which fills the description pane.
         */
        public void focus(boolean focus, int i, View view, SettingsTypeMenu data) {
            TextView name = view.findViewById(R.id.name);
            if (!data.type.equals(SettingsTypeMenu.MenuType.ATTENTION))
                name.setTextColor(view.getContext().getResources().getColor(focus ? R.color.settings_text_color_focus : R.color.settings_text_color));
            if (focus)
                GlobalVar.GlobalVars().action("select_menu", i, data);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, @SuppressLint("RecyclerView") int i) {
            // data is set before anything else because the listeners, focus() and showValue all
            // read holder.data.
            holder.data = mDataSet[i];
            TextView name = holder.itemView.findViewById(R.id.name);
            name.setText(holder.data.name);
            TextView value = holder.itemView.findViewById(R.id.value);

            ImageView checkbox = holder.itemView.findViewById(R.id.checkbox);
            checkbox.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX?View.VISIBLE:View.GONE);
            ImageView group = holder.itemView.findViewById(R.id.more);
            ImageView next = holder.itemView.findViewById(R.id.next);
            if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                // Checkbox state is read from the preference named by the row key, defaulting to
                // off.
                boolean value_ = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
                checkbox.setImageDrawable(holder.itemView.getContext().getResources().getDrawable( ( (value_) ? R.drawable.on :  R.drawable.off) ));
                value.setVisibility(View.GONE);
            } else
                value.setVisibility(View.VISIBLE);
            // The listener captures the position i from bind time, and that position is passed
            // with every focus action.
            holder.itemView.setOnFocusChangeListener((v, focus) -> {
                focus(focus, i, v, holder.data);
            });

            // Focus is applied at once, so a row bound while already focused still raises
            // "select_menu".
            focus(holder.itemView.isFocused(), i, holder.itemView, holder.data);

            if (holder.data.type == SettingsTypeMenu.MenuType.SELECT)
                group.setVisibility(View.VISIBLE);

            // TITLE rows become plain headers: not focusable or clickable, with a transparent
            // background, no arrows and no start margin. Other rows get back a 30-unit scaled
            // margin and the menu background.
            if (holder.data.type == SettingsTypeMenu.MenuType.TITLE ) {
                value.setVisibility(View.GONE);
                holder.itemView.setFocusable(false);
                holder.itemView.setFocusableInTouchMode(false);
                holder.itemView.setClickable(false);
                Drawable res  = holder.itemView.getResources().getDrawable(R.color.transparent);
                holder.itemView.setBackground(res);
                group.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) name.getLayoutParams();
                lp.setMarginStart(0);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) name.getLayoutParams();
                lp.setMarginStart(GlobalVar.scaleVal(30));
                holder.itemView.setFocusable(true);
                holder.itemView.setFocusableInTouchMode(true);
                holder.itemView.setClickable(true);
                Drawable res  = holder.itemView.getResources().getDrawable(R.drawable.settings_menu);
                // mutate() gives this row its own drawable state, so changing one row's background
                // does not affect the other rows.
                res.mutate();
                holder.itemView.setBackground(res);
            }

            if (holder.data.type == SettingsTypeMenu.MenuType.MORE)
                next.setVisibility(View.VISIBLE);

            // This runs after focus(), so it replaces the color set there. ATTENTION rows get a
            // fixed color; other rows get a color state list.
            if (holder.data.type == SettingsTypeMenu.MenuType.ATTENTION) {
                name.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.settings_text_attention));
            } else {
                name.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));
            }

            holder.itemView.setOnClickListener(l -> {
                if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    // Turning "settingsAccess" on asks for the parental code first, and the toggle
                    // is applied 10 ms after the dialog hides. Turning it off, or any other
                    // checkbox, toggles at once.
                    if (holder.data.key.equals("settingsAccess") && !GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false)) {

                        NumbersDialog.run(WinTools.getActivity(), WinTools.getActivity().getString(R.string.password_enter_title_dialog)
                                , new NumbersDialog.Result() {
                                    @Override
                                    public boolean onSubmit(String text) {
                                        boolean err = !text.equals(Users.user.parental_code);
                                        if (err) {
                                            GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                            Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                        }
                                        return !err;
                                    }

                                    @Override
                                    public void onHide() {
                                        Handler handler = new Handler();
                                        handler.postDelayed(() -> clickCheckBox(holder, checkbox), 10);
                                    }
                                });
                    } else
                        clickCheckBox(holder, checkbox);
                    // For "ageAccess" the toggle has already been applied by the direct
                    // clickCheckBox call, so device settings are updated with the new value.
                    if (holder.data.key.equals("ageAccess"))
                        Device.device.updateSettings(null);
                } else
                    GlobalVar.GlobalVars().action("click_menu", i, holder.data);
            });
            showValue(holder);

            // Returning true consumes the long click, so it does not also trigger a normal click.
            holder.itemView.setOnLongClickListener (l -> {
                GlobalVar.GlobalVars().action("long_click_menu", i, holder.data);
                return true;
            });
        }

        /**
         * Flips the preference, swaps the icon and raises "check_menu" with the new state as id.
         * For example, a stored false becomes true, the icon shows "on", and the id sent is 1.
         */
        void clickCheckBox(@NotNull ItemHolder holder, ImageView checkbox) {
            boolean value_ = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
            GlobalVar.GlobalVars().setPrefBoolean(holder.data.key, !value_);
            checkbox.setImageDrawable(checkbox.getContext().getResources().getDrawable( ( (!value_) ? R.drawable.on :  R.drawable.off) ));
            GlobalVar.GlobalVars().action("check_menu", (!value_ ? 1 : 0), holder.data);
        }


        /**
         * Chooses the value text by row key; a key with no case returns without touching the value
         * view.
         */
        public  void showValue(@NotNull ItemHolder holder) {
            TextView value = holder.itemView.findViewById(R.id.value);
            String text;
            switch (holder.data.key) {
                case "profile" : {
                    boolean autologin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
                    boolean autosave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
                    Profiles profile = (Device.device == null)?null:Device.device.currentProfile();


                    // With autologin and autosave both on, the autosave text is shown. With
                    // autologin on and autosave off, the current profile's name is shown. Any
                    // other case shows the autologin-off text. For example, with autologin on,
                    // autosave off and a current profile, the result is the profile's name.
                    if (profile != null || autosave) {
                        if (autologin) {
                            if (autosave)
                                text = holder.itemView.getContext().getString(R.string.settings_restrictions_autosave_yes);
                            else
                                text = profile.name;
                        } else
                            text = holder.itemView.getContext().getString(R.string.settings_restrictions_autologin_no);

                    } else
                        text = holder.itemView.getContext().getString(R.string.settings_restrictions_autologin_no);
                    break;
                }
                case "settings_restrictions_parent_controls" : {
                    boolean restrictions = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
                    // Shows the on or off text, depending on the parental-controls preference.
                    text = holder.itemView.getContext().getString((restrictions ? R.string.settings_restrictions_age_access_on : R.string.settings_restrictions_age_access_off));
                    break;
                }
                case "ageTime" : {
                    AgeTime item = AgeTime.current();
                    text = item.name;
                    break;
                }
                case "display_format" : {
                    DisplayFormat item =  DisplayFormat.displayType();
                    text = item.humanName;
                    break;
                }
                case "stream" : {
                    Channel.Stream.StreamType item =  Channel.Stream.streamType();
                    text = item.humanName;
                    break;
                }
                case "playback_timeout" : {
                    TimeOut item = new TimeOut(TimeOut.current());
                    // The timeout name has the settings_video_timeout_format_prefix string
                    // removed, so only the remaining part is shown.
                    text = item.name.replace(WinTools.getActivity().getString(R.string.settings_video_timeout_format_prefix), "");
                    break;
                }
                case "auto_playback" : {
                    AutoPlayback item = AutoPlayback.currentObject();
                    text = item.name;
                    break;
                }

                case "balance" : {
                    // The user's balance is inserted into the balance format string.
                    text = value.getContext().getString(R.string.settings_payment_balans_value, Users.user.userBalance());
                    break;
                }
                case "cards" : {
                    text = value.getContext().getString(R.string.settings_payment_card_value, Users.cardCount());
                    break;
                }
                default:
                    return;
            }
            value.setText(text);
        }

        @Override
        public int getItemCount() {
            // mDataSet must be non-null here; get and getItemId, by contrast, check for null.
            return mDataSet.length;
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            /**
             * The menu item last bound to this row; onBindViewHolder sets it before installing the
             * listeners.
             */
            SettingsTypeMenu data;
            ItemHolder(View view) {
                super(view);
            }
        }
    }
}
