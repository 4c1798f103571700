package ag.start;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Base of the tests that run the app from its start: the server's replacement is up before
 * Robolectric creates the Application (which already sends requests), and the activities that
 * are still open are closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.TV)
public abstract class AppTest {
    protected final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startServer() {
        AppDriver.server();
    }

    @After
    public void closeApp() {
        app.close();
    }
}
