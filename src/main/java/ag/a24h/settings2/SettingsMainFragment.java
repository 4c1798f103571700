/*
 * Builds the main settings menu from resource flags, the network's languages and payment
 * permission, shows it in a RecyclerView through RestrictionsFragment.ListAdapter, and reacts to
 * events. onCreateView must run first because it fills settingsMenu, list and description, and
 * onEvent reads all three. A "click_menu" event opens Settings2Activity at the page equal to the
 * item id, or asks guests for an access code on paid pages. A "select_menu" event shows the
 * focused item's HTML description, and "update_view" refreshes the rows on screen.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SettingsMainFragment extends Base24hFragment {

    /**
     * Menu in display order, built in onCreateView; the "update_view" handler walks its length.
     */
    private SettingsTypeMenu[] settingsMenu;
    private ArrayList<SettingsTypeMenu> settingsMenuList;
    private RecyclerView list;
    private TextView description;

    public SettingsMainFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        init();

        settingsMenu = generateMenu();
        list = mMainView.findViewById(R.id.mainList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(linearLayoutManager);
        // The adapter receives this array, so adapter positions match settingsMenu indices.
        RestrictionsFragment.ListAdapter adapter = new RestrictionsFragment.ListAdapter(settingsMenu);
        list.setAdapter(adapter);


        description = mMainView.findViewById(R.id.description);

        return mMainView;
    }

    /**
     * Each item's first argument is its id, which is later sent to Settings2Activity as the "page"
     * extra. Base, restrictions, support and exit (1, 5, 6, 7) are always added; the rest depend
     * on flags. Example: payments allowed, promo key shown and one language gives ids 1, 2, 3, 4,
     * 5, 6, 7. With payments off and both show_tariffs and show_promo_key false, the menu is 1, 5,
     * 6, 7.
     */
    protected SettingsTypeMenu[] generateMenu() {

        settingsMenuList = new ArrayList<>();

        settingsMenuList.add(new SettingsTypeMenu(1, "", getString(R.string.settings_main_base), getString(R.string.settings_main_base_description)));

        // The language item (id 8) needs the resource flag and at least two network languages; it
        // lands second, right after the base item.
        if (getResources().getBoolean(R.bool.use_language_interface) && Users.network != null
                && Users.network.getAvailable_languages() != null && Users.network.getAvailable_languages().size() > 1)
            settingsMenuList.add(new SettingsTypeMenu(8, "language_interface", getString(R.string.settings_main_language), getString(R.string.settings_main_language_description)));

        // Subscriptions (2) and payment (3) need payment rights; without them subscriptions can
        // still appear through show_tariffs, but payment cannot.
        if (Users.allowPayment()) {
            settingsMenuList.add(new SettingsTypeMenu(2, "", getString(R.string.settings_main_subscribe), getString(R.string.settings_main_subscribe_description)));
            settingsMenuList.add(new SettingsTypeMenu(3, "", getString(R.string.settings_main_payment), getString(R.string.settings_main_payment_description)));
        } else {
            if (getResources().getBoolean(R.bool.show_tariffs))
                settingsMenuList.add(new SettingsTypeMenu(2, "", getString(R.string.settings_main_subscribe), getString(R.string.settings_main_subscribe_description)));
        }
        if (getResources().getBoolean(R.bool.show_promo_key))
            settingsMenuList.add(new SettingsTypeMenu(4, "", getString(R.string.settings_main_promocode), getString(R.string.settings_main_promocode_description)));
        settingsMenuList.add(new SettingsTypeMenu(5, "", getString(R.string.settings_main_restrictions), getString(R.string.settings_main_restrictions_description)));
        settingsMenuList.add(new SettingsTypeMenu(6, "", getString(R.string.settings_main_support), getString(R.string.settings_main_support_description)));
        settingsMenuList.add(new SettingsTypeMenu(7, "", getString(R.string.settings_main_exit), getString(R.string.settings_main_exit_description)));


        return settingsMenuList.toArray(new SettingsTypeMenu[0]);

    }

    @Override
    protected void onEvent(String tag, long value, Intent intent) {
        super.onEvent(tag, value, intent);
        DataObject data;

        switch (tag) {
            case "update_view" :
                // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
                // only on-screen rows get showValue.
                for (int i = 0; i < settingsMenu.length; i++) {

                    RestrictionsFragment.ListAdapter.ItemHolder itemHolder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);

                    if (itemHolder != null && list.getAdapter() != null) {

                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(itemHolder);

                    }
                }

                break;
            case "click_menu" : {
                SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (settingsTypeMenu != null) {

                    // Guests need an access code for promo code, subscriptions and payment
                    if ((settingsTypeMenu.getId() == 4 || settingsTypeMenu.getId() == 2 || settingsTypeMenu.getId() == 3)
                            && Users.user != null && Users.user.is_guest) {
                        action("accessCode", settingsTypeMenu.getId());
                    } else {


                        // The host activity's startActivityForResult is used, so any result
                        // reaches the activity rather than this fragment.
                        Intent it = new Intent(getActivity(), Settings2Activity.class);
                        it.putExtra("page", settingsTypeMenu.id);
                        if (getActivity() != null)
                            getActivity().startActivityForResult(it, 1);

                    }
                }
                break;
            }
            case "select_menu" : {
                data = (DataObject) intent.getSerializableExtra("obj");
                // The instanceof check also rules out a null extra and other DataObject types.
                if (data instanceof SettingsTypeMenu) {
                    SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu) data;
                    if (settingsTypeMenu != null) {
                        // Descriptions are parsed as HTML, so their markup is rendered rather than
                        // shown as text.
                        Spanned spanned = Html.fromHtml(settingsTypeMenu.description);
                        description.setText(spanned);
                    }
                }
                break;
            }
        }
    }

}
