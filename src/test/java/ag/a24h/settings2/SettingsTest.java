/*
 * Goes through the settings pages the way a remote-control user would, with the touch-mode shadow
 * from @Config. settings() gets there from the home. open(), focusTo(), after() and pin() move the
 * focus and read the screen through the app driver. Server effects are checked against the stub
 * server's request log via received(). The payment tests build on subscribeExtra(), which leaves
 * the top-up page open, and payByPhone(), which also starts a phone payment. The tests then mark
 * that payment paid or failed on the stub server and wait for the app to react.
 */
package ag.a24h.settings2;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.Grants;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings pages, reached from home as a person would (Back opens the main menu, the
 * profile header opens the profiles, their Settings button opens Settings2Activity).
 */
@Config(shadows = TvTouchMode.class)
public class SettingsTest extends AppTest {
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    /** Home, main menu, profiles, Settings. */
    private void settings() {
        home();
        // Back opens the main menu, Up reaches the profile header, OK opens the profiles, and Down
        // then OK presses their Settings button.
        app.key(KeyEvent.KEYCODE_BACK).idle(1000).key(KeyEvent.KEYCODE_DPAD_UP).key(OK).idle(1500).key(DOWN).key(OK).idle(2000);
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof Settings2Activity);
    }

    /** Opens the row of the focused list after moving down by rows. */
    private void open(int rows) {
        for (int i = 0; i < rows; i++) app.key(DOWN);
        // The two-second idle lets the opened page load its data before the caller reads it.
        app.key(OK).idle(2000);
    }

    /** Presses the keys in turn until the view with this id has the focus, as a person watching it would. */
    private void focusTo(int id, int... keys) {
        // The focus is checked before each press, so an already focused view needs no key. With
        // two keys they alternate: Right, Left, Right and so on, at most 15 presses in all.
        for (int i = 0; i < 15; i++) {
            View f = app.frontView().findFocus();
            if (f != null && f.getId() == id) return;
            app.key(keys[i % keys.length]);
        }
        throw new AssertionError("no focus on " + id + ": " + app.texts());
    }

    private String after(String label) {
        List<String> t = app.texts();
        // Returns the text that follows the label in app.texts(). A missing label gives indexOf
        // -1, so the first text comes back instead.
        return t.get(t.indexOf(label) + 1);
    }

    private static boolean received(String request) {
        return AppDriver.server().state().received(request);
    }

    @Test
    public void mainPageShowsBalance() {
        // Set before the pages open, so the first balance request already returns 50, shown as
        // "50.00".
        Grants.setBalance(AppDriver.server().state(), CONTRACT, 50);
        settings();
        assertTrue(app.texts().toString(), app.waitForText("50.00", 3000));
        assertTrue(received("GET /users/self/balance"));
    }

    @Test
    public void generalSettingChangesAndIsKept() {
        settings();
        open(0);
        assertEquals("On", after("Autoplay"));
        app.key(OK);
        // One OK flips the focused Autoplay row from On to Off at once.
        assertEquals("Off", after("Autoplay"));
        app.key(KeyEvent.KEYCODE_BACK).idle(500);
        open(0);
        // Still Off after Back and reopening, so the value outlives the page.
        assertEquals("Off", after("Autoplay"));
    }

    /** Extra (99) with an empty balance: its offer, then the server answers 400 and the top-up opens. */
    private void subscribeExtra() {
        settings();
        open(1);
        app.key(OK).idle(2000);
        // The second open(1) goes one level deeper, into the packet itself.
        open(1);
        // Right and Left alternate until the subscribe button has the focus, whichever side the
        // focus starts on.
        focusTo(R.id.settings_subscribe, RIGHT, KeyEvent.KEYCODE_DPAD_LEFT);
        app.key(OK).idle(1500);
        assertTrue(app.texts().toString(), app.dialog() instanceof ag.a24h.dialog.AgreementDialog && app.waitForText("Packet offer", 2000));
        app.key(OK).idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("The package costs 99.00. It will be connected to account 100200."));
        // This OK accepts the price and sends the subscription request.
        app.key(OK).idle(3000);
        assertTrue(received("POST /users/self/subscriptions"));
        // The top-up page shows the packet's 99.00 price among its payment methods.
        assertTrue(app.texts().toString(), app.texts().contains("Payment method") && app.texts().contains("99.00 ₽"));
    }

    @Test
    public void packetIsUnsubscribedAfterConfirmation() {
        // Subscribed beforehand, so the same button reads "Unsubscribe".
        Grants.giveSubscription(AppDriver.server().state(), CONTRACT, 2, 30);
        settings();
        open(1);
        app.key(OK).idle(2000);
        open(1);
        focusTo(R.id.settings_subscribe, RIGHT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Unsubscribe", ((android.widget.Button) app.frontView().findFocus()).getText().toString());
        app.key(OK).idle(1000);
        // Left then OK picks the left button of the confirmation.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(OK).idle(3000);
        assertTrue(received("DELETE /users/self/subscriptions/"));
    }

    @Test
    public void shortBalanceLeadsToTopUpThatStaysUnpaid() {
        subscribeExtra();
        // OK on the first payment method, the linked card, followed by seven seconds for the
        // payment and its status checks.
        app.key(OK).idle(7000);
        assertTrue(received("POST /users/self/accounts/acc-1001/payforms/linkedcard"));
        assertTrue(received("GET /users/self/transactions/"));
        assertFalse(app.texts().toString(), app.texts().contains("149.00 ₽ paid"));
        // The balance stays at zero because the top-up is never marked paid.
        assertEquals(0, AppDriver.server().state().balance(CONTRACT), 0.001);
    }

    /** The Extra offer paid by phone: the server holds the payment in progress. */
    private State payByPhone() {
        subscribeExtra();
        open(2);
        // The focus moves down until it reaches the phone form's Next button.
        focusTo(R.id.btnNext, DOWN);
        app.key(OK).idle(3000);
        assertTrue(received("POST /users/self/accounts/acc-1001/payforms/phone"));
        return AppDriver.server().state();
    }

    @Test
    public void paidPaymentSubscribesThePacket() {
        State st = payByPhone();
        // The last transaction is the phone payment just started.
        Grants.markPaid(st, st.lastTransactionId());
        // the app asks for the payment's state every 5 s of its clock; paid, it subscribes again, from the balance
        assertTrue(st.requests().toString(), app.waitFor(() -> st.requests().stream()
                .filter(r -> r.startsWith("POST /users/self/subscriptions")).count() == 2 && Math.abs(st.balance(CONTRACT)) < 0.001, 20000));
    }

    /** A form chosen and left with Back, then the saved card: the card pays, not the form. */
    @Test
    public void savedCardPaysAfterAnotherFormWasOpened() {
        subscribeExtra();
        open(2);
        app.key(KeyEvent.KEYCODE_BACK).idle(1500);
        // Three Up presses lead back to the saved card, the first method.
        app.key(KeyEvent.KEYCODE_DPAD_UP).key(KeyEvent.KEYCODE_DPAD_UP).key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(OK).idle(7000);
        assertTrue(AppDriver.server().state().requests().toString(), received("POST /users/self/accounts/acc-1001/payforms/linkedcard"));
    }

    @Test
    public void declinedPaymentIsShownAsFailed() {
        State st = payByPhone();
        Grants.markFailed(st, st.lastTransactionId());
        // The wait allows several status polls before the failure text appears.
        assertTrue(app.texts().toString(), app.waitForText("The payment failed.", 20000));
    }

    @Test
    public void unknownPromocodeIsRefused() {
        settings();
        open(3);
        app.type("BADKEY");
        focusTo(R.id.btnNext, DOWN);
        app.key(OK).idle(2000);
        assertTrue(received("POST /users/self/promokeys/check"));
        // The check request is sent, but the request that applies a code is not, because the code
        // was refused.
        assertFalse(received("POST /users/self/promokeys?"));
        assertTrue(app.texts().toString(), app.texts().contains("The promo code is not valid"));
    }

    /** Types a PIN on the dialog's on-screen digits, moving along the row as a person would. */
    private void pin(String digits) {
        for (char c : digits.toCharArray()) {
            String d = String.valueOf(c);
            // Left first and then Right, up to 12 presses each, find the digit from any starting
            // place in the row.
            for (int i = 0; i < 12 && !d.equals(focusedText()); i++) app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            for (int i = 0; i < 12 && !d.equals(focusedText()); i++) app.key(RIGHT);
            assertEquals(d, focusedText());
            app.key(OK);
        }
    }

    private String focusedText() {
        View f = app.frontView().findFocus();
        // Goes down through first children until it reaches a leaf, the digit's text.
        while (f instanceof android.view.ViewGroup && ((android.view.ViewGroup) f).getChildCount() > 0)
            f = ((android.view.ViewGroup) f).getChildAt(0);
        // Gives null when the leaf is not a TextView, so the equality checks in pin() fail.
        return f instanceof android.widget.TextView ? ((android.widget.TextView) f).getText().toString() : null;
    }

    @Test
    public void parentalPinIsAskedWrongOneRefusedThenChanged() {
        settings();
        open(4);
        open(1);
        open(1);
        assertTrue(app.dialog() instanceof ag.a24h.dialog.NumbersDialog);
        pin("1111");
        // OK submits 1111; the digits dialog is still in front, so that PIN was refused.
        app.key(OK).idle(1000);
        assertTrue(app.dialog() instanceof ag.a24h.dialog.NumbersDialog);
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        pin("0000");
        app.key(OK).idle(1000);
        // No PATCH yet after 0000; only the next entry, 1234, is sent to the server.
        assertFalse(received("PATCH /users/self?"));
        pin("1234");
        app.key(OK).idle(2000);
        assertTrue(received("PATCH /users/self?"));
        // The app's in-memory user holds the new code after the PATCH.
        assertEquals("1234", Users.user.parental_code);
    }

    @Test
    public void supportShowsItsTexts() {
        settings();
        open(5);
        assertTrue(app.texts().toString(), app.waitForText("support@example.com", 2000));
        app.key(OK);
        assertTrue(app.texts().toString(), app.waitForText("User agreement", 3000));
        app.key(KeyEvent.KEYCODE_BACK).idle(500);
        // Down until the regulation button has the focus.
        focusTo(R.id.regulation_button, DOWN);
        app.key(OK);
        assertTrue(app.texts().toString(), app.waitForText("non-commercial viewing", 3000));
    }

    @Test
    public void speedTestReportsRate() {
        settings();
        open(5);
        focusTo(R.id.speed_test_button, DOWN);
        // Six seconds let the speed test download finish before the rate is read.
        app.key(OK).idle(6000);
        assertTrue(received("GET /speedtest/"));
        assertTrue(app.texts().toString(), app.waitForText("Mbit/s", 3000));
    }

    @Test
    public void logOutDeletesTheDevice() {
        settings();
        open(6);
        // OK confirms the log-out; the DELETE removes this device from the account.
        app.key(OK).idle(3000);
        assertTrue(received("DELETE /users/self/devices/"));
    }
}
