/*
 * Hosts one settings screen, chosen by the integer "page" extra. onCreate finds that number in a
 * static page table, sets the title and an optional price or balance banner from intent extras,
 * then creates the page's fragment by reflection and adds it to main_view. Guests who ask for
 * pages 2, 3 or 4 get a registration dialog instead, which leads to the login screen or closes the
 * activity. Results from child activities are mapped through ActivityResult: some are passed up to
 * the caller with finish, others refresh the screen through the "update_view" action.
 */
package ag.a24h.settings2;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.home.HomeActivity;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

public class Settings2Activity extends EventsActivity
{
	private final static String TAG = Settings2Activity.class.getSimpleName();

	/**
	 * One immutable row of the page table: the id matched against the "page" extra, the title
	 * resource, the fragment class created with newInstance (so it needs an accessible no-arg
	 * constructor), and the name reported to Metrics.
	 */
	static class SettingsPage
	{
		private final int id;
		final int titleId;
		private final Class fragment;
		final String statName;

		SettingsPage( int id, int title, Class fragment, String statName)
		{
			this.id = id;
			titleId = title;
			this.fragment = fragment;
			this.statName = statName;
		}
	}

	/**
	 * onCreate scans this table in order and stops at the first row whose id matches, so ids must
	 * be unique; an id not listed here adds no fragment. Sub-pages are numbered under their
	 * parent, e.g. 601 to 603 under 6. Rows may share a fragment or title: 301 and 310 both use
	 * PaymentAmountFragment but report different stat names.
	 */
	private static final SettingsPage[] SettingsPages = {

			new SettingsPage(7, R.string.settings_title_exit, SettingsExitFragment.class, "settings_exit"),

			new SettingsPage( 6, R.string.settings_title_support, SettingsSupportFragment.class, "settings_support"),
			new SettingsPage( 601, R.string.settings_support_agreement, SettingsAgreementFragment.class, "settings_agreement"),
			new SettingsPage( 602, R.string.settings_support_regulation, SettingsTermsFragment.class, "settings_terms_of_use"),
			new SettingsPage( 603, R.string.settings_support_policy, SettingsPrivacyFragment.class, "settings_privacy_policy"),

			new SettingsPage( 5, R.string.settings_main_restrictions, RestrictionsFragment.class, "settings_restrictions"),
			new SettingsPage( 501, R.string.settings_restrictions_profile, ProfileSelectFragment.class, "settings_restrictions_profile"),
			new SettingsPage( 502, R.string.settings_restrictions_parent_controls, ParentControlFragment.class, "settings_restrictions_parent_controls"),

			new SettingsPage( 4, R.string.settings_main_promocode, PromocodeFragment.class, "settings_main_promo_code"),
			new SettingsPage( 401, R.string.settings_main_promocode, PromocodeConfirmFragment.class, "settings_main_promo_code_confirm"),
			new SettingsPage( 411, R.string.settings_main_promocode, PromocodeOkFragment.class, "settings_main_promo_code_ok"),
			new SettingsPage( 412, R.string.settings_main_promocode, PromocodeFailFragment.class, "settings_main_promo_code_fail"),

			new SettingsPage( 3, R.string.settings_main_payment, PaymentSystemFragment.class, "settings_main_payment"),
			new SettingsPage( 301, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans"),
			new SettingsPage( 302, R.string.settings_payment_balans, PaymentPhoneFragment.class, "settings_payment_phone"),
			new SettingsPage( 303, R.string.settings_payment_balans, PaymentCardFragment.class, "settings_payment_card"),
			new SettingsPage( 304, R.string.settings_payment_balans, PaymentLinkedCardFragment.class, "settings_payment_linked"),
			new SettingsPage( 310, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans_start"),
			new SettingsPage( 320, R.string.settings_payment_balans, PaymentProcessFragment.class, "settings_payment_process"),


			new SettingsPage( 2,  R.string.settings_main_subscribe, SubscriptionsFragment.class, "settings_main_subscribe"),
			new SettingsPage( 201,  R.string.settings_main_tariff, TariffFragment.class, "settings_main_tariff"),
			new SettingsPage( 202,  R.string.settings_main_packet, PacketFragment.class, "settings_main_packet"),
			new SettingsPage( 210,  R.string.settings_main_packet_quick, PacketQuickFragment.class, "settings_main_packet_quick"),

			new SettingsPage( 1, R.string.settings_main_base, GeneralFragment.class, "settings_main_base"),

			new SettingsPage(0, R.string.settings_main, SettingsMainFragment.class,"settings"),

	};

	/**
	 * Row matched in onCreate. It stays null when the id is unknown or a guest was redirected,
	 * which is why onActivityResult checks it before reporting.
	 */
	private SettingsPage currentSettingsPage;

	/**
	 * Requested page id. onActivityResult also uses it: on hide_dialog, pages 0 and 2 refresh
	 * while any other page passes the result up and closes.
	 */
	private int current_page = 0;
	/**
	 * Metrics name of the matched page, used by the "metrics_back" event; it stays null if no row
	 * matched.
	 */
	private String page;

	/**
	 * Event hook from EventsActivity, run after the base handling. "accessCode" opens the guest
	 * registration dialog, with id as the metrics value. "metrics_back" reports a back event for
	 * the current page using init_count, which is incremented after use.
	 */
	public void call(String who, long id, JObject data)
	{
		super.call(who, id, data);
		switch(who)
		{
			case "accessCode":
				accessCode(id);
				break;
			case "metrics_back":
				Metrics.back(page, String.valueOf(init_count++));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings2);

		Base24hFragment fragment = null;
		TextView title = findViewById(R.id.title);

		Intent intent = getIntent();
		// When there is no intent, the page falls back to 0, the main settings list.
		current_page = ( null != intent ) ? intent.getIntExtra("page", current_page ) : 0;
		float price = 0;

		if ( null != intent) {
			// Guests may not open pages 2, 3 or 4. The registration dialog is posted 100 ms later
			// instead, and onCreate returns before any fragment, title or page row is set, so
			// main_view stays without a fragment.
			if ( Users.user != null && Users.user.is_guest && ( 2 == current_page || 4 == current_page || 3 == current_page))
			{
				new Handler().postDelayed(
						() -> accessCode(current_page), 100);
				return;
			}

			Log.i(TAG,"current_page:" + current_page );

			// A nonzero "price" extra shows the banner with the payment-type caption and the
			// formatted amount. It also stops page 3 below from replacing that banner with the
			// balance.
			price = intent.getFloatExtra("price",0);
			Log.i(TAG,"price:" + price );
			if ( 0 != price)
			{
				findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.packetTime)).setText( R.string.settings_main_payment_type );
				((TextView) findViewById(R.id.packetPrices)).setText( GlobalVar.GlobalVars().app().amount( price ));
			}
		}

		// The break at the end of this body stops the scan once the first matching row has been
		// handled.
		for (SettingsPage p: SettingsPages ) {
			if (p.id != current_page ) continue;

			setTitle(p.titleId);
			page = p.statName;

			switch( p.id)
			{
				case 0:
					// Main page: the balance banner is filled asynchronously, and only when the
					// loaded balance is positive and a user exists. The amount shown is
					// Users.user.userBalance() parsed as a float, not a value from the loaded
					// object. Load errors are ignored and leave the banner hidden.
					Users.Balance.load(new Users.Balance.Load() {
						@Override
						public void onLoad(Users.Balance balance) {
							if ( balance.balance > 0  && Users.user != null) {
								findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.packetTime)).setText( R.string.settings_payment_balans_title );
								((TextView) findViewById(R.id.packetPrices)).setText( GlobalVar.GlobalVars().app().amount( Float.parseFloat( Users.user.userBalance() )) );
							}
						}
						@Override
						public void onError(int code, Message answer) {}
					});
					break;

				// Unlike the default branch, these pages leave the title view untouched; setTitle
				// above still runs for them.
				case 310:
				case 411:
					// the title text stays as it is for these pages
					break;

				// Quick packet page: the title names the "channel" extra if it is present,
				// otherwise the "video" extra. The casts expect those extras to hold a Channel and
				// a Video. With neither extra, the title keeps its layout text.
				case 210:
				{
					DataObject dataObject = (DataObject) intent.getSerializableExtra("channel");
					if ( null != dataObject )
				    	title.setText( getString(R.string.settings_main_packet_quick, ((Channel) dataObject).name));
					else {
						dataObject = (DataObject) intent.getSerializableExtra("video");
						if ( null != dataObject )
							title.setText( getString(R.string.settings_main_video_quick, ((Video) dataObject).name ));
					}
				}
				break;

				// Packet page: the "obj" extra may be a Packet, which supplies name, price and
				// period, or a Channel.QuickPackets, which supplies title and total price but
				// leaves the period text as it is. The price banner and period view are made
				// visible in every case, even when the extra is absent.
				case 202: {
					DataObject dataObject = (DataObject) intent.getSerializableExtra("obj");
					if (dataObject instanceof Packet) {
						Packet src = (Packet) dataObject;
						title.setText(getString(R.string.settings_main_packet, src.name));
						((TextView) findViewById(R.id.packetPrices)).setText(GlobalVar.GlobalVars().app().amount(src.price));
						((TextView) findViewById(R.id.packetTime)).setText(src.getPeriodTime());
					} else if (dataObject instanceof Channel.QuickPackets) {
						Channel.QuickPackets packet = (Channel.QuickPackets) dataObject;
						title.setText(getString(R.string.settings_main_packet, packet.getTitle()));
						((TextView) findViewById(R.id.packetPrices)).setText(GlobalVar.GlobalVars().app().amount(packet.totalPrice));
					}
					findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
					findViewById(R.id.packetTime).setVisibility(View.VISIBLE);
				}
				break;

				case 3:
					// The balance is shown only when no price was passed, so a price banner filled
					// above is never overwritten. For example, price 0 with a logged-in user shows
					// the balance caption and amount.
					if ( 0 == price) {
						Users user = Users.user;
						if ( null != user) {
							findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.packetTime)).setText( R.string.settings_payment_balans_title );
							((TextView) findViewById(R.id.packetPrices)).setText( GlobalVar.GlobalVars().app().amount( Float.valueOf( user.userBalance()) ));
						}
					}

					title.setText(p.titleId);
					break;

				default:
					title.setText(p.titleId);
			}

			try {
				// Class.newInstance needs a public no-arg constructor. If it throws, the main
				// settings fragment is shown instead, while the title and metrics still belong to
				// the requested page.
				fragment = (Base24hFragment) p.fragment.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				fragment = new SettingsMainFragment();
			}
  			currentSettingsPage = p;
  			Metrics.page( page, 0);
  			break;
		}

		// fragment is null when no row matched. commitAllowingStateLoss lets the add go ahead even
		// after the activity's state has been saved.
		if (null != fragment) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.main_view, fragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Asks a guest to register. Button index 0 opens the login screen in phone-entry mode for
	 * result 100 from the dialog's activity and closes this one. Any other button closes this
	 * activity, and so does cancelling the dialog, but the cancel listener is attached only when
	 * the dialog activity holds an alertDialog. Each path records its own metrics event with id.
	 */
	private void accessCode( long id) {
		Metrics.event("guest_settings_register", id);
		DialogTools.confirm(WinTools.getString(R.string.enter_title),
				WinTools.getString(R.string.enter_message),
				WinTools.getString(R.string.enter_message_no),
				WinTools.getString(R.string.enter_message_ok),
				(dlg, w) -> {
					// The activity hosting the dialog restores its view before the choice is acted
					// on.
					Activity activity = DialogTools.getActivity();
					if (activity instanceof EventsActivity)
						((EventsActivity) activity).restoreView();

					if (w == 0) {
						Metrics.event("guest_settings_register_start", 0);

						// The target class comes from Login2Activity.self, so that static instance
						// must already be set.
						Intent intent = new Intent(DialogTools.getActivity(), Login2Activity.self.getClass());
						intent.putExtra("enter_phone", true);
						DialogTools.getActivity().startActivityForResult(intent, 100);
						// finish may also open HomeActivity when this activity was started with
						// FirstStart.
						finish();
					} else {
						Metrics.event("guest_settings_register_no", id);
						finish();
					}
				});

		if (null != ((EventsActivity) DialogTools.getActivity()).alertDialog)
			((AlertDialog) ((EventsActivity) DialogTools.getActivity()).alertDialog)
					.setOnCancelListener(dialog -> {
						Metrics.event("guest_settings_register_cancel", id);
						finish();
					});

	}

	private void accessCodeOld( long id) {
		Metrics.event("guest_video_register", 0);

		String title = WinTools.getString(R.string.enter_title);

		String message = WinTools.getString(R.string.enter_message_option);

		DialogTools.confirm( title, message, WinTools.getString(R.string.dialog_ok),
				WinTools.getString(R.string.dialog_no), (dlg, w) -> {

					Activity activity = DialogTools.getActivity();
					if (activity instanceof EventsActivity)
						((EventsActivity) activity).restoreView();

					if (w == DialogInterface.BUTTON_NEGATIVE) {
						Metrics.event("guest_video_register_start",0);
						Intent intent = new Intent(DialogTools.getActivity(),  Login2Activity.self.getClass());
						intent.putExtra("enter_phone",  true);
						DialogTools.getActivity().startActivityForResult(intent, 100);
					} else {
						Metrics.event("guest_video_register_cancel",0);
						if (current_page == 0)
							return;
						finish();
					}
				});
	}

	/**
	 * First reports a back event for the current page, then maps resultCode through
	 * ActivityResult. exit_app and no_action pass the same code to the caller and finish;
	 * update_view refreshes; error_web_form shows a payment error. The final "update_view" action
	 * at the end runs on every path, even after finish has been requested.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( null != currentSettingsPage )
			Metrics.back(currentSettingsPage.statName, String.valueOf(init_count++));
  		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, String.format("back settings page:%d result: %d", current_page,resultCode ));

		switch ( ActivityResult.getValue(resultCode))
		{
			case exit_app:
				// Passing exit_app on to the caller lets the exit request continue up the activity
				// stack.
				setResult(ActivityResult.exit_app.index());
				finish();
				break;

			case no_action:
				setResult(ActivityResult.no_action.index());
				finish();
				break;

			case update_view:
				// надо обновить экран
				action("update_view", 0);
				break;

			case hide_dialog:
				switch ( current_page ) {
					case 0:
					case 2:
						// главный экран настроек или подписки, надо обновить
						action("update_view", 0);
						break;

					default:
						// Any other page forwards pay_state from the child's data, defaulting to 0
						// when the child sent none. With quickPay the activity finishes at once;
						// otherwise finish is posted 10 ms later.
						Intent result = new Intent();
						if ( null != data) {
							result.putExtra("pay_state", data.getIntExtra("pay_state", 0));
						}

						if ( getIntent().getBooleanExtra("quickPay", false)) {
							setResult(ActivityResult.hide_dialog.index(), result);
							finish();
						} else {
							setResult(ActivityResult.hide_dialog.index(), result);
							new Handler().postDelayed(this::finish, 10);
						}
				}

				break;

			case error_web_form:
				DialogTools.alert(getString(R.string.title_error),
						getString(R.string.error_payment),
						null);
				break;

		}

		// Only on page 0: a resultCode of 20 or hide_dialog reloads the current user and refreshes
		// again once it loads. Load errors go to GlobalVar with code 2. For example, page 0 with
		// result 20 causes one refresh now and one after the reload.
		if ( ( resultCode == 20 || resultCode == ActivityResult.hide_dialog.index() ) &&  current_page == 0) {
			// надо обновить экран
			Users.self(new Users.UserLoad() {
				@Override
				public void onLoad(Users item) {
					action("update_view", 0);
				}

				@Override
				public void onError(int code, Message answer) {
					GlobalVar.GlobalVars().error(answer, 2);
				}
			});
		}
 		action("update_view", 0);
	}

	/**
	 * Only ACTION_DOWN events take the custom route. Starting at the focused view, each ancestor
	 * that implements Common and has no GONE parent is offered the event, and the first one to
	 * consume it ends the walk. If none consumes it, or nothing has focus, the activity's default
	 * dispatch runs. For example, a focused Common list inside a GONE panel is skipped, and the
	 * walk moves on to that list's parents.
	 */
	@Override
	public boolean dispatchKeyEvent( KeyEvent keyEvent) {
		if ( keyEvent.getAction() != KeyEvent.ACTION_DOWN )
			return super.dispatchKeyEvent(keyEvent);

		Log.i(TAG, "dispatchKeyEvent keyCode: " +keyEvent.getKeyCode());
		boolean res = false;
		View host = getCurrentFocus();
		if ( null != host ) {
			while (true) {
				// Пытаемся спустить событие на нижние уровни
				if (host instanceof Common) {
					View view = host;
					boolean visible = true;
					// проверяем, что ни один из родителей не скрыт
					while ( view.getParent() instanceof View )
					{
						view = (View) view.getParent();
						if ( view.getVisibility() == View.GONE )
						{
							visible = false;
							break;
						}
					}

					if ( visible ) {
						if (host.dispatchKeyEvent(keyEvent )) {
							res = true;
							break;
						}
					}
				}

				// если нет родителя то выходим
				if ( !( host.getParent() instanceof View ))
					break;

				// пытаемся отконать с родительского уровня
				host = (View) host.getParent();
			}
		}

		if ( !res )
			res = super.dispatchKeyEvent(keyEvent);

		return res;
	}

   	/**
   	 * When started with FirstStart, closing this screen opens HomeActivity first. This applies to
   	 * every finish path in this class, including guest redirects and forwarded results.
   	 */
   	@Override
	public void finish()
	{
        if (getIntent().getBooleanExtra("FirstStart", false))
  		{
			Intent intent = new Intent(this, HomeActivity.class);
			startActivityForResult( intent, 100);
		}
		super.finish();
	}
}
