/*
 * Registers each instance as a named frame in an EventsActivity at construction and removes it on
 * destroy. Calls that arrive from outside the activity thread through call are wrapped into an
 * Intent and passed to onEvent, which subclasses override. action sends commands out through the
 * global GlobalVar dispatcher.
 */
package ag.advertising.common;

import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.view.KeyEvent;

public class Events implements Common {

    /**
     * Counter shared by all instances and raised once per construction, so that each key differs.
     */
    private static int nKey = 0;

    private final String key;
    protected EventsActivity eventsActivity;
    private String addKey = "";

    public EventsActivity getEventsActivity() {
        return eventsActivity;
    }

    public Events(final EventsActivity activity){
        nKey++;
        // Example: the third instance of ag.x.Foo gets "ag.x.Foo_3", and onCreate then registers
        // it as "Foo_ag.x.Foo_3".
        key = getClass().getCanonicalName() + "_" + nKey;
        // onCreate runs from inside the constructor, so a subclass override executes before that
        // subclass's own field initializers.
        onCreate(activity);
    }
    public void onCreate(final EventsActivity activity){
        addKey = getClass().getSimpleName() + "_" + key;
        addCalls(activity);
    }

    public void addCalls(final EventsActivity activity) {
        activity.addFrame(addKey, this);
        eventsActivity = activity;
    }
    /**
     * Relies on addCalls having stored eventsActivity, and removes the frame under the same addKey
     * that was used in addFrame.
     */
    public void destroy(){
        eventsActivity.deleteFrame(addKey);
    }

    @Override
    public boolean focus() { return false;}

    protected void action(final String action, long param){
        action(action, param, null);
    }
    protected void action(final String action, long param, final JObject data){
        GlobalVar.GlobalVars().runAction(action, param, data);
    }

    /**
     * обработка событий в потоке activity
     */
    protected void onEvent(final String action, final long param, final Intent intent) {}

    /**
     * обработка вызова action из process (не из потока activity)
     * @param action команда
     * @param param параметр
     * @param obj дополнительные данные
     */
    @Override
    public void call(final String action, final long param, final JObject obj){
        // The optional payload travels in the "obj" extra of an Intent with action "mainEvent".
        final Intent data = new Intent("mainEvent");
        if(obj!=null)
            data.putExtra("obj", obj);
        onEvent(action, param, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) { return false; }
}
