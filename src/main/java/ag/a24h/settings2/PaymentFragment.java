/*
 * Presents a two-item payment settings menu, balance and cards, in a list that reuses the
 * restrictions screen's list adapter. Selection and clicks arrive through the inherited onEvent.
 * Selecting an item shows its HTML description, and clicking an item opens the settings activity
 * at the page number stored as that item's id, 301 or 302.
 */
package ag.a24h.settings2;

import ag.a24h.R;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PaymentFragment extends Base24hFragment {
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment, container, false);
        init();
        description = (TextView) mMainView.findViewById(R.id.description);

        // The first constructor argument is the page id, which is sent as the page extra when the
        // item is clicked; both items use the MORE menu type.
        final SettingsTypeMenu[] menus = new SettingsTypeMenu[]{
                new SettingsTypeMenu(301, "balance",
                        getString(R.string.settings_payment_balans),
                        getString(R.string.settings_payment_balans_description),
                        SettingsTypeMenu.MenuType.MORE),
                new SettingsTypeMenu(302, "cards",
                        getString(R.string.settings_payment_cards),
                        getString(R.string.settings_payment_cards_description),
                        SettingsTypeMenu.MenuType.MORE)
        };

        RecyclerView mList = ((RecyclerView) mMainView.findViewById(R.id.mainList));
        mList.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        mList.setAdapter(new RestrictionsFragment.ListAdapter(menus));

        return mMainView;
    }


    @Override
    protected void onEvent(String name, long count, Intent intent) {
        super.onEvent(name, count, intent);

        // select_menu only updates the description text, while click_menu navigates; other event
        // names get only the base class handling.
        switch (name) {
            case "select_menu":
                DataObject one = (DataObject) intent.getSerializableExtra("obj");
                // The instanceof test also rejects a null object, leaving the description
                // unchanged.
                if (one instanceof SettingsTypeMenu) {
                    final SettingsTypeMenu item = (SettingsTypeMenu) one;
                    Spanned text = Html.fromHtml(item.description);
                    description.setText(text);
                }
                break;
            case "click_menu":
                final SettingsTypeMenu menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                // A missing menu or a detached fragment ends the click without navigating.
                if (menu == null || getActivity() == null)
                    break;
                final Intent new_intent = new Intent(getActivity(), Settings2Activity.class);
                new_intent.putExtra("page", menu.id);
                startActivityForResult(new_intent, 100);
                break;
        }
    }

}
