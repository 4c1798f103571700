/*
 * Explains a network connection error with HTML text and offers actions from the
 * network_error_action array: recheck the network, open Wi-Fi settings, or exit the app.
 * Cancelling also asks for a recheck. Any RuntimeException or OutOfMemoryError during setup
 * dismisses the dialog instead of crashing. list builds the adapter once and only swaps its data
 * on later calls.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NetworkConnectionErrorDialog extends EventDialog {
    private ApiViewAdapter mApiViewAdapter;
    private VerticalList listVertical;

    public NetworkConnectionErrorDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            setContentView(R.layout.dialog_network_connection_error);
            if (getWindow() != null) {
                getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
                getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }

            listVertical = findViewById(R.id.listView);

            LinearLayoutManager linearLayoutManagerVertical = new LinearLayoutManager(this.getContext());
            listVertical.setLayoutManager(linearLayoutManagerVertical);

            TextView view = findViewById(R.id.description);
            Spanned text = Html.fromHtml(activity.getString(R.string.network_error_connection));
            view.setText(text);

            list();

            // Backing out with cancel posts the same "recheck_network" action as the first list
            // entry.
            setOnCancelListener(dialogInterface -> action("recheck_network", 0));
        } catch (RuntimeException | OutOfMemoryError err) {
            dismiss();
            err.printStackTrace();

        }
    }

    /**
     * When the adapter already exists, only the data set changes and the method returns before the
     * alert and focus handling below.
     */
    private void list() {
        Name[] actions = Name.fromStrings(getContext().getResources().getStringArray(R.array.network_error_action));
            if (mApiViewAdapter != null) {
                mApiViewAdapter.setDataSet(actions);
                return;
            }
            mApiViewAdapter = new ApiViewAdapter<>(
                    actions,
                    (holder, item, type) -> {
                        // Only clicks act. The checks are separate ifs: id 0 rechecks and closes,
                        // id 1 opens Wi-Fi settings, and the id equal to the last index exits.
                        // With three actions, that last id is 2.
                        if (type != FocusType.click) return;
                        if (item.getId() == actions.length - 1) {
                            dismiss();
                            // The exit_app result is set before finish so the calling activity can
                            // read it.
                            activity.setResult(ActivityResult.exit_app.index());
                            activity.finish();
                        }
                        if (item.getId() == 1) {
                            showNetwork();
                        }
                        if (item.getId() == 0) {
                            action("recheck_network", 0);
                            dismiss();
                        }
                    },
                    SelectHolder.class, actions[0].getId(), true);
            listVertical.setAdapter(mApiViewAdapter);
            try {
                // Any alert WinTools still shows is dismissed; an IllegalArgumentException from
                // that dismissal is only printed.
                if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                    WinTools.getAlertDialog().dismiss();
                }
            } catch (IllegalArgumentException err) {
                err.printStackTrace();
            }
            // Focus goes to the list so the first action is reachable by remote keys right away.
            listVertical.requestFocus();
    }

    private void showNetwork() {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Started for result with request code 0; if the settings screen cannot be started,
            // the error is printed and the dialog stays open.
            activity.startActivityForResult(intent, 0);
        } catch (Exception any) {
            any.printStackTrace();
        }
    }
}
