/*
 * Shows a title, a description and one close button, using strings passed to setData. setData must
 * be called before the dialog is first shown, because onCreate copies the strings into the views
 * only once. The one-argument constructor uses the default layout in a wrap-content window. The
 * two-argument one takes a layout that must contain the same three ids, and it fills the screen.
 */
package ag.a24h.dialog;

import ag.a24h.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Стандартный диалог, например сообщение об ошибке и одной кнопкой
 */
public class AlertDialog extends Dialog {

    private String title;
    private String subTitle;
    private String button;
    private boolean showBig = false;

    public void setData(String title_, String subTitle_, String button_){
        title = title_;
        subTitle = subTitle_;
        button = button_;
    }

    AlertDialog(Activity activity)
    {
        super(activity, R.style.AppDialogTheme);
    }

    private int resID = R.layout.dialog_alert;
    AlertDialog(Activity activity, int resID_)
    {
        super(activity, R.style.full_screen_dialog);
        resID = resID_;
        showBig = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, since Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(resID);

        ((TextView)findViewById(R.id.title)).setText(title);
        ((TextView)findViewById(R.id.description)).setText(subTitle);
        ((Button)findViewById(R.id.btnClose)).setText(button);
        findViewById(R.id.btnClose).setOnClickListener(view -> {
            dismiss();
        });
        Window window = getWindow();
        if (window != null) {
            if (showBig) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        findViewById(R.id.btnClose).requestFocus();
        // Focus is requested a second time one second later, so the close button ends up focused
        // even if focus moved elsewhere while the window appeared.
        new Handler().postDelayed(() -> {
            findViewById(R.id.btnClose).requestFocus();
        }, 1000);

    }

}
