/*
 * Base activity that keeps the window full screen with the screen on, registers itself with the
 * shared helper singletons, and routes string-keyed actions to registered frames. callMain passes
 * an action to each Common in eventsFrames through a separate posted Handler task, while call
 * handles this activity's own actions, such as the network error dialog. While resumed it polls
 * for user messages on messageHandler: it shows the first message and reschedules once that dialog
 * is closed. isFinish is set in onPause and onDestroy and cleared in onResume, and while it is set
 * the poll does nothing. Results from child activities drive payment follow-up, hiding the current
 * dialog and exiting the app.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.UserMessage;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.service.UpdateRecommendationsService;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import es.dmoral.toasty.Toasty;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class EventsActivity extends FragmentActivity implements EventsHandler, Common {

  public static final String TAG = EventsActivity.class.getSimpleName();
  /**
   * Frames that receive callMain actions, keyed by tag; adding under an existing tag replaces the
   * earlier frame.
   */
  private final HashMap<String, Common> eventsFrames = new HashMap<>();
  /**
   * When true, superDispatchKeyEvent consumes every key; blockHandler holds the pending delayed
   * unblock so a new block can cancel it.
   */
  private boolean isBlocked = false;
  private final Handler blockHandler = new Handler();
  private final Handler messageHandler = new Handler();
  /**
   * Prevents overlapping message checks; set before loading, and every outcome clears it and
   * reschedules.
   */
  private boolean checkingMessage = false;
  /**
   * True from onPause or onDestroy until the next onResume; checkMessageStart and checkMessage do
   * nothing while it is set.
   */
  protected boolean isFinish = false;
  protected static long init_count = 1;
  public Dialog alertDialog;
  private NetworkConnectionErrorDialog networkConnectionErrorDialog;
  /**
   * Set through setDestination; paymentOk navigates with it after a successful payment and does
   * nothing while it is null.
   */
  private Destination destination;
  /**
   * View that had focus at the last pause; focus() asks it to take focus again on resume.
   */
  private View focusItem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers this activity with the shared helpers before anything can show dialogs or windows
    // through them.
    GlobalVar.GlobalVars().setActivity(this);
    DialogTools.setActivity(this);
    WinTools.setActivity(this);
    updateRecommendations();
  }

  @Override
  public void addFrame(String tag, Common frame) {
    eventsFrames.put(tag, frame);
  }

  public void restoreView(){
    // Устанавливаем флаг оконного менеджера
    getWindow().getDecorView().setSystemUiVisibility( // Установка полноэкранного режима
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
    );
    // Keeps the display on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }


  // true - блокировать все кнопки
  public boolean getIsBlocked() {
    return isBlocked;
  }

  // устанавливает признак что кнопки блокированы или не нужно их еще блокировать поэтому
  // ,если установлено false, то  нужно задержать на 50 милисек
  public void setIsBlocked(boolean isBlocked) {
    // Blocking takes effect at once and cancels any pending unblock, so an earlier delayed unblock
    // cannot undo it. Unblocking is delayed: setIsBlocked(false) at t=0 keeps keys blocked until
    // about t=50 ms.
    if (isBlocked) {
      blockHandler.removeCallbacksAndMessages(null);
      this.isBlocked = isBlocked;
    } else
      blockHandler.postDelayed(() -> this.isBlocked = isBlocked, 50);
  }

  private void updateRecommendations() {
    // Devices whose model string contains this marker skip the recommendations service.
    if (Build.MODEL.contains("Vermax")) {
      return;
    }

    Log.i(TAG, "updateRecommendations");
    // A RuntimeException from startService is only logged, so activity creation carries on.
    try {
      startService(new Intent(this, UpdateRecommendationsService.class));
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  // обновляем данные активности.
  private void initActively() {
    GlobalVar.GlobalVars().setActivity(this);
    WinTools.setActivity(this);
    DialogTools.setActivity(this);
    // Uses the same tag that onDestroy removes, so repeated resumes replace this entry instead of
    // adding more.
    addFrame(getClass().getSimpleName(), this);
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
    );
  }

  @Override
  public void onResume() {
    // Errors of these types from super.onResume are only logged, so the rest of the resume still
    // runs.
    try {
      super.onResume();
    } catch (final IllegalArgumentException | IncompatibleClassChangeError e) {
      e.printStackTrace();
    }
    Log.i(TAG, "start:" + isFinish);

    initActively(); // переназначает пользователя, диалог и другие
    // вспомогательные классы
    freeMemory();
    try {
      // Dismisses a dialog another activity left showing, then makes this activity's own
      // alertDialog, which may be null, the current one again.
      if(DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing())
        DialogTools.getAlertDialog().dismiss();
      DialogTools.setAlertDialog(alertDialog); //восстанавливаем диалог для вызывающей активити
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }

    isFinish = false;

    // Starts the message poll, with the first check about one minute from now.
    checkMessageStart(1);
    focus();
  }

  /**
   * Requests finalization and garbage collection and logs memory before and after through the
   * application object. Returns at once when no application object is registered, and any
   * exception is only logged.
   */
  public void freeMemory() {
    try {
      if (GlobalVar.GlobalVars().app() == null)
        return;
      GlobalVar.GlobalVars().app().memory("start freeMemory");
      System.runFinalization();
      Runtime.getRuntime().gc();
      System.gc();
      GlobalVar.GlobalVars().app().memory("stop freeMemory");
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    // Removing the frame stops callMain delivery here, and isFinish stops any further message
    // checks.
    deleteFrame(this.getClass().getSimpleName());
    isFinish = true;
    try {
      System.gc();
      super.onDestroy();
    }
    catch (NoSuchFieldError noSuchFieldError){
      noSuchFieldError.printStackTrace();
    }

  }

  @Override
  protected void onPause() {
    // Saved before super.onPause so focus() can restore it on resume.
    this.focusItem = this.getCurrentFocus();
    super.onPause();

    isFinish = true;
  }

  @Override
  public void callMain(final String action, final long param, final JObject obj) {

    try {
      // Each frame's call runs later in its own task on the current thread's looper, in map
      // iteration order. A frame that throws does not stop the others. If the map changes while
      // tasks are being posted, the whole dispatch is tried again after 10 ms.
      for (final Map.Entry<String, Common> entry : eventsFrames.entrySet()) {
        new Handler().post(()-> {
          try {
            entry.getValue().call(action, param, obj);
          } catch (OutOfMemoryError | RuntimeException e) {
            e.printStackTrace();
          }
        });
      }
    } catch (ConcurrentModificationException e) {
      new Handler().postDelayed(() -> callMain(action, param, obj), 10);
    } catch (NullPointerException e){
      e.printStackTrace();
    }
  }

  @Override
  public void deleteFrame(final String tag) {
    eventsFrames.remove(tag);
  }


  @Override
  public boolean focus() {
    // Returns false when nothing had focus at the last pause, or before the first pause.
    if (focusItem == null) return false;
    return focusItem.requestFocus();
  }

  @Override
  public void call(String action, long param, JObject obj) {
    // Unlisted actions are ignored.
    switch (action) {
      // включаем блок сообщений
      case "showAlertError":
        // Raises the message fragment above the other views so the error banner is not hidden.
        View view = findViewById(R.id.messageFragment);
        if (view != null)
          view.bringToFront();
        break;
      case "network_connection_error":
        try {
          network_connection_error();
        } catch (NoClassDefFoundError e){
          e.printStackTrace();
        }
        break;
      case "network_connection_ok":
        network_connection_ok();
        break;
    }
  }

  private void network_connection_ok() {
    if (networkConnectionErrorDialog != null && networkConnectionErrorDialog.isShowing()) {
      networkConnectionErrorDialog.dismiss();
    }
  }

  // Ошибка сети: показываем диалог ошибки сети
  private void network_connection_error() {

    // Any other current dialog is dismissed so the network error dialog takes its place; an
    // existing network error dialog is left showing.
    if (DialogTools.getAlertDialog() != null && !(DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog) ) {
      DialogTools.getAlertDialog().dismiss();
    }

    // Only one network error dialog at a time: while one exists, further errors do nothing.
    if(networkConnectionErrorDialog == null) {
      networkConnectionErrorDialog = new NetworkConnectionErrorDialog(this);
      networkConnectionErrorDialog.show();
      // On dismissal the field is cleared, so the next error can show a new dialog, and the
      // application is asked to run checksOnline(-1).
      networkConnectionErrorDialog.setOnDismissListener(dialog -> {
        networkConnectionErrorDialog = null;
        if (GlobalVar.GlobalVars().app() != null) {
          GlobalVar.GlobalVars().app().checksOnline(-1);
        }
      });
      DialogTools.setAlertDialog(networkConnectionErrorDialog);
    }
  }


  private void hideDialog() {
    // Dismisses whatever dialog is current 10 ms from now, if it is still showing.
    new Handler().postDelayed(() -> {
      if(DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
        DialogTools.getAlertDialog().dismiss();
      }
    }, 10);
	}

  protected void action(String action, long param) {
    GlobalVar.GlobalVars().action(action, param);
  }

  protected void action(String action, long param, JObject param_obj) {
    GlobalVar.GlobalVars().action(action, param, param_obj);
  }

	/**
	 * After 10 ms shows the payment method choice. A method with a phone opens page 302. A method
	 * with a URL opens page 303, after asking about saving the card when the use_save_card
	 * resource is true. A negative choice index returns without action, and so does a method with
	 * neither a phone nor a URL. Nothing happens when Users.allowPayment() is false.
	 */
	private void quick_payment(Intent intent){
    Log.i(TAG, "Pay " + intent.getFloatExtra("price", 0));

    if (!Users.allowPayment())
      return;

    new Handler().postDelayed(() -> DialogTools.selectPayment(intent, (dialog, which) -> {
      if (which < 0)
        return;
      Log.i(TAG, "Pay:" + Users.payForms[which].id);
      if (Users.payForms[which].hasPhone()) {
        startPay(intent, 302, false, Users.payForms[which]);
      } else if (Users.payForms[which].hasUrl()) {
        if (getResources().getBoolean(R.bool.use_save_card)) {
          DialogTools.selectCard(save ->
                  startPay(intent, 303, save, Users.payForms[which]));
        } else {
          startPay(intent, 303, false, Users.payForms[which]);
        }
      }
    }), 10);
  }

  /**
   * Opens Settings2Activity on the given page with the chosen method, the caller's price and
   * packet extras and the save-card flag. Its result returns to onActivityResult under request
   * code 101.
   */
  private void startPay(Intent intent, int pay_page, boolean payment_subscribe, Users.Account.PayForms selected){
    Intent intentSettings2Activity = new Intent(getBaseContext(),
            Settings2Activity.class);
    intentSettings2Activity.putExtra("page", pay_page);
    intentSettings2Activity.putExtra("payForms", selected);
    intentSettings2Activity.putExtra("price", intent.getFloatExtra("price", 0));
    intentSettings2Activity.putExtra("packet", intent.getSerializableExtra("packet"));
    intentSettings2Activity.putExtra("payment_subscribe", payment_subscribe);
    intentSettings2Activity.putExtra("quickPay", true);
    startActivityForResult(intentSettings2Activity, 101);
    Log.i(TAG, "payment_subscribe:" + payment_subscribe);
  }

  // оплата прошла и пытаемся обновить страничку
  private void paymentOk(){
    if (destination != null) {
      destination.run(Destination.baseFragment);
      Toasty.info(this, "Платеж успешен").show();
    }
  }

  public void setDestination(Destination destination) {
    this.destination = destination;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Re-registers this activity with the shared helpers, since another activity may have
    // registered while this one was covered.
    initActively();
    ActivityResult result = ActivityResult.getValue(resultCode);

    Log.i(TAG, "onActivityResult:" + resultCode);
    // Every result code is also broadcast as on_activity_result before the mapped result chooses a
    // follow-up.
    action("on_activity_result", resultCode);

	  switch (result) {
      case hide_dialog:
          if(intent != null) {
            // pay_state 2 shows a failure toast and 1 calls paymentOk. Any other value, including
            // the default 0 when the extra is absent, only hides the dialog. A null intent skips
            // all of this.
            int pay_state = intent.getIntExtra("pay_state", 0);
            if(pay_state == 2){
              Toasty.error(this, "Платеж не прошел").show();
            }
            if(pay_state == 1){
              paymentOk();
            }
            hideDialog();
          }
        break;
      case start_payment:
        hideDialog();
        // Payment starts after 100 ms, so hideDialog's 10 ms dismissal runs first.
        new Handler().postDelayed(()-> quick_payment(intent), 100);
        break;
      case exit_app:
        Log.i(TAG, "exit_app: " + ActivityResult.exit_app.index() + " parent:" + getIntent());
        // Passes exit_app on to the starting activity, so a parent that handles the same code also
        // finishes.
        setResult(ActivityResult.exit_app.index());
        finish();
        break;
    }
  }

  /**
   * Replaces any pending check with one checkMessage call after minute minutes, where 0 means the
   * default of 15. For example 0 gives 900000 ms and 1 gives 60000 ms. Nothing is scheduled once
   * the activity is paused or destroyed, or for InitAppActivity.
   */
  private void checkMessageStart(long minute){

    if(isFinish)
      return;

    if (isDestroyed())
      return;

    if (this instanceof InitAppActivity)
      return;

    minute = (minute == 0 ? 15 : minute);

    Log.i(TAG, "checkMessageStart:" + isFinish);
    messageHandler.removeCallbacksAndMessages(null);
    messageHandler.postDelayed(this::checkMessage, 60000 * minute );
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    Log.i(TAG, "intent:" + intent.getAction());
    Log.i(TAG, "intent data:" + intent.getDataString());

  }

  private void checkMessage(){

    // если проверяется вызваем
    if(checkingMessage)
      return;

    if (isFinishing() || isDestroyed())
      return;

    if(isFinish)
      return;

    // Если нет токена то ничего не делаем.
    if (Auth.currentToken == null)
      return;

    // диалог уже открыт. проверям через минуту.
    if(DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
      // A dialog is already showing, so the check is tried again in one minute without loading.
      checkMessageStart(1);
      return;
    }
    checkingMessage = true;

    try {
      UserMessage.loadAll(new UserMessage.Loader() {
        @Override
        public void onLoad(UserMessage[] model) {
          // Only the first message is shown, and it is deleted when its dialog is closed so a
          // later check moves on to the next one. The next check is scheduled only from that
          // dialog's button handler.
          if (model.length > 0) {
            final UserMessage msg = model[0];
            DialogTools.alertBig(msg.title, msg.text, (dialog, which) -> {
              msg.delete(null); // удаляем сообщение, чтобы оно не показалось повторно
              checkingMessage = false;
              checkMessageStart(0);
            });
          }
          if (model.length == 0) {
            checkingMessage = false;
            checkMessageStart(0);
          }
        }

        @Override // обработка ошибки
        public void onError(int statusCode, Message messageErr) {
          checkingMessage = false;
          checkMessageStart(0);
        }

      });
    } catch (Exception e){
      // When the load cannot be started, the next check waits 30 minutes instead of the usual 15.
      checkingMessage = false;
      checkMessageStart(30);
    } catch (OutOfMemoryError e) {
      checkingMessage = false;
      checkMessageStart(30);
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Отключаем анимацию перехода
    getWindow().getAttributes().windowAnimations = 0;
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    super.startActivityForResult(intent, requestCode);
  }

  // обрабатываем нажатие кнопок на пульте
  @Override
  public boolean superDispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();

    // Keys are consumed while blocked. Otherwise ESCAPE is rewritten as BACK with the same action,
    // so keyboard escape works as the remote's back button.
    if (getIsBlocked()) // блокируем кнопки
      return true;

    // заменяем нажатие назад
    if (keyCode == KeyEvent.KEYCODE_ESCAPE)
      event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
    return super.superDispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    // блокируем цифровые кнопки
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() >= KeyEvent.KEYCODE_0
            && event.getKeyCode() <= KeyEvent.KEYCODE_9)
      return true;

    // Digit key presses (ACTION_DOWN, 0 to 9) are consumed above and never reach here; their
    // ACTION_UP events still pass through.
    return super.dispatchKeyEvent(event);
  }


}
