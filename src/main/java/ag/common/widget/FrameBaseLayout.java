package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Root layout (id "main") of a fragment or dialog. The activities offer keys to every Common view
 * on the focus path, so this layout hands them to its owner first; that is how a fragment's
 * dispatchKeyEvent gets keys.
 */
public class FrameBaseLayout extends FrameLayout implements Common {
    public Common owner;
    // A Dialog owner dispatches back into its own window, and so into this layout again.
    private boolean inOwner = false;

    public FrameBaseLayout(@NonNull Context context) {
        super(context);
    }

    public FrameBaseLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameBaseLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (owner != null && !inOwner) {
            inOwner = true;
            try {
                if (owner.dispatchKeyEvent(event)) return true;
            } finally {
                inOwner = false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean focus() {
        return owner != null && owner.focus();
    }

    @Override
    public void call(String action, long param, JObject obj) {
    }
}
