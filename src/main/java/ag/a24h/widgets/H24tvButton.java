/*
 * A button that adds nothing to AppCompatButton; its three constructors only pass their arguments
 * to the superclass.
 */
package ag.a24h.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's text button, usable from layouts.
 */
public class H24tvButton extends AppCompatButton {

    public H24tvButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor with the XML attributes.
     */
    public H24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public H24tvButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
