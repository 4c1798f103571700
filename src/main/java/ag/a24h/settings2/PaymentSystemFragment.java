/*
 * Lists the pay methods a user can choose and opens the next payment page for the chosen one.
 * onCreateView sets up an empty list, and loadPaySystem fills it from the first account's pay
 * forms, optionally preceded by a saved-card row. onEvent handles "select_menu" by showing the
 * row's description and "click_menu" by starting Settings2Activity with the pay form looked up in
 * payForms. That lookup needs payForms to be loaded before a row is clicked.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PaymentSystemFragment extends Base24hFragment {
    public PaymentSystemFragment() {
    }

    private TextView description;
    /**
     * The adapter is created empty and filled through set once the pay forms arrive.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    /**
     * The full pay form list as returned, with inactive forms included; a row's id indexes into
     * it.
     */
    private Users.Account.PayForms[] payForms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_system, container, false);

        init();

        SettingsTypeMenu[] play = {};
        RecyclerView recyclerView = (RecyclerView) mMainView.findViewById(R.id.mainList);
        description = (TextView) mMainView.findViewById(R.id.description);
        recyclerView.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        listAdapter = new RestrictionsFragment.ListAdapter(play);
        recyclerView.setAdapter(listAdapter);
        loadPaySystem();
        return mMainView;
    }

    /**
     * Written on each click, and null when the saved-card row was chosen.
     */
    private Users.Account.PayForms currentPayForms;

    private void loadPaySystem() {
        // With no user or no account no request is made, so the list stays empty.
        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length <= 0) {
            return;
        }
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
            @Override
            public void onLoad(Users.Account.PayForms[] play) {
                payForms = play;
                if (getActivity() == null) return;
                // The saved-card row appears only when the use_save_card resource is true and at
                // least one card is stored.
                boolean saveCard = getResources().getBoolean(R.bool.use_save_card) && Users.cards != null && Users.cardCount() > 0;
                // The array has one slot for the saved card, if there is one, plus one per active
                // form.
                int extraMenu = saveCard && Users.cardCount() > 0 ? 1 : 0;
                for (Users.Account.PayForms forms : play)
                    if (forms.is_active) extraMenu++;
                SettingsTypeMenu[] types = new SettingsTypeMenu[extraMenu];
                if (saveCard) {

                    String num = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
                    types[0] = new SettingsTypeMenu(-1, "m" + 0, getResources().getString(R.string.settings_save_card) + num, getResources().getString(R.string.settings_save_card_description), SettingsTypeMenu.MenuType.MORE);
                    // From here on extraMenu is reused as the next free slot in types.
                    extraMenu = 1;
                } else extraMenu = 0;
                // off counts every form, active or not, so each row's id is the form's position in
                // play and click_menu can index payForms directly. Example: with a saved card and
                // forms A active, B inactive, C active, the card row goes to slot 0 with id -1, A
                // to slot 1 with id 0 and the new-card title, and C to slot 2 with id 2.
                int off = 0;
                for (Users.Account.PayForms forms : play) {
                    if (forms.is_active) {
                        String title = forms.title;
                        // Only the first active form meets this, because extraMenu is 1 just
                        // before that form is placed; with a saved card present, that row gets the
                        // new-card title.
                        if (saveCard && extraMenu == 1) {
                            title = getResources().getString(R.string.settings_new_card);
                        }
                        types[extraMenu] = new SettingsTypeMenu(off, "m" + forms.id, title, forms.description, SettingsTypeMenu.MenuType.MORE);
                        Log.i(TAG, "pid:" + forms.id + " payForms:" + forms.title);
                        extraMenu++;
                    }
                    off++;
                }
                listAdapter.set(types);

            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    @Override
    protected void onEvent(String event, long intParam, Intent data) {
        super.onEvent(event, intParam, data);
        switch (event) {
            case "select_menu":
                SettingsTypeMenu menu;
                // The instanceof check also skips a missing "obj" extra.
                if (data.getSerializableExtra("obj") instanceof SettingsTypeMenu) {
                    menu = (SettingsTypeMenu) (data.getSerializableExtra("obj"));
                    if (menu != null) description.setText(menu.description);
                }
                break;
            case "click_menu":
                menu = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (getActivity() != null) {
                    // Price and packet are passed on from this activity's own intent.
                    float price = getActivity().getIntent().getFloatExtra("price", 0);

                    Intent intent = new Intent(getActivity(), Settings2Activity.class);
                    intent.putExtra("page", 310);
                    intent.putExtra("packet", (DataObject) getActivity().getIntent().getSerializableExtra("packet"));
                    // A negative id (the saved-card row) selects no pay form.
                    if (menu != null && menu.id >= 0) {
                        currentPayForms = payForms[menu.id];
                        intent.putExtra("payment", currentPayForms);
                        intent.putExtra("payForms", currentPayForms);
                    } else currentPayForms = null;

                    // With a positive price the page depends on the row: 304 for the saved card,
                    // 302 for a form whose hasPhone is true, and 303 otherwise. Without a positive
                    // price the page stays 310 and no price is passed.
                    if (price > 0) {
                        if (currentPayForms == null) intent.putExtra("page", 304);
                        else if (currentPayForms.hasPhone()) intent.putExtra("page", 302);
                        else intent.putExtra("page", 303);
                        intent.putExtra("price", price);
                    }
                    startActivityForResult(intent, 100);
                }
                break;
        }

    }


}
