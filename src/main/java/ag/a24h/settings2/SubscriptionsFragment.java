/*
 * Builds a settings screen that shows the user's base tariff in a focusable card and, below it, a
 * list of packets. On creation it asks Users for subscriptions, and when they load, showTariff
 * runs showTariffBase to fill the card from DataMain. It then shows either the base packet's
 * available packets or the packets of every current subscription through ListAdapter. Clicking the
 * card opens Settings2Activity on page 201 and clicking a list item opens page 202, both with
 * request code 100, and result code 4 redraws everything. An "update_view" event also redraws, or
 * finishes the activity when no base packet is left.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsFragment extends Base24hFragment {

    private TextView tariffName;
    private TextView tariffInfo;
    private CardView tariffCard;
    private ListAdapter listAdapter;
    private RecyclerView list;
    private TextView tariffTitle;
    /**
     * Base subscription last read from DataMain, or null when there is none; the card's focus
     * listener reads it to show that packet's description.
     */
    private Subscription subscription;
    private TextView description;
    /**
     * A dedicated handler holds the delayed showTariff retries, so onDestroyView can cancel
     * exactly those callbacks.
     */
    private final Handler retryHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        tariffName = mMainView.findViewById(R.id.tariff_name);
        tariffInfo = mMainView.findViewById(R.id.tariff_info);
        tariffCard = (CardView) mMainView.findViewById(R.id.tariff);
        tariffTitle = mMainView.findViewById(R.id.tariff_title);
        description = mMainView.findViewById(R.id.description);

        // The description is written only when focus is gained; on losing focus the old text
        // stays. The background is faded to alpha 0.01 rather than hidden.
        tariffCard.setOnFocusChangeListener((v, hasFocus) -> {
            tariffTitle.setTextColor(getResources().getColor(
                    hasFocus ? R.color.settings_text_color_focus
                            : R.color.settings_text_color));

            if(hasFocus) {
                // Before the base subscription is known, the description is cleared to an empty
                // string.
                description.setText(subscription==null ? "" : subscription.packet.description);
            }

            tariffCard.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
            tariffCard.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(
                    hasFocus ? R.color.settings_background_color_focus
                            : R.color.settings_background_color));

        });

        tariffCard.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            // Page 201 is the same page showTariffBase opens when the user has no subscriptions at
            // all; request code 100 routes the result to onActivityResult.
            intent.putExtra("page", 201);
            startActivityForResult(intent, 100);
        });

        list = (RecyclerView) mMainView.findViewById(R.id.subPacks);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);

        // Only the completion matters here: the loaded array is ignored and showTariff reads
        // subscriptions back from DataMain.
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                showTariff();
            }

            @Override
            public void onError(int code, Message errorResponse) {
                GlobalVar.GlobalVars().error(errorResponse, 2L);
            }
        });

        // небольшая задержка перед установкой фокуса
        new Handler().postDelayed(() -> tariffCard.requestFocus(), 100);

        return mMainView;
    }

    // самое простое отображение тарифа
    // если подписок нет совсем, открывается выбор тарифа; если нет базовой, предлагается самый дешёвый тариф
    private void showTariffBase() {

        // getResources and startActivityForResult need an attached activity, and this can run from
        // an async callback or a retry after detaching.
        if(getActivity() == null) return ;
        ImageView icon = mMainView.findViewById(R.id.icon);

        subscription = DataMain.instance().getBase();
        Subscription[] subscriptions = DataMain.instance().getSubscriptions();

        // Three cases: no base and no subscriptions opens the tariff choice; subscriptions but no
        // base offers the cheapest packet; otherwise the base subscription is shown.
        if(subscription == null && (subscriptions == null || subscriptions.length == 0)) {
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            intent.putExtra("page", 201);
            startActivityForResult(intent, 100);
        }
        else
        if(subscription == null) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.tariff_off));

            tariffTitle.setText(R.string.settings_subscribe_start);

            // выбираем самый дешёвый тариф
            Packet base = null;
            // The strict comparison keeps the first of equal prices, so prices 300, 200, 200 pick
            // the first 200 packet. An empty Packet.packets leaves base null, and the name and
            // info texts are not touched.
            for(Packet pack: Packet.packets)
                if(base == null || base.price > pack.price) {
                    base = pack;
                }

            if(base != null) {
                tariffName.setText(R.string.settings_tariff_info_start_pref);
                tariffInfo.setText(
                        getString(R.string.settings_tariff_info_start,
                                GlobalVar.GlobalVars().app().amount(base.price),
                                base.getPeriodTime()
                        )
                );
            }
        }
        else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.tariff_on));
            tariffName.setText(subscription.packet.name);

            // renew chooses between the active and paused string; both get the formatted price,
            // the end date in day format and the packet period.
            tariffInfo.setText(Html.fromHtml(getString(subscription.renew ?  R.string.settings_tariff_info :  R.string.settings_tariff_info_pause,
                            GlobalVar.GlobalVars().app().amount(subscription.packet.price),
                            TimeFunc.dayHumanFormat().format(TimeFunc.parse(subscription.endAt)),
                            subscription.packet.getPeriodTime()
                    )
                    )
            );
        }
    }

    // отображение тарифа, когда загрузка завершена
    // показываем тарифы, доступные для базового пакета, или список подписок
    private void showTariff() {

        // The card is redrawn on every call, including each retry.
        showTariffBase();

        // With no cached base packet, the full packet is fetched by the base subscription's packet
        // id. With no base subscription either, showPacket(null) falls back to the subscriptions
        // list.
        Packet packet = DataMain.instance().getBasePacket();

        if(packet == null) {
            subscription = DataMain.instance().getBase();

            if(subscription != null)
                Packet.packetsOne(subscription.packet.id, new Packet.LoaderOne() {

                    @Override
                    public void onLoad(Packet pkt) {
                        showPacket(pkt);
                    }

                    @Override
                    public void onError(int code, Message errorResponse) {
                        GlobalVar.GlobalVars().error(errorResponse, 2L);
                        // Any error other than 404 retries the whole showTariff after 1 s. This
                        // repeats for as long as non-404 errors keep coming and the view exists.
                        if(code != 404 && getView() != null)
                            retryHandler.postDelayed(() -> showTariff(), 1000);

                    }
                });
            else
                showPacket(packet);

        }
        else
            showPacket(packet);

    }

    private void showPacket(Packet packet) {
        // A null packet is treated the same as a packet with no available list.
        Packet[] packets = packet == null ? null : packet.available;

        // The fallback runs only when the array is null, not when it is empty: an empty available
        // array hides the list even if subscriptions exist.
        if (packets == null) {
            Subscription[] subscriptions = DataMain.instance().getSubscriptions();
            if (subscriptions != null && subscriptions.length > 0) {

                list.setVisibility(View.VISIBLE);
                list.setFocusable(false);
                mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);

                // Each subscription contributes its packet, so one packet held twice appears
                // twice.
                List<Packet> pkts = new ArrayList<>();
                for (Subscription subscription : subscriptions)
                    pkts.add(subscription.packet);
                packets = pkts.toArray(new Packet[0]);

                // One adapter is kept for the fragment's life; later calls from retries or
                // update_view only replace its data.
                if (listAdapter != null) {
                    listAdapter.setData(packets);
                } else {
                    listAdapter = new ListAdapter(packets);
                    list.setAdapter(listAdapter);
                }
                return;
            }
        }

        if (packets == null || packets.length == 0) {
            list.setVisibility(View.GONE);
            list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.GONE);
        } else {
            list.setVisibility(View.VISIBLE);
            list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);
            if (listAdapter != null) {
                listAdapter.setData(packets);
            } else {
                listAdapter = new ListAdapter(packets);
                list.setAdapter(listAdapter);
            }
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent data) {
        super.onEvent(action, value, data);
        switch (action) {
            case "update_view":
                // Losing the base packet closes the hosting activity instead of redrawing a screen
                // with no tariff.
                if(DataMain.instance().getBasePacket() == null) {
                    if (getActivity() != null) getActivity().finish();
                }
                else
                    showTariff();

                break;

            case "select_menu":
                // instanceof is false for a missing extra, so a null obj leaves the description
                // unchanged.
                if (data.getSerializableExtra("obj") instanceof Packet) {
                    Packet packet = (Packet) data.getSerializableExtra("obj");
                    if(packet != null) description.setText(packet.description);
                }

                if (data.getSerializableExtra("obj") instanceof SettingsTypeMenu) {
                    SettingsTypeMenu menu = (SettingsTypeMenu) data.getSerializableExtra("obj");
                    if(menu != null) description.setText(menu.description);
                }

                break;

            case "show_packet":
                // The selected packet is passed through unchanged as obj to page 202; the position
                // in value is not used.
                Intent intent = new Intent(getActivity(), Settings2Activity.class);
                intent.putExtra("page", 202);
                intent.putExtra("obj", data.getSerializableExtra("obj"));
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels pending retries so showTariff cannot run after the view is gone; the retry
        // condition also checks getView.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 4 on request 100 triggers a redraw; any other result leaves the screen
        // as it is.
        if (requestCode == 100 && resultCode == 4)
            showTariff();
    }

    /**
     * Binds a Packet array to rows showing price, period and subscription state. TariffFragment
     * reuses it. It keeps its own mDataSet, and setData replaces only that field, not the array
     * given to the superclass.
     */
    public static class ListAdapter extends ApiViewAdapter<ListAdapter.ItemHolder> {

        Packet mDataSet[];

        public ListAdapter(Packet[] list) {
            super(list, null, ItemHolder.class, 0, false);
            mDataSet = list;
        }

        @Override
        public ListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_pakets_type, parent, false);
            return new ItemHolder(v, this);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {

            // Storing the packet in the holder lets the casts below and the click handler read it
            // back through holder.data().
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);

            ((TextView) holder.itemView.findViewById(R.id.tariff_title)).setText(((Packet)holder.data()).name);

            TextView info = holder.itemView.findViewById(R.id.tariff_info);
            TextView name = holder.itemView.findViewById(R.id.tariff_name);

            name.setText(GlobalVar.GlobalVars().app().amount(((Packet)holder.data()).price));
            info.setText("");

            // The period is the default info text, overwritten below when a matching subscription
            // is found.
            info.setText(mDataSet[position].getPeriodTime());

            ImageView icon = holder.itemView.findViewById(R.id.icon);

            // Packet ids are cast to int for DataMain lookups. A packet that counts as a tariff
            // gets the "on" icon, and its price label is replaced by the "on" string.
            if(DataMain.instance().isTariffs((int) holder.data().getId())) {
                icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                name.setText(R.string.settings_packages_on);

                Subscription subscription = DataMain.instance().Tariffs((int) holder.data().getId());

                if(subscription != null) {
                    info.setText(Html.fromHtml(WinTools.getActivity().getString(R.string.settings_tariff_info,
                            GlobalVar.GlobalVars().app().amount(((Packet) holder.data()).price),
                            TimeFunc.dayFormatHuman2().format(TimeFunc.parse(subscription.endAt)),
                            ((Packet) holder.data()).getPeriodTime()
                    )));
                }
            }
            else {
                // Even when the packet is not a tariff, an existing subscription switches the icon
                // to "on" and shows its end date.
                Subscription subscription = DataMain.instance().Tariffs((int) holder.data().getId());
                icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));

                if(subscription != null) {
                    info.setText(WinTools.getActivity().getString(R.string.settings_packages_on_to, TimeFunc.dayFormatHuman2().format(TimeFunc.parse(subscription.endAt))));
                    icon.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                }
            }

            // Raises "show_packet" with the row position as value and the packet as obj; the
            // handlers shown use only obj.
            holder.itemView.setOnClickListener(v -> GlobalVar.GlobalVars().action("show_packet", position, holder.data()));
        }

        @Override
        public int getItemCount() {
            // A null data set shows zero rows.
            return mDataSet == null ? 0 : mDataSet.length;
        }

        void setData(Packet[] data) {
            mDataSet = data;
            // A full refresh rebinds every row, so the subscription state is re-read from
            // DataMain.
            notifyDataSetChanged();
        }

        public class ItemHolder extends JViewHolder {

            ItemHolder(View v, ListAdapter ad) {
                super(v, ad);
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                // Same fade and colour scheme as the tariff card in SubscriptionsFragment.
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
                itemView.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(
                        hasFocus ? R.color.settings_background_color_focus
                                : R.color.settings_background_color));

                ((TextView) itemView.findViewById(R.id.tariff_title)).setTextColor(v.getContext().getResources().getColor(
                        hasFocus ? R.color.settings_text_color_focus
                                : R.color.settings_text_color));

                // Only gaining focus raises "select_menu" with the packet, which the hosting
                // fragment's onEvent turns into description text.
                if (hasFocus)
                    GlobalVar.GlobalVars().action("select_menu", 0, data());
            }

        }
    }
}
