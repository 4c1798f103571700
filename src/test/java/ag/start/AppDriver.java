package ag.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ag.stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a TV remote would: launches the launcher activity with the real Application
 * against the server's replacement, sends keys to the front window (a dialog over the activity, or
 * the activity), lets real time pass for the network, and follows the app into the activities it
 * opens. Shared by the start (Drive) and the tests.
 */
public class AppDriver {
    /** A 1920x1080 television screen. */
    public static final String TV = "w960dp-h540dp-land-television-xhdpi";
    /** The port of the app's apiUrl setting, where the server's replacement listens. */
    public static final int PORT = apiPort();

    private static StubServer server;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents the app started that none of its activities takes (the system's installer...). */
    public final List<Intent> systemIntents = new ArrayList<>();

    private static int apiPort() {
        try {
            String res = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")));
            Matcher m = Pattern.compile("name=\"apiUrl\"[^>]*>https?://[^:/<]+:(\\d+)/").matcher(res);
            if (!m.find()) throw new IllegalStateException("apiUrl has no port");
            return Integer.parseInt(m.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh server's replacement, with the seed data only, for the next test. */
    public static synchronized void restartServer() {
        if (server != null) server.stop();
        server = null;
        server();
    }

    /** The server's replacement, started once for the JVM. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(PORT, Paths.get("stubs/server/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public AppDriver start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Starts the app with the intent a launcher row, a preview or a push sends (to the launcher
     * activity), or with another activity's intent, as a notification tap or restart() would.
     */
    public AppDriver start(Intent intent) {
        server();
        // a TV has no touch screen: windows start out of touch mode, so requestFocus works
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        // the system creates the providers of the manifest with the app; Robolectric does not
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        if (intent.getComponent() == null) intent.setClassName(app, "ag.gorod.tv.TvLoginActivity");
        launch(intent, -1);
        idle(500);
        return this;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(c, intent).setup());
            startIntents.add(intent);
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in from the start screen with a contract number and password, as a person would. */
    public AppDriver signIn(String contract, String password) {
        start();
        waitForText("Next", 5000);
        // each step once its screen shows
        type(contract);
        waitFor(() -> texts().contains(contract), 5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForText("Enter the password for contract", 5000);
        type(password);
        waitFor(() -> texts().contains(password), 5000);
        key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        return key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
    }

    /** Lets real and looper time pass, in small slices, following started and finished activities. */
    public AppDriver idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            follow();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return this;
    }

    /** Waits up to ms for a visible text that contains part. */
    public boolean waitForText(String part, long ms) {
        return waitFor(() -> texts().stream().anyMatch(t -> t.contains(part)), ms);
    }

    /** Waits up to ms, letting time pass, until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private void follow() {
        for (int guard = 0; guard < 20; guard++) {
            boolean changed = false;
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult next = shadowOf(activity()).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null) {
                    launch(next.intent, next.requestCode);
                    changed = true;
                } else if (next != null) {
                    systemIntents.add(next.intent);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    finish(i);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private void finish(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Intent started = startIntents.remove(i);
        int code = requestCodes.remove(i);
        Activity a = c.get();
        // as the system does, the result is the one set when finish() ran, not one set in onPause
        int result = shadowOf(a).getResultCode();
        Intent data = shadowOf(a).getResultIntent();
        if (!a.isDestroyed()) c.pause().stop().destroy();
        if (i == stack.size() && !stack.isEmpty()) {
            Activity parent = activity();
            if (code >= 0) shadowOf(parent).receiveResult(started, result, data);
            stack.get(stack.size() - 1).resume();
        }
    }

    /** The activity in front, or null once the app has closed. */
    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The last dialog that shows over the front activity (not one of an activity behind it), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == activity()) return d;
        }
        return null;
    }

    public View frontView() {
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) return d.getWindow().getDecorView();
        return activity() == null ? null : activity().getWindow().getDecorView();
    }

    /** A key of the remote, delivered to the front window as the system would (focus moves on arrows). */
    public AppDriver key(int code) {
        long t = SystemClock.uptimeMillis();
        View root = frontView();
        send(root, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        // as the system's input dispatcher: the key-up goes to the window that had the key-down,
        // cancelled if another window took the focus meanwhile (a dialog that the key-down opened)
        KeyEvent up = new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0);
        send(root, frontView() == root ? up : KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED));
        return idle(300);
    }

    /** A key of the remote held down for a second (a long press), then released. */
    public AppDriver longPress(int code) {
        long t = SystemClock.uptimeMillis();
        View root = frontView();
        send(root, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        idle(1000);
        // the key-up goes to the window that had the key-down, as in key()
        KeyEvent up = new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0);
        send(root, frontView() == root ? up : KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED));
        return idle(300);
    }

    private void send(KeyEvent e) {
        send(frontView(), e);
    }

    /** As ViewRootImpl does: the window's views first, then arrows move the focus. */
    private void send(View root, KeyEvent e) {
        if (root == null) return;
        // as on a device, Activity.getCurrentFocus() is its window's focused view (Robolectric keeps a field of its own)
        shadowOf(activity()).setCurrentFocus(activity().getWindow().getDecorView().findFocus());
        boolean handled = root.dispatchKeyEvent(e);
        int dir = e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!handled && dir != 0 && e.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = root.findFocus();
            View next = focused == null ? null : focused.focusSearch(dir);
            if (focused == null) root.restoreDefaultFocus();
            else if (next != null && next != focused) next.requestFocus(dir);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text as the keys of a keyboard (digits as the remote's digit keys). */
    public AppDriver type(String text) {
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            send(e);
            if (e.getAction() == KeyEvent.ACTION_UP) idle(100);
        }
        return idle(200);
    }

    /** The texts that show in the front window, in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(frontView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || !v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.toString().trim().length() > 0) out.add(s.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Writes a PNG of the front window (needs @GraphicsMode(NATIVE)). */
    public File png(String name) {
        View v = frontView();
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) return null;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/drive/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    /** Ends the activities that are still open. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }
}
