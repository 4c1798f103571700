/*
 * Hosts the search screen and reroutes key presses before normal dispatch. Each key-down is
 * offered first to the Common views among the focused view and its ancestors, innermost first,
 * skipping any Common view that sits inside a GONE ancestor. Normal activity dispatch runs only if
 * none of them consumes the key. Creation and each return from a child activity are reported to
 * Metrics, tagged with init_count.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class SearchActivity extends EventsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init_count++ both tags this report and advances the counter, so page and back reports
        // draw from one running sequence.
        Metrics.page( "search", String.valueOf( init_count++ ) );
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back( "search", String.valueOf( init_count++ ) );
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean v = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            View row = getCurrentFocus();
            if( row != null ) {
                // Walks upward from the focused view, so an inner Common view that ignores the key
                // still lets an outer Common view handle it.
                while( row != null ) {
                    if( row instanceof Common) {
                        // Only hand the key to a Common view whose ancestors are not GONE
                        View container = row;
                        boolean visible = true;
                        while( container != null ) {
                            // Only the Common view's ancestors are checked for GONE; the Common
                            // view's own visibility is not tested.
                            container = (View)container.getParent();
                            if( container == null )
                                break;
                            if( container.getVisibility() == View.GONE ) {
                                visible = false;
                                break;
                            }
                            // Stops at the root view, whose parent is not a View, so the cast
                            // above is never applied to the window's root object.
                            if( !( container.getParent() instanceof  View) ) {
                                break;
                            }
                        }
                        if( visible )
                        {
                            v = row.dispatchKeyEvent(event);
                            if( v )
                                break;
                        }
                    }
                    if( row.getParent() instanceof  View )
                        row = (View)row.getParent();
                    else
                        break;
                }
            }
        }
        // Key-up events and unconsumed key-downs go through the normal dispatch; a consumed
        // key-down skips it.
        return v || super.dispatchKeyEvent(event);
    }
}
