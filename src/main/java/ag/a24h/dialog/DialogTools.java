package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.holders.PacketHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dialogs shown over the current activity. The dialog on screen is kept here and in the
 * activity's alertDialog field, so EventsActivity can close it and restore its own on resume.
 * confirm() follows WinTools.confirm31: the first button label is the negative button
 * (BUTTON_NEGATIVE), the second answers 0, a third is the neutral one and Back answers
 * BUTTON_POSITIVE.
 */
public class DialogTools {
    private static final String TAG = DialogTools.class.getSimpleName();
    private static Activity activity;
    private static Dialog alertDialog;

    public interface Result {
        void onResult(boolean value);
    }

    public static void setActivity(Activity activity_) {
        activity = activity_;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Typed by the caller: a confirm() dialog may be read as an androidx AlertDialog.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T getAlertDialog() {
        return (T) alertDialog;
    }

    public static void setAlertDialog(Dialog dialog) {
        alertDialog = dialog;
    }

    private static boolean canShow() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void show(Dialog dialog) {
        alertDialog = dialog;
        if (activity instanceof EventsActivity)
            ((EventsActivity) activity).alertDialog = dialog;
        dialog.show();
    }

    /**
     * One-button message. next (may be null) runs when the button is pressed, not on Back.
     */
    public static Dialog alert(String title, String message, DialogInterface.OnClickListener next) {
        if (!canShow()) return null;
        return alert(new ag.a24h.dialog.AlertDialog(activity), title, message, next);
    }

    /**
     * The same message full screen, for long texts such as user messages.
     */
    public static void alertBig(String title, String message, DialogInterface.OnClickListener next) {
        if (!canShow()) return;
        Dialog dialog = alert(new ag.a24h.dialog.AlertDialog(activity, R.layout.dialog_alert), title, message, next);
        // a message closed with Back is closed as well (EventsActivity.checkMessage goes on polling)
        if (next != null) dialog.setOnCancelListener(d -> next.onClick(d, DialogInterface.BUTTON_NEGATIVE));
    }

    private static Dialog alert(ag.a24h.dialog.AlertDialog dialog, String title, String message, DialogInterface.OnClickListener next) {
        dialog.setData(title, message, activity.getString(R.string.OK));
        show(dialog);
        // the views exist once show() has run onCreate
        Button close = dialog.findViewById(R.id.btnClose);
        if (close != null) {
            close.setOnClickListener(v -> {
                dialog.dismiss();
                if (next != null) next.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            });
        }
        return dialog;
    }

    public static void confirm(String title, String message, String negative, String positive, DialogInterface.OnClickListener next) {
        confirm(title, message, negative, positive, null, next);
    }

    /**
     * neutral may be null for two buttons. The positive button has focus.
     */
    public static void confirm(String title, String message, String negative, String positive, String neutral, DialogInterface.OnClickListener next) {
        if (!canShow()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(HtmlCompat.fromHtml(message == null ? "" : message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setNegativeButton(negative, (dialog, which) -> next.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .setPositiveButton(positive, (dialog, which) -> next.onClick(dialog, 0))
                .setOnCancelListener(dialog -> next.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
        if (neutral != null)
            builder.setNeutralButton(neutral, (dialog, which) -> next.onClick(dialog, DialogInterface.BUTTON_NEUTRAL));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus());
        show(dialog);
    }

    /**
     * A list of choices; next gets the index of the chosen item.
     */
    public static void select(String title, Name[] items, DialogInterface.OnClickListener next) {
        if (!canShow()) return;
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].name;
        show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names, next)
                .create());
    }

    /**
     * Offer of the packet sets that open a channel or a video (target). select gets the index of
     * the chosen set, cancel the cancel button; Back only closes, callers set their own cancel
     * listener on getAlertDialog().
     */
    public static void selectPacket(JObject target, String title, String description, Channel.QuickPackets[] packets,
                                    DialogInterface.OnClickListener select, DialogInterface.OnClickListener cancel) {
        if (!canShow()) return;
        Log.i(TAG, "selectPacket:" + (target == null ? 0 : target.getId()));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(HtmlCompat.fromHtml(description == null ? "" : description, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setView(list)
                .setNegativeButton(activity.getString(R.string.packet_message_cancel), cancel)
                .create();
        list.setAdapter(new ApiViewAdapter<PacketHolder>(packets, (view, item, type) -> {
            if (type != FocusType.click) return;
            for (int i = 0; i < packets.length; i++) {
                if (packets[i] == item) {
                    dialog.dismiss();
                    select.onClick(dialog, i);
                    return;
                }
            }
        }, PacketHolder.class, packets.length > 0 ? packets[0].getId() : 0, true));
        show(dialog);
    }

    /**
     * Payment form choice for the "price" of intent; next gets the chosen row id.
     */
    public static void selectPayment(Intent intent, DialogInterface.OnClickListener next) {
        if (!canShow()) return;
        PaymentDialog dialog = new PaymentDialog(activity);
        alertDialog = dialog;
        if (activity instanceof EventsActivity)
            ((EventsActivity) activity).alertDialog = dialog;
        dialog.show(intent, next);
    }

    /**
     * Asks whether the card of this payment is kept for the next ones. Back answers nothing.
     */
    public static void selectCard(Result result) {
        confirm("Сохранить карту?", "Карта будет сохранена для следующих платежей",
                activity.getString(R.string.dialog_ok), activity.getString(R.string.dialog_no),
                (dialog, which) -> {
                    if (which != DialogInterface.BUTTON_POSITIVE)
                        result.onResult(which == DialogInterface.BUTTON_NEGATIVE);
                });
    }

    /**
     * Asks whether the player shows its playback information. Back answers nothing.
     */
    public static void showPlaybackInfo(Result result) {
        confirm("Информация о воспроизведении", "Показывать информацию о потоке во время просмотра?",
                activity.getString(R.string.dialog_ok), activity.getString(R.string.dialog_no),
                (dialog, which) -> {
                    if (which != DialogInterface.BUTTON_POSITIVE)
                        result.onResult(which == DialogInterface.BUTTON_NEGATIVE);
                });
    }
}
