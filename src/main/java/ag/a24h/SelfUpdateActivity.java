/*
 * Offers an update of the app itself. onCreate asks App.checkUpdate for the available version,
 * shows it next to the installed version code R.integer.ver and keeps the returned App; the next
 * button then checks the storage write permission and, once it is granted, calls App.update. When
 * the permission is missing a confirm dialog is shown, and a grant arriving in
 * onRequestPermissionsResult with request code 11111 starts the update again.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class SelfUpdateActivity extends EventsActivity {
    private static final String TAG = SelfUpdateActivity.class.getSimpleName();

    /**
     * Set only when the update check succeeds; until then selfUpdateStart does nothing past the
     * permission check.
     */
    private App appObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView ( R.layout.activity_self_update );


        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                appObj = app;
                ((TextView) findViewById(R.id.welcomeText)).setText( getString(R.string.app_update_message, app.version, getResources().getInteger(R.integer.ver) ) );
                ((TextView) findViewById(R.id.btnNext)).setText( app.version == getResources().getInteger(R.integer.ver) ?  R.string.app_re_update : R.string.app_update);
                ((TextView) findViewById(R.id.btnNext)).requestFocus();
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error ( error, 2L);
            }
        });

        findViewById( R.id.btnNext ).setOnClickListener( (v) -> {
            selfUpdateStart();
        });

    }

    private void selfUpdateStart() {

        if(!checkAndRequestPermissions())
            return;

        Log.i(TAG, "Start Update");
        if(appObj != null) {
            appObj.update(updated -> {
                // Only a failed update is reported; a successful one shows nothing here.
                if (!updated) {
                    DialogTools.alert(getString(R.string.title_error), getString(R.string.error_update), null);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11111 is the request code passed in checkAndRequestPermissions, and only the first
        // result, WRITE_EXTERNAL_STORAGE, is checked before retrying.
        if ( requestCode == 11111 && grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED)
            selfUpdateStart();
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it returns false
     * at once; on API 23 and above it shows a confirm dialog, and the button reported as
     * BUTTON_NEGATIVE starts the permission request, whose answer arrives in
     * onRequestPermissionsResult. Below API 23 nothing is asked.
     */
    private boolean checkAndRequestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DialogTools.confirm("", getString(R.string.update_title_message), getString(R.string.OK), getString(R.string.NO), (DialogInterface dialog, int which) -> {
                    // restoreView runs for either button, before the choice is checked.
                    restoreView();
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INSTALL_PACKAGES, Manifest.permission.REQUEST_INSTALL_PACKAGES}, 11111);
                } );
            }
            return false;
        }
        return true;
    }
}
