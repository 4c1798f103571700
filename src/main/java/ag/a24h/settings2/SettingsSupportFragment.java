/*
 * Shows provider contact details and diagnostic account information, with buttons for legal
 * documents, an app update check and a speed test. onCreateView requests fresh network data
 * asynchronously. showSupport fills both text views once that request either succeeds or fails,
 * using the remote value from the fresh copy when there is one. The legal buttons open
 * Settings2Activity at pages 601, 602 and 603, the same route the main menu uses with its item
 * ids.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jaredrummler.android.device.DeviceName;

public class SettingsSupportFragment extends Base24hFragment {

    public SettingsSupportFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings_support, container, false);

        // Only the remote field is copied into the shared Users.network; on error the text is
        // still built from the cached data.
        Users.networkReal(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                if (Users.network != null && network != null)
                    Users.network.remote = network.remote;
                showSupport();
            }

            @Override
            public void onError(int error, Message message) {
                showSupport();
            }
        });

        init();

        mMainView.findViewById(R.id.agreement_button).setOnClickListener(v -> {
            Intent it = new Intent(getActivity(), Settings2Activity.class);
            it.putExtra("page", 601);
            if (getActivity() != null)
                getActivity().startActivityForResult(it, 1);
        });

        mMainView.findViewById(R.id.regulation_button).setOnClickListener(v -> {
            Intent it = new Intent(getActivity(), Settings2Activity.class);
            it.putExtra("page", 602);
            if (getActivity() != null)
                getActivity().startActivityForResult(it, 1);

        });

        mMainView.findViewById(R.id.privacy).setOnClickListener(v -> {
            Intent it = new Intent(getActivity(), Settings2Activity.class);
            it.putExtra("page", 603);
            if (getActivity() != null)
                getActivity().startActivityForResult(it, 1);
        });

        mMainView.findViewById(R.id.update_button).setOnClickListener(v -> {
            selfUpdate();
        });

        // The speed test button stays only when the network supplies a non-empty speed test URL;
        // otherwise it is removed from the layout.
        if (Users.network != null && Users.network.speedTestUrl != null && !Users.network.speedTestUrl.isEmpty())
            mMainView.findViewById(R.id.speed_test_button).setOnClickListener(v -> speedTest());
        else
            mMainView.findViewById(R.id.speed_test_button).setVisibility(View.GONE);

        mMainView.findViewById(R.id.agreement_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.regulation_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.privacy).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.update_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.speed_test_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);


        return mMainView;
    }

    /**
     * Returns early if the fragment is detached, since this runs from a network callback and
     * getResources and getString need an attached fragment.
     */
    private void showSupport() {
        if (getActivity() == null)
            return;

        // The user's provider wins and the network's provider is the fallback; with neither, the
        // screen finishes.
        Users.Provider provider = (Users.user == null) ? null : Users.user.provider;
        if (provider == null) {
            if (Users.network == null) {
                if (getActivity() != null)
                    getActivity().finish();
            } else {
                provider = Users.network.provider;
            }
        }

        if (provider == null && getActivity() != null)
            getActivity().finish();

        // The catch below handles a null anywhere in these chains, provider included, by printing
        // the trace and leaving the text views as inflated.
        try {
            // Email and phone each fall back to the network's default1 support contact when the
            // provider's landing value is null.
            String email = (provider.landing.support.email == null) ? Users.network.default1.support.email : provider.landing.support.email;
            String phone = (provider.landing.support.phone == null) ? Users.network.default1.support.phone : provider.landing.support.phone;

            // The "or" joiner is inserted only when both email and phone are non-empty, so a blank
            // one leaves just the other contact.
            Spanned spanned = Html.fromHtml(getResources().getString(R.string.settings_provider_info,
                    provider.name, email,
                    email.equals("") || phone.equals("") ? "" : getString(R.string.settings_provider_info_or),
                    (provider.landing.support.phone == null) ? Users.network.default1.support.phone : provider.landing.support.phone));
            (((TextView) mMainView.findViewById(R.id.support_provide_info))).setText(spanned);

            // The version is the integer ver resource divided by 1000 with three decimals, e.g.
            // 1234 becomes "1.234". The comma replacement keeps a dot in locales that use a
            // decimal comma. The tariff part is the base packet name and its formatted end date,
            // or a no-tariff text when there is no base.
            String info = getResources().getString(R.string.settings_info, userName(), DeviceName.getDeviceName()
                    , Channel.Stream.streamType().name, (provider.proxy == null || provider.proxy.isEmpty()) ? getString(R.string.proxy_no) : getString(R.string.proxy_yes)
                    , (Users.network == null) ? "" : Users.network.remote
                    , String.format("%.3f", (float) getResources().getInteger(R.integer.ver) / 1000).replace(",", ".")
                    , (DataMain.instance().getBase() == null) ? getString(R.string.settings_tarif_no) :
                            DataMain.instance().getBase().packet.name +
                                    "</b><br/>\n" +
                                    getString(R.string.settings_packages_on_to,
                                            TimeFunc.dayHumanFormat().format(TimeFunc.parse(DataMain.instance().getBase().endAt)))
            );
            Log.i(TAG, info);
            Spanned supportInfo = Html.fromHtml(info);

            (((TextView) mMainView.findViewById(R.id.support_info))).setText(supportInfo);
        } catch (NullPointerException e ) {
            e.printStackTrace();
        }

    }


    /**
     * The activity must be an EventsActivity for this cast to work; dismissing the dialog sends a
     * metrics_back action.
     */
    private void speedTest() {
        SpeedTestDialog speedTestDialog = new SpeedTestDialog((EventsActivity) getActivity());
        speedTestDialog.show();
        speedTestDialog.setOnDismissListener(dialog -> action("metrics_back", 0L));
    }

    private void selfUpdateStart() {
        Intent it = new Intent(getActivity(), SelfUpdateActivity.class);
        startActivityForResult(it, 1);
    }


    /**
     * Asks the server for the latest app build and compares its version with the integer ver
     * resource. A higher one, e.g. 1235 against 1234, opens a confirmation; otherwise an alert
     * says there is no update. SelfUpdateActivity is also started as soon as the check returns,
     * before that comparison.
     */
    private void selfUpdate() {

        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App data) {
                if (getActivity() == null)
                    return;
                selfUpdateStart();

                if (data.version > getResources().getInteger(R.integer.ver)) {
                    DialogTools.confirm(getString(R.string.app_update_title), getString(R.string.app_update_message,
                            data.version, getResources().getInteger(R.integer.ver)),
                            getString(R.string.app_update), getString(R.string.NO), (dialog, which) -> {
                                // Only a BUTTON_NEGATIVE result starts SelfUpdateActivity; other
                                // results do nothing here.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Log.i(TAG, "Start Update");
                                        selfUpdateStart();
                                        break;
                                }
                            }
                    );
                } else {
                    DialogTools.alert(getString(R.string.updateApp), getString(R.string.updateAppNo), null);
                }

            }

            @Override
            public void onError(int error, Message message) {
                // Skips the alert if the fragment was detached before the request finished.
                if (getActivity() != null)
                    DialogTools.alert(getString(R.string.updateApp), getString(R.string.error_update), null);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the HTML account line for the diagnostic text; Users.user must be non-null because
     * its phone and username are read directly. Login-type accounts show a contract number; others
     * show the masked phone, or the user id when that is empty.
     */
    private String userName() {
        String phone = GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user.phone);

        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login) {
            String pref = WinTools.getActivity().getString(R.string.app_pref);
            String username;
            Log.i(TAG, "pref:" + pref);
            Log.i(TAG, "username:" + Users.user.username);
            if(Users.network.provider != null) {
                // The {prv} placeholder in app_pref becomes the provider id. For example, a prefix
                // "x{prv}_" with provider 7 gives "x7_", so login "x7_1005" yields contract
                // "1005".
                pref = pref.replace("{prv}", String.valueOf(Users.network.provider.id));
                Log.i(TAG, "pref :" + Users.network.provider.id);
            } else {
                Log.i(TAG, "pref :null" );
                pref = pref.replace("{prv}", "");
            }

            // Strip the provider prefix from the login to get the contract number
            username = Users.user.username.replace(pref, "");
            // A second pass removes the prefix with the placeholder dropped, which covers logins
            // made without a provider id.
            username = username.replace(WinTools.getActivity().getString(R.string.app_pref).replace("{prv}", ""), "");

            return WinTools.getString(R.string.settings_contract) + ": <b>" + username + "</b>";
        }
        return WinTools.getString(R.string.settings_account) + ": <b>" + ((phone == null || phone.isEmpty())? Users.user.id :phone) + "</b>";


    }

}
