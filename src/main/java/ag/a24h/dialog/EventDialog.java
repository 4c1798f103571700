/*
 * Base for dialogs that take part in the activity's event routing. Each instance takes a key from
 * a static counter. show registers the dialog with the owning EventsActivity under its class name
 * plus that key, and dismiss removes it again unless detachOnDismiss is cleared. The activity
 * delivers events through call, which wraps the object into an Intent and passes it to onEvent for
 * subclasses to override.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;

public class EventDialog extends Dialog implements Common {

    private static int nKey = 0;
    private final String key; // уникальный ключ окна

    protected boolean detachOnDismiss = true;

    protected EventsActivity activity;
    EventDialog(EventsActivity activity_)
    {
        this(activity_, R.style.full_screen_dialog);
    }

    protected EventDialog(EventsActivity activity_, int theme) {
        super(activity_, theme);
        // One counter serves all subclasses, so keys stay distinct across dialog types. The key
        // already contains the class, so the frame name repeats it.
        nKey++;
        activity = activity_;
        key = getClass().toString() + "_" + nKey;
        setOwnerActivity(activity);
    }

    @Override
    public void show(){
        try {
            // Showing on a destroyed or finishing activity is skipped, and a bad window token or
            // any other runtime exception is only printed. In each of those cases no frame is
            // registered.
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            super.show();
            activity.addFrame(getClass().getSimpleName() + "_" + key, this);
        } catch (WindowManager.BadTokenException ex){
            ex.printStackTrace();
        } catch (RuntimeException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void dismiss(){
        if (detachOnDismiss) {
            activity.deleteFrame(getClass().getSimpleName() + "_" + key); // удаляем по ключу
        }
        super.dismiss();
    }


    void init(){
        // Gives a FrameBaseLayout root with id main a back-reference to this dialog; subclasses
        // call this after setContentView.
        if (findViewById(R.id.main) != null && findViewById(R.id.main) instanceof FrameBaseLayout)
            ((FrameBaseLayout)findViewById(R.id.main)).owner = this;
    }


    /**
     * Обработка событий от активити
     * @param action - текущее событие
     * @param index - значение
     * @param data - сериалайс строки
     */
    protected void onEvent(String action, long index, Intent data) {

    }

    protected void action(final String action, final long index)
    {
        // This variant routes through the activity's callMain without an object, while the
        // three-argument one goes to the global runAction with its JSON object.
        if (activity != null) activity.callMain(action, index, null);
    }

    protected void action(final String action, final long index, final JObject json)
    {
        GlobalVar.GlobalVars().runAction(action, index, json);
    }

    /**
     * Переход к элементу фокуса
     */
    @Override
    public boolean focus(){ return false; }

    /**
     * Обработка события в обработчик от активити
     */
    @Override
    public void call(final String action, final long index, JObject obj) {
        // Subclasses read the object back from the "obj" extra, and it is present only when obj
        // was non-null.
        Intent data = new Intent("mainEvent");
        if (obj != null)
            data.putExtra("obj", obj); // получим сериалайс строки на сообщение
        onEvent(action, index, data);
    }


}
