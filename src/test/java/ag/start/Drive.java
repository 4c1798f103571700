package ag.start;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app from its launcher and follows a list of remote-control steps, printing
 * the texts of the front window and writing target/drive/NN.png after each one.
 * mvn -q test -Dtest=Drive -Dsteps="wait:3000,DOWN,OK,text:123,BACK"   (or -Dsteps=@steps.txt)
 * Steps: UP DOWN LEFT RIGHT OK BACK MENU, a digit 0-9, text:abc, wait:ms.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Drive extends AppTest {

    @Test
    public void drive() throws IOException {
        String steps = System.getProperty("steps", "");
        if (steps.startsWith("@")) steps = new String(Files.readAllBytes(Paths.get(steps.substring(1))));
        AppDriver d = app.start();
        report(d, 0, "start");
        int n = 1;
        for (String step : steps.split("[,\\n]")) {
            step = step.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            run(d, step);
            report(d, n++, step);
        }
    }

    private static void run(AppDriver d, String step) {
        if (step.startsWith("wait:")) d.idle(Long.parseLong(step.substring(5)));
        else if (step.startsWith("text:")) d.type(step.substring(5));
        else if (step.matches("[0-9]")) d.key(KeyEvent.KEYCODE_0 + step.charAt(0) - '0');
        else d.key(KeyEvent.keyCodeFromString("KEYCODE_" + (step.equals("OK") ? "DPAD_CENTER"
                : step.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + step : step)));
    }

    private static void report(AppDriver d, int n, String step) {
        String where = d.activity() == null ? "(app closed)" : d.activity().getClass().getName()
                + (d.dialog() != null ? " + " + d.dialog().getClass().getName() : "");
        View focus = d.frontView() == null ? null : d.frontView().findFocus();
        String focused = focus == null ? "none" : focus.getClass().getSimpleName() + (focus.getId() > 0
                ? " " + focus.getResources().getResourceEntryName(focus.getId()) : "");
        System.out.println("== " + n + " " + step + "  [" + where + "]  focus: " + focused);
        for (String t : d.texts()) System.out.println("   " + t.replace('\n', ' '));
        File png = d.png(String.format("%02d", n));
        if (png != null) System.out.println("   png: " + png.getPath());
    }
}
