package ag.a24h;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertTrue;

/** From the TV launcher: the watch-next intent the app publishes opens the programme card after the stored sign-in. */
public class PreviewActivityTest extends AppTest {

    @Test
    public void launcherIntentOpensProgrammeCard() {
        home();
        app.close();
        AppDriver.server().state().clearRequests();
        // as a24hApplication builds it for the launcher's watch-next row
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login2Activity.class).setAction("PREVIEW")
                .setData(Uri.parse("content://ag.gorod.tv/program/5"));
        app.start(intent).idle(4000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PreviewActivity);
        assertTrue(app.texts().toString(), app.waitForText("The Long Road", 3000));
        assertTrue(AppDriver.server().state().received("POST /auth/device"));
        assertTrue(AppDriver.server().state().received("GET /programs/5"));
    }
}
