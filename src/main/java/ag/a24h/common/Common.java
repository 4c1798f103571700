package ag.a24h.common;

import ag.common.models.JObject;

import android.view.KeyEvent;

/**
 * Anything that takes part in the event bus: it receives actions by call(), may take focus and
 * is offered keys by the activities before their default handling.
 */
public interface Common {
    boolean focus();
    void call(final String action, final long param, final JObject obj);
    boolean dispatchKeyEvent(KeyEvent event);
}
