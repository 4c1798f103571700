/*
 * Runs a two-step welcome screen. The first Next press swaps the main panel for login text, taken
 * from the network provider's landing page or from the default. The second press passes "backCode"
 * to action. bFirst tracks the step and also decides what back does: an exit confirmation on the
 * first step, "startEnter" afterwards. A NoSuchFieldError while building the view finishes the
 * activity.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WelcomeFragment extends Base24hFragment {

    private static final boolean mainWait = true;
    private TextView welcomeText, welcomeCaption;
    /**
     * True until the first Next press; both the button and the back key branch on it.
     */
    private boolean bFirst = true;

    public WelcomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mMainView = inflater.inflate(R.layout.fragment_welcome, container, false);

            init();
            Metrics.page("welcome", String.valueOf(init_count++));
            welcomeText = mMainView.findViewById(R.id.welcomeText);
            welcomeCaption = mMainView.findViewById(R.id.welcomeCaption);

            mMainView.findViewById(R.id.btnNext).setOnClickListener((v) -> {

                if (bFirst) {
                    Metrics.event("next", 0);
                    bFirst = false;

                    if (welcomeText == null) return;
                    welcomeText.setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.welcomeMain).setVisibility(View.GONE);
                    // Without a provider, the default login texts are used as plain text. A
                    // provider without landing login data leaves both views as they were laid out.
                    if (Users.network.provider == null) {
                        welcomeCaption.setText(ag.a24h.api.Users.network.default1.login.title);
                        welcomeText.setText(ag.a24h.api.Users.network.default1.login.description);
                    } else if (Users.network.provider.landing != null && Users.network.provider.landing.login != null) {
                        // A null title or description is replaced by an empty string before
                        // Html.fromHtml. CRLF in the description becomes <br/> because HTML
                        // parsing drops raw line breaks.
                        if (Users.network.provider.landing.login.title == null) Users.network.provider.landing.login.title = "";
                        if (Users.network.provider.landing.login.description == null) Users.network.provider.landing.login.description = "";
                        @SuppressWarnings("deprecation") Spanned spannedCaption = Html.fromHtml(Users.network.provider.landing.login.title);
                        welcomeCaption.setText(spannedCaption);
                        Spanned sp = Html.fromHtml(Users.network.provider.landing.login.description.replace("\r\n","<br/>"));
                        welcomeText.setText(sp);
                    }
                } else {
                    Metrics.event("next", 1);
                    action("backCode", 0);
                }
            });
            mMainView.findViewById(R.id.btnNext).requestFocus();
        } catch (NoSuchFieldError e){
            if (getActivity()!=null)
                getActivity().finish();
        }
        return mMainView;

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            if (bFirst) {
                GlobalVar.GlobalVars().app().exitConfirm();
            } else {
                action("startEnter", 0);
            }
            return true;
        }
        return false;

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Next is refocused here only when the view already exists, as on reattachment.
        if (mMainView != null){
            mMainView.findViewById(R.id.btnNext).requestFocus();
        }
    }
}
