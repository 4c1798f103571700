/*
 * Opens a program preview from a link whose last path segment is the page id. onCreate reports the
 * page and inflates the layout; onPostCreate parses the same segment again, mounts a
 * ProgramFragment for it, makes sure Auth.currentToken exists, and 100 ms later sends the
 * showProductDetail action. Actions that come back through callMain start the login screen or
 * playback once DataMain has loaded, with isLogin deciding which. Both the back key and the system
 * back button open an exit dialog instead of closing.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.MoreExitDialog;
import ag.a24h.preview.ProgramFragment;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.gorod.tv.TvLoginActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

public class PreviewActivity extends EventsActivity {
    private static final String TAG = PreviewActivity.class.getSimpleName();
    /**
     * Cleared when the main screen is launched, so that onActivityResult finishes this preview
     * when that screen returns.
     */
    protected boolean start = true;
    /**
     * Set only when a real token already existed in onPostCreate; playback goes to the login
     * screen while it is false.
     */
    private boolean isLogin = false;

    /**
     * The login screen class used for show_main and for playback without a login; it is public and
     * static, so other code can reassign it before this activity runs.
     */
    public static Class<?> ActivityLogin = TvLoginActivity.class;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // page stays 0 when there is no intent data or no last segment.
        long page = 0L;
        // A non-numeric segment makes Long.parseLong throw NumberFormatException, a
        // RuntimeException, as does a failed inflate, so the activity logs the error and finishes
        // instead of crashing.
        try {

            if(getIntent() != null) {
                Uri data = getIntent().getData();
                if(data != null) {
                    String id = data.getLastPathSegment();
                    if(id != null)
                        page = Long.parseLong(id);
                }
            }
            Metrics.page ( "preview", page );

            setContentView( R.layout.activity_preview );
            setResult( 2 );
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        if ( GlobalVar.isBack ( event ) ) {
            showExitDialog();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    protected void showExitDialog() {
        MoreExitDialog dialog = new MoreExitDialog( this );
        dialog.show();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Each missing piece (intent, data, segment) returns early and leaves the screen without a
        // fragment or a detail action.
        if(getIntent() == null) return;
        Uri data = getIntent().getData();
        if(data == null) return;
        String id = data.getLastPathSegment();
        if(id == null) return;
        long page = Long.parseLong(id);
        ProgramFragment fragment = ProgramFragment.newInstance(page, 0);
        FragmentTransaction event = getSupportFragmentManager().beginTransaction();
        event.replace(R.id.ArchiveProduct, fragment);
        // commitAllowingStateLoss lets the fragment swap go through even if the activity state has
        // already been saved.
        event.commitAllowingStateLoss();
        // No token, or a token holding the fixed string this branch assigns, counts as not logged
        // in and gets a token with that string; any other token counts as logged in.
        if(Auth.currentToken == null || "ACCESS_TOKEN_PLACEHOLDER".equals(Auth.currentToken.access_token)) {
            Auth.currentToken = new Auth.Token();
            Auth.currentToken.access_token = "ACCESS_TOKEN_PLACEHOLDER";
        } else {
            isLogin = true;
        }
        // The detail action for the page id is posted 100 ms after the fragment transaction is
        // committed.
        new Handler().postDelayed(() -> action("showProductDetail", page), 100);
    }

    @Override
    public void callMain(String action, long id, JObject tag) {
        // show_main clears start and then continues: it is not playGuide, so it also reaches
        // super.callMain.
        if ( "show_main".equals( action )) {
            Intent myIntent = new Intent(this, ActivityLogin );
            start = false;
            startIntent(myIntent);
        }
        if("playGuide".equals( action )) {
            // For playGuide the tag must be a Schedule; its string id goes in the schedule extra
            // with action PLAYBACK, and without a login the same intent targets the login screen.
            Schedule logo = (Schedule)tag;
            Class<?> ActivityPlayback = PlayActivity.class;
            if(!isLogin)
                ActivityPlayback = ActivityLogin;
            Intent myIntent = new Intent(this, ActivityPlayback);
            myIntent.setAction( "PLAYBACK");
            myIntent.putExtra("schedule", logo.getStrId() );
            startIntent(myIntent);
            // Returning here keeps playGuide from reaching super.callMain.
            return;
        }
        super.callMain(action, id, tag);
    }

    protected void startIntent(Intent myIntent) {
        // The target activity starts only after DataMain has finished loading, with request code
        // 1, so its result comes back through onActivityResult.
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                PreviewActivity.this.startActivityForResult( myIntent, 1 );

                if(null != findViewById( R.id.loadInfo ))
                    findViewById( R.id.loadInfo ).setVisibility( View.GONE );
            }

            @Override
            public void onInfo(String info) {
                Message error = new Message();
                error.error = new Message.Error(info);
                findViewById( R.id.loadInfo ).bringToFront();
                findViewById( R.id.loadInfo ).setVisibility( View.VISIBLE );
                ((TextView)findViewById( R.id.loadInfo )).setText(error.error.message);
            }

            @Override
            public void onError(int code, Message error) {
                if(null != findViewById( R.id.loadInfo ))
                    findViewById( R.id.loadInfo ).setVisibility( View.GONE );
                GlobalVar.GlobalVars().error ( error, 2L);
            }
        } );

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(null != findViewById( R.id.loadInfo ))
            findViewById( R.id.loadInfo ).setVisibility( View.GONE );
        Log.i(TAG, "result code:" + resultCode);
        // After the main screen was launched (start is false) any result closes this preview;
        // after playback it stays open.
        if(!start)
            finish();
    }

    @Override
    public void onResume() {
        // Out-of-memory or inflate failures during resume close the activity instead of crashing
        // it.
        try {
            super.onResume();
        } catch(OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            finish();
        }
    }

}
