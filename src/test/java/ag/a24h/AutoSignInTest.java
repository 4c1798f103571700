/*
 * Drives the app against a stub server whose state records each request, and checks sign-in: a
 * restart reuses the stored device, too many devices open the device list until one is deleted,
 * and the base tariff check blocks until a subscription is granted.
 */
package ag.a24h;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.home.HomeActivity;
import ag.a24h.pages.ProfileActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.Grants;
import ag.stub.server.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stored device on a second start, the device limit, the base tariff recheck. */
public class AutoSignInTest extends AppTest {
    /**
     * One server state for the test, used to add devices, grant subscriptions and read the
     * recorded requests.
     */
    private final State state = AppDriver.server().state();

    @Test
    public void secondStartSignsInWithTheStoredDevice() {
        home();
        app.close();
        // Drops earlier requests, so the asserts below see only the calls made by the second
        // start.
        state.clearRequests();
        app.start().idle(4000);
        for (String call : new String[]{"POST /auth/device", "PATCH /users/self/devices/", "GET /users/self?",
                "GET /users/self/cards", "GET /users/self/subscriptions/current", "GET /users/self/profiles"}) {
            assertTrue(call + " " + state.requests(), state.received(call));
        }
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof ProfileActivity);
        // A login request would mean the stored device was not reused.
        assertFalse(state.received("POST /auth/login"));
    }

    @Test
    public void deviceLimitOpensDeviceListAndRegistersAfterADelete() {
        // a first sign-in in a new process: no device of an earlier test (its ids come again)
        ag.a24h.api.Device.device = null;
        // With three devices already on the contract, sign-in is expected to stop at
        // DeviceActivity.
        for (int i = 0; i < 3; i++) state.addDevice(CONTRACT, "TV " + i, "serial-" + i);
        app.signIn(CONTRACT, PASSWORD);
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof DeviceActivity);
        assertTrue(app.texts().toString(), app.texts().contains("TV 0"));
        // Center on the list is expected to send a DELETE and then register this device again.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(state.received("DELETE /users/self/devices/d-"));
        assertTrue(state.received("POST /auth/device"));
        assertTrue(app.texts().toString(), app.waitForText("no base tariff", 3000));
    }

    @Test
    public void tariffCheckAgainPassesOnceTheBaseTariffIsPaid() {
        app.signIn(CONTRACT, PASSWORD);
        assertTrue(app.texts().toString(), app.waitForText("no base tariff", 5000));
        // Two lefts and center press a button on the tariff screen; before the grant the check
        // must still fail.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue("still blocked: " + app.texts(), app.texts().toString().contains("no base tariff"));
        Grants.giveBaseSubscription(state, CONTRACT);
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        // past the check: the profile choice, or the home screen where a profile is entered by itself
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof ProfileActivity
                || app.activity() instanceof HomeActivity);
    }
}
