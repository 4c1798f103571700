/*
 * Static helpers that keep the current context and activity in shared fields and build alert and
 * confirm dialogs from them. setActivity must run before anything that calls getActivity: the
 * dialog builders, blockKeyEvents and the D-pad code in other classes that looks views up through
 * it. alert3 and confirm31 store their dialog in the shared alertDialog field, which hideAlert
 * dismisses. alert keeps its dialog in a local variable. When showing fails with a
 * RuntimeException, alert and alert3 schedule the whole call again one minute later.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WinTools {
    /**
     * setContext fills only this field, while setActivity fills both. So getString works after
     * either call, but getActivity and blockKeyEvents need setActivity.
     */
    private static Context mContext;
    private static Activity context;
    public static final float colorMatrix[] = {
            1.3f, 0, 0, 0, 255,
            0, 1.3f, 0, 0, 255,
            0, 0, 1.3f, 0, 255,
            0, 0, 0, 1, 1
    };
    public static final float colorMatrixFocus2[] = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0
    };

    public static void setContext(Context _context) {
        mContext = _context;
    }

    public static Context getContext(){
        return mContext;
    }

    public static void setActivity(EventsActivity activity) {
        mContext = activity;
        context = activity;
    }

    /**
     * Does nothing until an activity has been set.
     */
    public static void blockKeyEvents(boolean block) {
        if(context != null)
            ((EventsActivity)context).setIsBlocked(block);
    }

    /**
     * Returns null before setActivity has run.
     */
    public static EventsActivity getActivity(){ return (EventsActivity)context;}

    /**
     * With no context yet, callers get an empty string instead of an exception.
     */
    public static String getString(int id){
        if(getContext() == null) return "";
        return getContext().getString(id);
    }


    /**
     * Shows an HTML message with clickable links and an Ok button. Its dialog is never written to
     * alertDialog, so hideAlert cannot dismiss it.
     */
    public static void alert(final String title, final String text, final DialogInterface.OnClickListener next)
    {
        try
        {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View view = factory.inflate( R.layout.dialog_message, null);
            TextView textView = (TextView)view.findViewById(R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(text));
            textView.setTextSize(24);
            // This dip size, scaled by GlobalVar.scaleVal, replaces the size set on the line
            // above.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobalVar.scaleVal(24));


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);     // all the text ends up centered
            titleView.setPadding(10, 10, 10, 10);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobalVar.scaleVal(36));

            // The custom title view is used in place of the plain title text passed to setTitle
            // below.
            builder.setCustomTitle(titleView);
            builder.setView(view).setTitle(title)
                    .setNegativeButton("Ok", (dialog, id) -> {
                        dialog.dismiss();
                        if(next!=null) next.onClick(dialog, id);
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // The width is set only after show(), and only when the dialog has a window.
            if( alertDialog.getWindow() != null )
                alertDialog.getWindow().setLayout(GlobalVar.scaleVal(1000), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Puts focus on Ok so a D-pad select confirms at once.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        }catch(RuntimeException e){
            // retry later if the dialog could not be shown
            new Handler().postDelayed(() ->{
                // The retry runs 60000 ms (one minute) later on the calling thread's looper. Each
                // failing retry schedules another one, with no limit on the count.
                alert(title, text, next);
            }, 60000);
        }
    }

    /**
     * Most recent dialog created by alert3 or confirm31. It is cleared by alert3's Ok button and
     * by hideAlert, and overwritten without dismissal when a new one is created.
     */
    private static AlertDialog alertDialog;

    public static AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Returns false when no dialog is stored, true after dismissing the stored one.
     */
    public static boolean hideAlert(){
        if(alertDialog == null) return false;
        alertDialog.dismiss();
        alertDialog = null;
        return true;
    }

    public static void alert2(final String title, final String text, final DialogInterface.OnClickListener next){
        alert3(title, text, next);
    }
    
    /**
     * Same retry rule as alert, but with the default title and text sizes, and the dialog is kept
     * in alertDialog.
     */
    private static void alert3(final String title, final String text, final DialogInterface.OnClickListener next)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View view = factory.inflate( R.layout.dialog_message, null);
            TextView textView = (TextView)view.findViewById(R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(text));
            builder.setTitle(title).setView(view)
                    .setNegativeButton("Ok", (dialog, id) -> {
                        dialog.dismiss();
                        // Clearing the field here makes a later hideAlert return false instead of
                        // dismissing a closed dialog.
                        alertDialog = null;
                        if(next!=null) next.onClick(dialog, id);
                    });
            alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        }catch(RuntimeException e){
            new Handler().postDelayed(() ->{
                alert3(title, text, next);
            }, 60000);

        }
    }

    /**
     * Two-button dialog whose result goes to next, which must be non-null. The negative button
     * passes its own id, a cancel passes AlertDialog.BUTTON_POSITIVE, and the positive button
     * passes 0.
     */
    @SuppressLint("InflateParams")
    public static void confirm31(Activity context, final String title, final String message, final String negativeButton, final String positiveButton, final DialogInterface.OnClickListener next) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.dialog_message, null);
        TextView textView = (TextView) view.findViewById(R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(message));

        TextView titleView = (TextView) context.getLayoutInflater().inflate(R.layout.dialog_title, null);
        titleView.setText(title);

        builder.setCustomTitle(titleView);

        builder.setTitle(title).setView(view)
                .setNegativeButton(negativeButton, (dialog, id) -> {
                    dialog.dismiss();
                    next.onClick(dialog, id);
                })
                .setOnCancelListener(dialog ->{
                    dialog.dismiss();
                    next.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                })
                .setPositiveButton(positiveButton, (dialog, id) -> {
                    dialog.dismiss();
                    next.onClick(dialog, 0);
                });
        alertDialog = builder.create();

        // The positive button only exists once the dialog is shown, so focus is requested from the
        // show listener.
        alertDialog.setOnShowListener( dialog -> {
            Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setFocusable(true);
            positive.setFocusableInTouchMode(true);
            positive.requestFocus();
        });

        alertDialog.show();

        WinTools.context.getResources().getDrawable(R.drawable.settings_menu).mutate();

        // button1 and button2 are the positive and negative buttons. They can only be looked up
        // and restyled after show().
        alertDialog.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.settings_menu);
        alertDialog.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.settings_menu);

        // Both buttons share one set of params: weight 1 each, so they split the row evenly, with
        // scaled 20-unit margins all round.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setLayoutParams(params);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(params);

        // Centres the button bar and hides its second child view.
        LinearLayout parentL = (LinearLayout) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
        parentL.setGravity(Gravity.CENTER_HORIZONTAL);
        parentL.getChildAt(1).setVisibility(View.GONE);
    }
}
