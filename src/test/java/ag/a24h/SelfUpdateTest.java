package ag.a24h;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update offered at the start (appmanager/apps/{id}/current), downloaded and MD5-checked. */
public class SelfUpdateTest extends AppTest {

    private State state() {
        return AppDriver.server().state();
    }

    /** Starts the app with a newer version on the server and takes the offered update. */
    private void takeUpdate() {
        state().setAppVersion(2792);
        app.start();
        assertTrue(app.texts().toString(), app.waitForText("Update", 5000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
    }

    @Test
    public void updateIsDownloadedCheckedAndHandedToTheInstaller() {
        takeUpdate();
        // a new install has no write access yet: the app asks, then the system asks the user
        assertTrue(app.texts().toString(), app.texts().contains("Allow installing the update?"));
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_CENTER);
        // the system's permission dialog, where the user allows: only the storage permission is
        // granted at run time, the install permissions are not
        Activity a = app.activity();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] granted = new int[asked.length];
        for (int i = 0; i < asked.length; i++)
            if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(asked[i])) granted[i] = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(11111, asked, granted);
        app.idle(3000);
        assertTrue(state().received("GET /apk/app.apk"));
        // the MD5 matched: the file goes to the system's installer
        Intent install = app.systemIntents.get(app.systemIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ag.gorod.tv.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void updateWithAWrongMd5IsRefusedAndTheStartGoesOn() {
        state().setAppMd5("00000000000000000000000000000000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        takeUpdate();
        app.idle(2000);
        assertTrue(state().received("GET /apk/app.apk"));
        assertTrue(app.texts().toString(), app.texts().contains("The update could not be loaded."));
        assertTrue(app.systemIntents.isEmpty());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("Next", 5000));
    }
}
