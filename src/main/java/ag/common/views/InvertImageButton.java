/*
 * Image button that swaps its colour filter between two greys as it gains and loses focus. It
 * sends left and right D-pad presses to the views named by its next-focus ids, looked up in the
 * activity held by WinTools.
 */
package ag.common.views;

import ag.common.tools.WinTools;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

public class InvertImageButton extends ImageButton implements View.OnFocusChangeListener{

    public InvertImageButton(Context context) {
        super(context);
        setOnFocusChangeListener(this);
        setColorFilter(Color.parseColor("#eeeeee"));
    }

    public InvertImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvertImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnFocusChangeListener(this);
        setColorFilter(Color.parseColor("#eeeeee"));
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus)
            setColorFilter(Color.parseColor("#606060"));
        else
            setColorFilter(Color.parseColor("#eeeeee"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are redirected; other actions take the normal path.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        boolean bOK = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT :
                // Once a left target id is set, the key is consumed even when no view with that id
                // exists.
                if (getNextFocusLeftId() > 0) {
                    View next = WinTools.getActivity().findViewById(getNextFocusLeftId());
                    if (next != null) next.requestFocus();
                    bOK = true;
                }
                break;
            // Same as left: a set right target id consumes the key even when the view is not
            // found.
            case KeyEvent.KEYCODE_DPAD_RIGHT :
                if (getNextFocusRightId() > 0) {
                    View next = WinTools.getActivity().findViewById(getNextFocusRightId());
                    if (next != null) next.requestFocus();
                    bOK = true;
                }
            default: break;
        }
        return bOK || super.dispatchKeyEvent(event);
    }
}
