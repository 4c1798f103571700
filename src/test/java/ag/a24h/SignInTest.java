package ag.a24h;

import org.junit.Test;

import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertTrue;

/** J3 then J2: sign-in with contract number and password, the device, the tariff check. */
public class SignInTest extends AppTest {

    @Test
    public void unpaidAccountEndsAtTariffCheck() {
        app.signIn(CONTRACT, PASSWORD);
        assertTrue(app.texts().toString(), app.waitForText("no base tariff", 5000));
        assertTrue(AppDriver.server().state().received("POST /auth/login"));
        assertTrue(AppDriver.server().state().received("POST /auth/device"));
    }

    @Test
    public void paidAccountChoosesProfileAndReachesHome() {
        home();
        assertTrue(app.texts().toString(), app.texts().contains("Channels"));
        assertTrue(AppDriver.server().state().received("POST /users/self/profile"));
    }
}
