/*
 * Shows one channel packet, or a bundle of several packets, and lets the user subscribe to it or
 * cancel it. onCreateView reads the item from the activity intent and loads full packet data, then
 * packetsList (bundle only), init_packet_view and init_packet fill in the description, video grid,
 * category and channel lists and the connect/disconnect button. A button press runs unsubscribe or
 * subscribe, which may pass through agreement and confirmation dialogs into subscribeStart.
 * subscribeStart sends the request, reloads app data on success, and on a payment error either
 * opens top-up through startPayment or charges the account through rebill and polls the
 * transaction. The packet and quickPackets fields are the shared state each step reads, and DPAD
 * up/down keys drive a slow pixel-by-pixel scroll of the content.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FireBaseWrapper;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Описание пакета каналов
 * заполняется информация пакета, затем список каналов
 * В зависимости от настроек показывается кнопка подключения
 * на кнопке 2 состояния, подключить - отключить
 */

public class PacketFragment extends Base24hFragment {

    /**
     * Handle of the single-packet load started in onCreateView, kept so onDetach can cancel it; it
     * stays null on the bundle path, whose per-part loads are not tracked.
     */
    private DataSource.dataClient dataClient;
    /**
     * Countdown of bundle parts still loading: set to the bundle size, decremented in each
     * successful load callback, and the combined view is built when it reaches zero.
     */
    private int packetCount = 1;
    private RecyclerView cinemaView, catalog;
    /**
     * The packet being shown. On the single path it is replaced by the fully loaded copy; on the
     * bundle path it is null until packetsList builds a combined, non-base packet from all loaded
     * parts.
     */
    private Packet packet;
    /**
     * Set when the agreement dialog is cancelled, because its dismiss listener also fires after a
     * cancel and must then skip subscribing.
     */
    boolean cancel = false;
    /**
     * The loader built by subscribeStart, kept in a field so the delayed rebill started for code
     * 402 can pass it on and report through the same success and error handling.
     */
    private Subscription.Loader callBack = null;
    private Button btSubscriber;
    private LinearLayout mContent;
    private ScrollView scrollContainer;

    /**
     * Builds the view and starts loading; the type of the intent extra "obj" decides between a
     * single Packet and a Channel.QuickPackets bundle.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_paket, container, false);
        init();

        mContent = mMainView.findViewById(R.id.mainContent);
        scrollContainer = mMainView.findViewById(R.id.scrollContainer);

        mMainView.findViewById(R.id.settings_subscribe).requestFocus();
        mMainView.findViewById(R.id.settings_button).setOnClickListener(v -> {
            if( getActivity() == null )
                return;
            getActivity().finish();
        });

        if( getActivity() == null )
            return mMainView;

        // Default result, so leaving through the settings button or back reports hide_dialog with
        // no "pay_state" extra; only a successful subscription replaces it with an intent carrying
        // pay_state 1.
        getActivity().setResult( ActivityResult.hide_dialog.index() );

        // Any other DataObject type leaves both packet and quickPackets null, so no load starts
        // and the loader stays visible.
        DataObject data = (DataObject) getActivity().getIntent().getSerializableExtra("obj");
        if( data instanceof  Packet )
            packet = (Packet) data;


        cinemaView = mMainView.findViewById(R.id.cinema);
        catalog = mMainView.findViewById(R.id.catalog);
        catalog.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));

        btSubscriber = mMainView.findViewById(R.id.settings_subscribe);
        // Chooses the action from current state: for a base packet, matching the active base
        // packet id means cancel, else subscribe; for any other packet, an existing subscription
        // for its id means cancel. Nothing happens while packet or its base flag is null, for
        // example before a bundle finishes loading.
        btSubscriber.setOnClickListener(v -> {
            if( packet == null )
                return;
            if( packet.base == null )
                return;
            if( packet.base ){
                if( DataMain.instance().getBasePacket() != null && packet.id == DataMain.instance().getBasePacket().id)
                    unsubscribe();
                else
                    subscribe( false );
            }
            else{
                Subscription subscription =  DataMain.instance().getSubscription( (int) packet.getId() );
                if( subscription == null)
                    subscribe( false );
                else
                    unsubscribe();
            }
        });

        // Forces a redraw of the category list 100 ms later, after the first layout pass.
        new Handler().postDelayed( () -> {
            catalog.invalidate();
        }, 100 );

        if( packet == null ){
            if( data instanceof  Channel.QuickPackets){
                quickPackets = (Channel.QuickPackets) data;
                // The metric value is the price times 100, rounded: a total of 349.9 gives 34990.
                Metrics.event("show_packet"+quickPackets.getIds(), String.valueOf(Math.round(100f*quickPackets.totalPrice) ));
                packetCount = quickPackets.packets.length;

                int i = 0;
                for( Packet p: quickPackets.packets) {
                    final int index = i;
                    // Each part is reloaded by id and written back at its own index, so the array
                    // keeps the bundle order whatever order the responses arrive in. The error
                    // callback only shows the message and does not decrement packetCount, so after
                    // any failed part the combined view is not built.
                    Packet.packetsOne( p.id, new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet packets) {
                            packetCount--;
                            quickPackets.packets[index] = packets;
                            if( packetCount == 0 ){
                                packetsList( quickPackets);
                            }
                        }

                        @Override
                        public void onError( int code, Message message ) {
                            GlobalVar.GlobalVars().error( message, 2 );
                        }
                    });
                    // Each bundle part is reported as added to the cart on its own, labelled base
                    // or additional by its base flag.
                    FireBaseWrapper.AddToCart( p.id, p.name, p.price, (p.base)?"базовый": "дополнительный");

                    Answers.getInstance().logAddToCart(new AddToCartEvent()
                            .putItemPrice( BigDecimal.valueOf( p.price) )
                            .putCurrency( Currency.getInstance("RUB") )
                            .putItemName( p.name )
                            .putItemType( (p.base)?"базовый": "дополнительный" )
                            .putItemId( "" + p.id ));
                    i++;
                }
            }
        }
        else
        {
            FireBaseWrapper.AddToCart( packet.id, packet.name, packet.price, (packet.base)?"базовый": "дополнительный");

            Answers.getInstance().logAddToCart(new AddToCartEvent()
                    .putItemPrice( BigDecimal.valueOf( packet.price) )
                    .putCurrency( Currency.getInstance("RUB") )
                    .putItemName( packet.name )
                    .putItemType( (packet.base)?"базовый": "дополнительный" )
                    .putItemId( "" + packet.id ));

            Metrics.event("show_packet_"+packet.id, String.valueOf(Math.round(100f*packet.price) ));
            // The short description from the intent is shown at once; the full packet replaces
            // packet when the load returns.
            TextView tv = mMainView.findViewById(R.id.description);
            tv.setText(packet.description);

            // On success the loaded copy replaces packet before any view is built, so videos,
            // channels and the button state come from the server copy rather than the intent
            // extra.
            dataClient = Packet.packetsOne(packet.id, new Packet.LoaderOne() {
                @Override
                public void onLoad(Packet p) {
                    packet = p;
                    init_packet_view();
                    init_packet();
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error( message, 2 );
                }
            });
        }

        return mMainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the pending single-packet load so its callback does not build views after the
        // fragment has left its activity.
        if( dataClient != null)
            dataClient.cancel();
    }

    /**
     * Merges the loaded bundle parts into one synthetic packet: name, description and total price
     * come from the bundle, while videos and channels are concatenated in part order. The
     * description view gets an HTML list instead, each part's bold name followed by its trimmed
     * description.
     */
    private void packetsList(Channel.QuickPackets quickPackets){

        packet = new Packet();
        // base false makes the button logic and subscribeStart treat the bundle as an additional
        // packet; subscribeStart then subscribes all parts through quickPackets.
        packet.base = false;
        packet.name = quickPackets.getTitle();
        packet.description = quickPackets.getDescription();
        packet.price = quickPackets.totalPrice;
        StringBuilder builder = new StringBuilder();
        for (Packet p : quickPackets.packets ) {
            builder.append("<b>");
            builder.append(p.name);
            builder.append("</b>");
            builder.append("<br />");
            if( p.description != null ) {
                builder.append(p.description.trim());
                builder.append("<br />");
            }
            if( p.videos != null && p.videos.length != 0 ) {
                if( packet.videos == null )
                    packet.videos = p.videos;
                else {
                    // Arrays grow by copying: with 2 videos gathered so far and 3 in this part, a
                    // 5-slot array gets the old 2 first, then the new 3.
                    Subscription.Video[] videos = new Subscription.Video[packet.videos.length + p.videos.length];
                    System.arraycopy(packet.videos, 0, videos, 0, packet.videos.length);
                    System.arraycopy(p.videos, 0, videos, packet.videos.length, p.videos.length);
                    packet.videos = videos;
                }
            }
            // Parts without channels add nothing; the first part that has channels supplies the
            // array as is, later ones are appended.
            if( p.channels != null ) {
                if( packet.channels == null )
                    packet.channels = p.channels;
                else {
                    Channel[] channels = new Channel[packet.channels.length + p.channels.length];
                    System.arraycopy(packet.channels, 0, channels, 0, packet.channels.length);
                    System.arraycopy(p.channels, 0, channels, packet.channels.length, p.channels.length);
                    packet.channels = channels;
                }
            }

        }

        Spanned spanned;
        // A part named Kino with description Films yields bold Kino, a break, Films, a break; a
        // part without description yields only its bold name and a break.
        spanned = Html.fromHtml( builder.toString() );
        TextView tv = mMainView.findViewById( R.id.description );
        tv.setText(spanned);

        init_packet_view();
        init_packet();
    }


    /**
     * Fills the video grid and the category list from packet, and sets the list height explicitly
     * from an estimate of all rows.
     */
    private void init_packet_view() {

        // список видео
        if( packet.videos == null || packet.videos.length == 0 ) {
            // With no videos the whole video block is hidden.
            mMainView.findViewById(R.id.cinema_view).setVisibility(View.GONE);
        }
        else
        {
            // Videos are laid out three per row.
            cinemaView.setLayoutManager( new GridLayoutManager( getContext(), 3) );
            cinemaView.setAdapter( new CinemaAdapter( packet.videos ) );

        }
        int height = 0;

        Categorie[] categories = getPacket( packet );
        for( Categorie categorie: categories){
            Log.i(TAG, "категории: "+categorie.name+  "channels: "+ categorie.channels.length);
            // Height per category: full rows of 6 channels at 120 each, one more row for a
            // remainder, plus 80 for the title. With 14 channels, 14/6 is 2 by integer division,
            // giving 240; 2*6 = 12 is below 14, so 360; plus 80 gives 440.
            int h = Math.round(categorie.channels.length/6) * 120;
            if( Math.round(categorie.channels.length/6) * 6 < categorie.channels.length)
                h += 120;
            h += 80;
            height += h;
        }

        catalog.setAdapter( new CategoriesAdapter( categories ));

        // One second later the content container is switched back to wrap its content, so it grows
        // to hold the list height set below.
        new Handler().postDelayed(() -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mContent.setLayoutParams(lp);
            mContent.refreshDrawableState();
        }, 1000);

        // The summed unscaled height is passed through GlobalVar.scaleVal before being applied to
        // the category list.
        mMainView.findViewById(R.id.catalog).getLayoutParams().height = GlobalVar.scaleVal( height );

    }

    /**
     * Sets the button label and availability from the subscription state, then reveals the content
     * and hides the loader; it is the last step of both loading paths.
     */
    private void init_packet(){
        if( getActivity() == null)
            return;

        // For an existing additional subscription the button becomes usable only when the resource
        // flag allows cancelling tariffs or the subscription renews; otherwise its visibility
        // stays as the layout set it, though the label still reads disconnect.
        if( !packet.base){
            Subscription subscription = DataMain.instance().getSubscription( (int)packet.getId() );
            if( subscription != null) {
                // если указано что пакеты продления можно отключать
                if( getResources().getBoolean(R.bool.unsubscribe_tariffs) ) {
                    btSubscriber.setClickable(true);
                    btSubscriber.setFocusable(true);
                    btSubscriber.setVisibility(View.VISIBLE);
                }
                else{
                    // если  услуги отключаемые
                    if( subscription.renew ){
                        btSubscriber.setClickable(true);
                        btSubscriber.setFocusable(true);
                        btSubscriber.setVisibility(View.VISIBLE);
                    }
                }

                btSubscriber.setText( getString( R.string.bt_disconnect));
            }
            else{
                btSubscriber.setClickable(true);
                btSubscriber.setFocusable(true);
                btSubscriber.setVisibility(View.VISIBLE);

                btSubscriber.setText( getString( R.string.bt_connect));
            }
        }
        else{
            // базовый пакет
            btSubscriber.setText( getString(R.string.bt_connect) );
            // A base packet shows disconnect only when its id equals the active base packet, and
            // the button is made usable in every base case.
            if( DataMain.instance().getBasePacket() != null && (packet.id == DataMain.instance().getBasePacket().id))
            {
                btSubscriber.setText( getString(R.string.bt_disconnect) );
            }
            btSubscriber.setVisibility(View.VISIBLE);
            btSubscriber.setClickable(true);
            btSubscriber.setFocusable(true);

        }

        mMainView.findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);

        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);

    }

    private void unsubscribe(){
        // The message template gets the packet name, price, account name and the tariff-or-packet
        // word filled in.
        Metrics.event("unsubscribe",0 );
        // Spaces in the name become &nbsp; entities before insertion into the message template.
        String message = getString( R.string.packet_message_del )
                .replace("{packet}", packet.name.replace(" ", "&nbsp;") )
                .replace("{price}", String.valueOf( packet.price))
                .replace( "{account}", Users.user.username )
                .replace( "{tarrifname}",
                        getString(( packet.base )?R.string.packet_tariff:R.string.packet_packet));


        // A base tariff cannot be cancelled unless the resource flag allows it: the user only sees
        // an informational alert with an empty handler, and no request is sent.
        if( packet.base && !getResources().getBoolean(R.bool.unsubscribe_tariffs))
        {
            DialogTools.alert(
                    getString(R.string.packet_title_del)
                            .replace( "{tarrifname}",
                                    getString(( packet.base )?R.string.packet_Tariff:R.string.packet_packet))  ,
                    getString(R.string.packet_title_del_now)
                            .replace( "{tarrifname}",
                                getString(( packet.base )?R.string.packet_tariff:R.string.packet_packet))  , (dialogInterface, i) -> {
                    });
            return;
        }

        // subscribeStart runs only when the callback reports DialogInterface.BUTTON_NEGATIVE; any
        // other value closes the dialog with no request. subscribeStart then picks subscribe or
        // unsubscribe from the current subscription state.
        DialogTools.confirm( getString(R.string.packet_title_del)
                        .replace( "{tarrifname}",
                                getString(( packet.base )?R.string.packet_tariff:R.string.packet_packet)),
                        message,
                        getString(R.string.packet_unsubscribe_ok),
                        getString(R.string.packet_message_cancel),(dialogInterface, i) -> {
                    if( i == DialogInterface.BUTTON_NEGATIVE )
                    {
                        subscribeStart();
                    }
                });
        return;
    }

    // показать соглашение
    private void agreement( ){
        // cancel is reset first so a cancel from an earlier showing does not block this one; only
        // a dismiss that was not a cancel continues to subscribe(true), which skips the agreement
        // step.
        cancel = false;
        AgreementDialog ad = new AgreementDialog( (EventsActivity) getActivity());
        ad.setUrl( packet.agreement );
        ad.show();
        ad.setCancelable( true );
        ad.setOnCancelListener( dialog -> cancel = true );
        ad.setOnDismissListener(dialog -> {
            if( cancel )
                return;
            subscribe( true );
        });
    }

    /**
     при подключении показать диалог подтверждения
     с наименованием пакета, ценой и логином
     */
    private void subscribe(boolean agreement ){

        // With agreement false and a non-empty agreement url the agreement is shown first and this
        // method is re-entered with true from its dismiss listener; a null or empty url goes
        // straight to the confirmation.
        if( !agreement && packet.agreement != null && !packet.agreement.equals("")){
            agreement();
            return;
        }

        String message;
        String title;

        title = getString( R.string.packet_message_title  )
                .replace("{packet}", packet.name.replace(" ", "&nbsp;") )
                .replace( "{tarrifname}",
                        getString(( packet.base )?R.string.packet_tariff:R.string.packet_packet));

        // The price is formatted through settings_main_packet_price_value, and the account falls
        // back to an empty string when no user is signed in.
        message = getString(R.string.packet_message)
                .replace("{price}",
                        getString( R.string.settings_main_packet_price_value,
                                packet.price ) )
                .replace( "{account}", (Users.user!=null)?Users.user.username: "" )
                .replace( "{tarrifname}",
                        getString(( packet.base )?R.string.packet_tariff:R.string.packet_packet))
        ;

        Metrics.event("subscribe",0 );
        // The cancel label is passed before the OK label here, the reverse of unsubscribe;
        // subscribeStart runs only when the callback reports 0, and anything else is logged as
        // subscribe_cancel.
        DialogTools.confirm(
                title,
                message,
                getString(R.string.packet_message_cancel),
                getString(R.string.packet_message_ok),( dialog, which) -> {
                    if( which == 0 )
                    {
                        subscribeStart();
                    }
                    else
                        Metrics.event("subscribe_cancel",0 );
                });

        new Handler().postDelayed(() -> {
        }, 10 );
    }

    /**
     * Reports the purchase outcome to Answers, with putSuccess carrying paid: for packet when it
     * is set, otherwise for the bundle title and total. Because packetsList sets packet, the
     * bundle branch is reached only while packet is still null.
     */
    private void payment( boolean paid ){
        if( packet != null )
        {
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemPrice( BigDecimal.valueOf( packet.price) )
                    .putCurrency( Currency.getInstance("RUB") )
                    .putItemName( packet.name )
                    .putItemType( (packet.base)?"базовый": "дополнительный" )
                    .putItemId( "" + packet.id )
                    .putSuccess(paid));
        }
        else {
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemPrice( BigDecimal.valueOf( quickPackets.totalPrice) )
                    .putCurrency( Currency.getInstance("RUB") )
                    .putItemName( quickPackets.getTitle() )
                    .putItemType( "quickPackets" )
                    .putItemId( "" + quickPackets.id )
                    .putSuccess(paid));

        }
    }

    /**
     * The bundle from the intent, set only on the bundle path; when non-null, subscribeStart,
     * rebill and startPayment act on all its parts and its total price instead of packet alone.
     */
    private Channel.QuickPackets quickPackets;
    /**
     * Shows the progress overlay, builds callBack to handle the outcome, then sends the subscribe
     * or unsubscribe request chosen below.
     */
    private void subscribeStart( ){

        if( getActivity() == null)
            return;

        mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
        // после изменения подписки перезагрузить данные и закрыть окно
        callBack = new Subscription.Loader() {

            // On success app data are reloaded before finishing, so the calling screen sees the
            // new subscriptions; the activity then closes with hide_dialog and pay_state 1, and
            // the purchase is logged as paid.
            @Override
            public void onLoad(Subscription[] subscriptions) {
                DataMain.instance().load(new DataMain.Loader() {

                    @Override
                    public void onLoad() {
                        mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                        if( getActivity() != null ) {
                            Intent intent = new Intent();
                            intent.putExtra("pay_state", 1);
                            getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                            getActivity().finish();
                        }
                        payment(true);
                    }

                    @Override
                    public void onInfo(String text) {
                        // Progress text from the reload is shown under the overlay.
                        TextView tv = mMainView.findViewById(R.id.progressTitle);
                        tv.setText(text);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                        // Reload errors are shown only when they carry detail; the purchase is
                        // logged as failed either way.
                        if( message != null && message.detail != null )
                            GlobalVar.GlobalVars().error(message, 4L);
                        payment(false);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                // A null message ends handling after hiding the overlay; rebill and
                // showTransactionResult call onError(0, null) to stop quietly this way.
                if( message == null ) return;
                // 400 means too little money: the server message is toasted and top-up starts. 402
                // asks for a one-off charge, started 10 ms later through rebill with this same
                // loader. Other codes show the error.
                switch (code){
                    // не достаточно средств
                    case 400:
                        // пополнение счёта
                        if( getActivity() != null ){
                            Toasty.info(getActivity(), message.error.message ).show();
                        }
                        startPayment();
                        break;
                    case 402:
                        // разовое списание
                        new Handler().postDelayed(() -> {
                            if( callBack != null )
                                rebill( callBack );
                        }, 10 );

                        break;
                    default:
                        GlobalVar.GlobalVars().error(message, 4L);
                        break;
                }

            }
        };

        // если указано что пакеты продления можно отключать
        if( getResources().getBoolean(R.bool.unsubscribe_tariffs) ) {
            Subscription subscription = DataMain.instance().getSubscription( (int)packet.getId() );
            if( subscription == null) {
                if( quickPackets == null)
                    Users.subscribe(packet.id, callBack);
                else
                    Users.subscribes(quickPackets.packets, callBack);
            }
            else
                Users.unSubscribe(packet.id,callBack );
            return;
        }

        // Without the flag a base packet toggles on its own subscription, while an additional
        // packet or bundle takes the path below, which also logs the checkout start.
        Subscription subscription = DataMain.instance().getSubscription( (int)packet.getId() );
        if( packet.base ) {
            if(subscription == null)
                Users.subscribe(packet.id, callBack);
            else
                Users.unSubscribe(packet.id, callBack);
            return;
        }

        if( subscription == null)
        {
            if( quickPackets == null ) {
                Metrics.event("subscribe_start",packet.id );
                Users.subscribe(packet.id, callBack);
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(packet.price))
                        .putCurrency(Currency.getInstance("RUB"))
                        .putCustomAttribute("name", packet.name)
                        .putItemCount(1));
            }
            else {
                Metrics.event("subscribe_quick_start", 0 );
                Users.subscribes(quickPackets.packets, callBack);
                Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                        .putTotalPrice(BigDecimal.valueOf(quickPackets.totalPrice))
                        .putCustomAttribute("name", quickPackets.getTitle())
                        .putCurrency(Currency.getInstance("RUB"))
                        .putItemCount(1));
            }
        }
        else
            Users.unSubscribe(packet.id, callBack);

    }

    // разовое списание со счёта за пакеты
    private void rebill( Subscription.Loader callBack ){
        // Charges the account once for packet, or for every bundle part. Without a signed-in user
        // or account it reports onError(0, null), which only hides the overlay; on success the
        // transaction is polled, and on failure the overlay hides and top-up starts.
        Users.Account account = ( Users.user == null) ?  null: Users.user.getAccount();
        if( account == null )
            callBack.onError( 0, null );
        else
        account.rebill((quickPackets == null)? new Packet[] {packet}: quickPackets.packets,
                new Users.Account.PayInfo.load() {
                    @Override
                    public void onLoad( Users.Account.PayInfo pay) {

                        showTransactionResult( pay, callBack );

                    }

                    // произошла ошибка
                    @Override
                    public void onError(int code, Message message) {
                        mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                        startPayment();
                    }
                } );
    }

    // проверка статуса транзакции списания
    private void showTransactionResult( Users.Account.PayInfo pay, Subscription.Loader callBack){

        // Polls the charge status. "in_progress" checks again after 5 seconds and shows a balance
        // top-up notice each time; "complete" reruns subscribeStart, sending the same request
        // again; "error" ends through callBack.onError(0, null). Any other status stops polling
        // without a message.
        pay.transaction.info( new Users.Account.Transaction.loadOne() {

            @Override
            public void onLoad(Users.Account.Transaction transaction) {

                Log.i(TAG, "url:"+transaction.status);
                if( transaction.status.equals( "in_progress")) {
                    new Handler().postDelayed(() -> showTransactionResult( pay, callBack ), 5000 );
                    GlobalVar.GlobalVars().error(
                            new Message( new Message.Error(
                                    "Пополнение баланса")), 4);
                }
                if( transaction.status.equals( "complete"))
                    subscribeStart( );
                if( transaction.status.equals( "error")) {
                    callBack.onError( 0, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error( message, 4 );
            }
        });
    }

    private void startPayment( ){
        // проверка, что оплата возможна
        if( !Users.allowPayment() )
            return;

        if( getActivity() == null )
            return;

        // Reads the current balance so the amount requested can be reduced by it; a failed balance
        // load counts as a zero balance.
        Users.Balance.load(new Users.Balance.Load() {
            @Override
            public void onLoad(Users.Balance balance) {
                startPayment( balance.balance );
            }

            @Override
            public void onError(int code, Message message) {
                startPayment( 0 );
            }
        });
    }
    /**
     * Asks for price minus deposit: a 500 packet with a balance of 120 asks for 380. Like the
     * overload above, it stops when payments are not allowed or the fragment has no activity.
     */
    private void startPayment( float deposit ){
        // проверка, что оплата возможна
        if( !Users.allowPayment() )
            return;

        if( getActivity() == null )
            return;

        if( deposit > 0 )
            Metrics.event("payment_balance", Math.round(deposit) );

        // Quick-pay hands payment back to the caller: the activity finishes with start_payment and
        // an intent holding the original "obj", the remaining price and the packet, which the
        // bundle overwrites under the same "packet" key. For a bundle, packet.price already equals
        // the total set by packetsList.
        if(getActivity().getIntent().getBooleanExtra("quickPay", false)){
            Metrics.event("start_payment_quick",0 );
            Intent intent = new Intent( );
            intent.putExtra("obj", getActivity().getIntent().getSerializableExtra("obj"));
            intent.putExtra("price", packet.price - deposit );
            intent.putExtra("packet", packet );

            if (quickPackets != null)
                intent.putExtra("packet", quickPackets );

            getActivity().setResult( ActivityResult.start_payment.index(), intent );
            getActivity().finish();
            return;
        }
        // Otherwise Settings2Activity opens on page 3 for a result; later extras overwrite earlier
        // ones under the same key, so a bundle sends itself and its total price.
        Intent intent = new Intent(getActivity(), Settings2Activity.class);
        intent.putExtra( "packet", packet );

        if (quickPackets != null)
            intent.putExtra("packet", quickPackets );
        if (packet != null)
            intent.putExtra( "price", packet.price - deposit);
        if( quickPackets != null )
            intent.putExtra( "price", quickPackets.totalPrice - deposit);

        intent.putExtra( "page", 3 );
        Metrics.event("start_payment_packet", packet.id );
        getActivity().startActivityForResult( intent, 1);
    }


    /*
        получить список категорий с каналами пакета
     */
    private Categorie[] getPacket(Packet packet) {

        // Two passes over the catalog: the first counts categories holding at least one packet
        // channel to size the array, the second builds copies with only matching channels in
        // catalog order. Categories with id 0 or 16 are skipped in both passes; a null catalog
        // gives an empty array, and so does a packet without channels.
        Categorie[] categories = DataMain.instance().getCatalogs( );
        if( categories == null)
            return new Categorie[0];
        int count = 0;
        int countChannel = 0;
        for(Categorie categorie: categories ){
            if( categorie.getId() == 0L || categorie.getId() == 16L )
                continue;
            // The first pass only needs to know whether a category matches, so it stops at the
            // first matching channel.
            int sel = 0;
            for(Channel channel: categorie.channels ) {
                if( packet.channels == null )
                    continue;
                for( Channel ch: packet.channels ) {
                    if( ch.getId() == channel.getId() ){
                        sel = 1;
                        break;
                    }
                }
                if( sel == 1 ) break;
            }
            if( sel == 1) {
                count ++;
            }
        }
        Categorie[] packetCategories = new Categorie[count];
        count = 0;
        for(Categorie categorie: categories ){
            if( categorie.getId() == 0L || categorie.getId() == 16L)
                continue;
            // The second pass counts every matching pair to size the copy's channel array, so a
            // channel id listed twice in the packet takes two slots and is stored twice.
            // countChannel is reset after each matched category, and unmatched ones leave it at
            // zero.
            int sel = 0;
            for(Channel channel: categorie.channels ) {
                if( packet.channels == null )
                    continue;
                for( Channel ch: packet.channels ) {
                    if( ch.getId() == channel.getId() ){
                        sel = 1;
                        countChannel ++;
                    }
                }
            }
            if( sel == 1 ){
                // The copy keeps id, name, icon and age, and its channel array is filled below,
                // leaving the catalog's own category object unchanged.
                packetCategories[count] = new Categorie(categorie.id, categorie.name, categorie.icon, categorie.age);
                packetCategories[count].channels = new Channel[countChannel];
                int c = 0; countChannel = 0;
                for(Channel channel: categorie.channels ) {
                    for( Channel ch: packet.channels ) {
                        if( ch.getId() == channel.getId() ){
                            packetCategories[count].channels[c] = channel;
                            c++;
                        }
                    }
                }
                count++;
                countChannel = 0;
            }
        }
        return packetCategories;
    }

    /**
     * Category rows: each binds a title and a nested six-column grid of that category's channels,
     * with the grid height set from its row count.
     */
    public static class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ItemHolder>{
        final Categorie[] mDataSet;
        CategoriesAdapter(Categorie[] categories){
            mDataSet = categories;
        }

        public class ItemHolder extends RecyclerView.ViewHolder {

            Categorie data;
            ItemHolder(View v) {
                super(v);
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_pakets_categories, parent, false );
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            holder.data = mDataSet[position];
            TextView tv = holder.itemView.findViewById(R.id.title);
            tv.setText( holder.data.name );

            Log.i(TAG, "категория:"+ holder.data.name);

            RecyclerView channels = holder.itemView.findViewById(R.id.channels);
            // Same row arithmetic as init_packet_view but without the 80 title allowance: 7
            // channels give 120, plus 120 for the remainder, 240 before scaling.
            int height = Math.round(holder.data.channels.length/6) * 120;
            if( Math.round(holder.data.channels.length/6) * 6 < holder.data.channels.length)
                height += 120;
            height = GlobalVar.scaleVal(height );

            channels.setLayoutManager( new GridLayoutManager( holder.itemView.getContext(), 6) );
            channels.setAdapter(  new ChannelsAdapter( holder.data.channels ));

            channels.getLayoutParams().height = height;

        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }

    /**
     * Channel tiles, each with a name and a logo drawn over a background image.
     */
    public static class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ItemHolder>{

        final Channel[] mDataSet;
        ChannelsAdapter(Channel[] channels){
            mDataSet = channels;
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            Channel data;
            Target target;
            ItemHolder(View v) {
                super(v);
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_pakets_channels, parent, false );
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            holder.data = mDataSet[position];
            TextView tv = holder.itemView.findViewById(R.id.name);
            tv.setText(holder.data.name);
            ImageView imageView = holder.itemView.findViewById(R.id.logo);
            int w = GlobalVar.scaleVal(160);
            int h = GlobalVar.scaleVal(90);
            // The color_bg cover url, with scaled width and height as query parameters, goes into
            // the image itself through Glide; the bg cover goes to the view background through
            // Picasso.
            String img = holder.data.cover.color_bg + "?w=" + w + "&h=" + h ;
            Log.i(TAG,"cinema img:"+ img );
            Glide.with(imageView.getContext()).asBitmap().load(img).into(imageView);

            img = holder.data.cover.bg + "?w=" + w + "&h=" + h ;
            Log.i(TAG,"cinema img:"+ img );
            try {
                // Picasso keeps only a weak reference to a Target, so the holder stores it to keep
                // it alive until the bitmap arrives. A failed load leaves the current background,
                // and an IllegalStateException is printed so binding still completes.
                Picasso.get().load(img).into(holder.target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                        BitmapDrawable background = new BitmapDrawable(imageView.getContext().getResources(), b);
                        imageView.setBackground(background);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                });
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }

    /**
     * Video tiles for the three-column grid: a title and the packet image requested at 348 by 90
     * before scaling.
     */
    public static class CinemaAdapter extends RecyclerView.Adapter<CinemaAdapter.ItemHolder>{
        final Subscription.Video[] mDataSet;
        CinemaAdapter(Subscription.Video[] videos){
            mDataSet = videos;
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            Subscription.Video data;
            ItemHolder(View v) {
                super(v);
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_video, parent, false );
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            holder.data = mDataSet[position];
            TextView tv = holder.itemView.findViewById(R.id.name);
            tv.setText(holder.data.title);
            ImageView imageView =  holder.itemView.findViewById(R.id.logo);

            tv.setText(holder.data.title);
            int w = GlobalVar.scaleVal( 348 );
            int h = GlobalVar.scaleVal( 90 );
            String img = holder.data.getPacketImage() + "?w=" + w + "&h=" + h ;
            Log.i(TAG,"cinema img:"+ img );
            Glide.with(imageView.getContext()).asBitmap().load(img).into(imageView);

        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }


    // управление прокруткой
    private int LineNumber = 0;
    /**
     * LineNumber is the current scroll offset in pixels and dx the direction: 1 down, -1 up, 0
     * stopped.
     */
    private int dx = 0;

    /**
     * Moves one pixel in the direction of dx and reschedules itself every 50 ms while dx is
     * non-zero; downward motion stops once the offset reaches the content height.
     */
    private void scrollText( ) {

        Log.i(TAG, "Scroll:"+mContent.getHeight() );
        if( dx > 0) {
            if( LineNumber < mContent.getHeight()) {
                LineNumber += 1;
                scrollContainer.scrollTo(0, LineNumber);
            }
            else
                dx = 0;
        }
        if( dx < 0) {
            LineNumber -= 1;
            // Upward motion clamps the offset at 0 and stops there.
            if( LineNumber < 0 )
                LineNumber = 0;
            scrollContainer.scrollTo(0, LineNumber);

            if( LineNumber == 0 )
                dx = 0;
        }

        if( dx != 0 ) {
            new Handler().postDelayed(this::scrollText, 50 );
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false; // был ли обработчик
        // Handles key down only. UP stops a downward scroll, otherwise sets upward motion. DOWN
        // stops an upward scroll or starts a downward one when stopped, and does nothing while
        // already moving down.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode()) // получаем код клавищи
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if( dx > 0 )
                        dx = 0;
                    else
                        dx = -1;

                    scrollText();
                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if( dx < 0 )
                        dx = 0;
                    else if( dx == 0 ) {
                        dx = 1;
                        scrollText();
                    }
                    result = true;
                    break;

            }
        }

        // UP and DOWN are always consumed here; every other key goes to the base handler.
        if( !result )
            result = super.dispatchKeyEvent(event);

        return result;

    }
}
