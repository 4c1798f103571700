package ag.gorod.tv;

import org.junit.Test;

import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertTrue;

/** The start shows the splash with the version line, and asks the server for the network. */
public class StartTest extends AppTest {

    @Test
    public void startShowsVersionAndSupportFromNetwork() {
        app.start();
        assertTrue(app.texts().toString(), app.waitForText("2.791", 5000));
        assertTrue(app.waitForText("support@example.com", 5000));
        assertTrue(AppDriver.server().state().received("GET /users/self/network"));
    }
}
