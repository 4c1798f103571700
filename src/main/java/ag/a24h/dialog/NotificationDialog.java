/*
 * Shows a push notification full screen with its image, title, body and a list of actions from the
 * notification_action array. The first action label can be replaced by the notification's own
 * action text. Callers use show(PushNotification), which shows the dialog before filling it so
 * that onCreate has built the views. Clicks run the notification's destination, schedule a
 * reminder an hour later, or cancel.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class NotificationDialog extends EventDialog {
    private static int notification_count = 0;
    private ApiViewAdapter mApiViewAdapter;
    private PushNotification pushNotification;
    private ListVertical listVertical;

    public NotificationDialog(EventsActivity eventsActivity) {
        super(eventsActivity);
    }

    public static int getNotification_count() {
        return notification_count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        listVertical = findViewById(R.id.listView);

        LinearLayoutManager linearLayoutManagerVertical = new LinearLayoutManager(this.getContext());
        listVertical.setLayoutManager(linearLayoutManagerVertical);
    }

    public void show(PushNotification pushNotification) {
        // Dialog.show runs onCreate on the first show, so listVertical and the other views exist
        // only after this call.
        show();

        this.pushNotification = pushNotification;
        Metrics.page("notification_show", pushNotification.id);
        loadImage();
        // Title and body are set only when both the view and the text exist; a null text leaves
        // the previous content.
        if (findViewById(R.id.name) != null && pushNotification.title != null) {
            ((TextView) findViewById(R.id.name)).setText(pushNotification.title);
        }
        if (findViewById(R.id.description) != null && pushNotification.body != null) {
            ((TextView) findViewById(R.id.description)).setText(pushNotification.body);
        }
        actions();
    }

    private void loadImage() {
        try {
            ImageView image = findViewById(R.id.preview);
            if (image != null) {
                // With a null or empty icon URL, the bundled dark logo is shown centred instead.
                if (pushNotification != null && pushNotification.icon != null && !pushNotification.icon.isEmpty()) {
                    Picasso.get().load(pushNotification.icon).into(image);
                } else {
                    image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.logo_dark_bg));
                    image.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        } catch (IllegalArgumentException err) {
            err.printStackTrace();
        }
    }

    private void actions() {
        String[] actiona = getContext().getResources().getStringArray(R.array.notification_action);
        // The first label becomes the notification's action text when it has one; the other labels
        // come from resources unchanged.
        if (pushNotification.action != null) actiona[0] = pushNotification.action;
        Name[] actions = Name.fromStrings(actiona);
        // On reuse only the data changes. The click handler keeps the first call's actions array
        // for its last-index check, but it reads the pushNotification field at click time, so it
        // follows the latest notification.
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(actions);
            return;
        } else {
            mApiViewAdapter = new ApiViewAdapter<>(
                    actions,
                    (holder, item, type) -> {
                        // Only clicks act: id 0 runs the destination and dismisses, id 1 schedules
                        // a reminder and cancels, and the id equal to the last index cancels.
                        if (type != FocusType.click) return;
                        if (item.getId() == actions.length - 1) cancel();
                        if (item.getId() == 1) {
                            // The delay is 60 * 60 * 1000 = 3,600,000 ms. The Handler uses the
                            // calling thread's looper, and the lambda reads the pushNotification
                            // field when it fires, not when it is posted.
                            Metrics.event("remind", pushNotification.id);
                            // Show the notification again in an hour
                            new Handler().postDelayed(
                                    () -> GlobalVar.GlobalVars().app().setPushNotification(pushNotification),
                                    60 * 60 * 1000);
                            cancel();
                        }
                        if (item.getId() == 0) {
                            Metrics.event("run", pushNotification.id);
                            run();
                            dismiss();
                        }
                    },
                    SelectHolder.class, actions[0].getId(), true);
            if (listVertical != null) listVertical.setAdapter(mApiViewAdapter);
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void run() {
        // The destination runs against the activity's messageFragment, which is looked up at click
        // time.
        EventsFrame frame = (EventsFrame) activity.getSupportFragmentManager().findFragmentById(R.id.messageFragment);
        pushNotification.destination.run(frame);
    }

}
