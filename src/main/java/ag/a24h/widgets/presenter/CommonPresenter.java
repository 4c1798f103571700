/*
 * Base presenter for the EPG rows that creates no view holder itself. Its CommonViewHolder stores
 * a callback that update() runs, so a bound row can be redrawn without rebinding.
 */
package ag.a24h.widgets.presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

public class CommonPresenter extends Presenter {

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    public static class CommonViewHolder extends ViewHolder {
        interface onUpdate {
            void run();
        }
        /**
         * Null until setSelfUpdate is called; until then update() does nothing.
         */
        onUpdate selfUpdate;
        CommonViewHolder(View view) {
            super(view);
        }
        void setSelfUpdate (onUpdate run){
            selfUpdate = run;
        };

        public void update(){
            if (selfUpdate != null)
            selfUpdate.run();
        }

    }
}
