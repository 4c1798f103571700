/*
 * Tells the user about a payment or debt state and offers follow-up actions. setDebt must be
 * called before the dialog is first shown, because onCreate picks one of four screens from it:
 * guest, no time, promo with no sum, or next payment. Each screen sets the title, the description
 * and an action list. A click cancels, schedules the payment check again an hour later, or runs
 * the main action. For guests that opens phone login; for others it opens settings, behind a
 * parental code prompt when both restriction preferences are on. The static debt_count tags the
 * page and event metrics.
 */
package ag.a24h.dialog;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import es.dmoral.toasty.Toasty;

public class DebtDialog extends EventDialog {

    private static final String TAG = DebtDialog.class.getSimpleName();
    /**
     * Shared by all instances and incremented each time onCreate runs; getDebt_count exposes it.
     */
    private static int debt_count = 0;

    public void setDebt(Users.Debt debt){
        this.debt = debt;
    }
    private Users.Debt debt;
    private String page_name;

    public DebtDialog(EventsActivity eventsActivity)
    {
        super(eventsActivity, R.style.full_screen_dialog);
        this.eventsActivity = eventsActivity;
    }
    private final EventsActivity eventsActivity;
    private ListVertical listVertical;
    private ApiViewAdapter mApiViewAdapter;
    public static int getDebt_count() {
        return debt_count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dept);

        init();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }
        listVertical = findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(layoutManager);
        page_name = "debt";
        // The order of checks matters: guest status wins over any debt values, then zero time,
        // then zero sum. With debt null the page name stays "debt" and no action list is built.
        if (debt != null) {
            if (Users.isGuest()) {
                page_name = "debt_guest";
                debtGuest();
            } else if (debt.time == 0) {
                page_name = "debt_empty";
                debtEmpty();
            } else if (debt.sum == 0) {
                page_name = "debt_promo";
                debtPromo();
            }
            else {
                page_name = "debt_next_pay";
                debtNext();
            }
        }
        // Post-increment, so the first dialog reports 0 and the next one 1.
        Metrics.page(page_name, debt_count++);
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }

    /**
     * гость не привязал номер телефона
     */
    private void debtGuest() {
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_guest_title));
        ((TextView)findViewById(R.id.description)).setText(getContext().getResources().getString(R.string.dept_guest_description));
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_guest)));
    }
    /**
     * Это сообщение о скидке бонусном периоде предлагаем
     */
    private void debtPromo() {
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_promo_title));
        Log.i(TAG, "time:" + debt.time / 3600 * 1000);
        // The divisors treat time as milliseconds. Below 36 hours the text shows rounded hours,
        // otherwise rounded days. For example, 108,000,000 gives 30 hours, and 172,800,000 gives
        // 172,800,000 / 86,400,000 = 2 days.
        String delta = (debt.time / (3600 * 1000)) < 36 ?
                GlobalVar.decline(Math.round(debt.time / (3600 * 1000f)), "hour") :
                GlobalVar.decline(Math.round(debt.time / (24 * 3600 * 1000f)), "days");
        ((TextView)findViewById(R.id.description)).setText(getContext().getResources().getString(R.string.dept_promo_description, delta));
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }
    /**
     * Это сообщение о отключении все просто. время конкретное указываем дату перехода.
     */
    private void debtEmpty() {
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_empty_title));
        ((TextView)findViewById(R.id.description)).setText(getContext().getResources().getString(R.string.dept_empty_description));
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }
    /**
     * Это сообщение о невозможности оплаты. времени до окончания бонусного периода предлагаем
     */
    private void debtNext() {
        Log.i(TAG, "time:" + debt.time / 3600 * 1000);
        String delta = (debt.time / (3600 * 1000)) < 36 ?
                GlobalVar.decline(Math.round(debt.time / (3600 * 1000f)), "hour") :
                GlobalVar.decline(Math.round(debt.time / (24 * 3600 * 1000f)), "days");
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_title));
        // The sum is rounded up in place, for example 149.4 becomes round(150.4) = 150.
        // runSettings later passes this rounded value as "price".
        if (Math.round(debt.sum) != debt.sum) // дробную сумму округляем вверх
            debt.sum = Math.round(debt.sum + 1);
        String price = GlobalVar.decline(Math.round(debt.sum), "rub");
        ((TextView)findViewById(R.id.description)).setText(getContext().getResources().getString(R.string.dept_description, delta, price));
        actions(price);
    }

    private void actions(String price){
        String []array = getContext().getResources().getStringArray(R.array.notification_action);
        // The first string of the fetched array is replaced by the submit label carrying the price
        // before the names are built.
        array[0] = getContext().getResources().getString(R.string.dept_submit, price);
        Name[] list = Name.fromStrings(array);
        // On the first call no adapter exists, so action builds one; later calls only swap its
        // data set.
        if (mApiViewAdapter != null)
            mApiViewAdapter.setDataSet(list);
        else
            action(list);
    }

    private void action(JObject[] list)
    {
        mApiViewAdapter = new ApiViewAdapter<>(list, (view, item, type) -> {
            // Only clicks act; other focus types are ignored. The last item cancels, id 1
            // schedules a payment check in one hour and cancels, and id 0 runs the main action. In
            // a two-item list id 1 is also the last item, so both the cancel branch and the remind
            // branch run.
            if (type != FocusType.click)
                return;
            if (item.getId() == (list.length - 1)) {
                Metrics.event("cancel",  debt_count);
                cancel();
            }
            if (item.getId() == 1) {
                Metrics.event("remind",  debt_count);
                // The delayed check is posted on a new Handler for the current thread, so it still
                // fires after this dialog is gone, for as long as the process lives.
                new Handler().postDelayed(() -> {
                    InitAppActivity.checkPayment(null);
                }, 3600 * 1000);
                cancel();
            }
            if (item.getId() == 0) {
                Metrics.event("run",  debt_count);
                run();
            }
        }, SelectHolder.class, list[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    private void runGuest(){
        Class<?> activityClass = Login2Activity.class;
        // Starts the class of the live Login2Activity instance if one exists, asking it to open
        // phone entry. It uses the same request code 102 as runSettings.
        if (Login2Activity.self != null)
            activityClass = Login2Activity.self.getClass();
        Metrics.event("guest_debt_register_start",  0);
        Intent intent = new Intent(DialogTools.getActivity(), activityClass);
        intent.putExtra("enter_phone", true);
        DialogTools.getActivity().startActivityForResult(intent, 102);
    }

    private void run(){
        if (Users.isGuest()) {
            runGuest();
            dismiss();
            return;
        }
        // Settings open directly unless both the parental-controls and the settings-access
        // preferences are true; only then is a code requested.
        if (!(GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess"))) {
            runSettings();
            dismiss();
            return;
        }
        NumbersDialog.run(eventsActivity,
                getContext().getResources().getString(R.string.password_enter_title_dialog),
                new NumbersDialog.Result() {
                    @Override
                    public boolean onSubmit(String text) {
                        // A wrong code records an error message and, when an activity is
                        // available, shows a toast; the match result is returned to NumbersDialog.
                        boolean ret = text.equals(Users.user.parental_code);
                        if (!ret) {
                            GlobalVar.GlobalVars().error(new Message(
                                    getContext().getResources().getString(R.string.settings_password_error)
                            ), 4L);
                            if (eventsActivity != null)
                                Toasty.error(eventsActivity, getContext().getResources().getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        }
                        return ret;
                    }

                    @Override
                    public void onHide() {
                        runSettings();
                    }
                });
        // Sets a cancel listener on the dialog that DialogTools.getAlertDialog returns, so
        // cancelling it shows this debt dialog again.
        DialogTools.getAlertDialog().setOnCancelListener(dialog -> show());

    }

    private void runSettings(){
        Intent intent = new Intent(getContext(), Settings2Activity.class);
        // Opens page 2 for the no-time and promo cases and page 3 with the price for a real
        // payment. debt is non-null here, because the action list that leads to this point is
        // built only when debt was set.
        intent.putExtra("page", (debt.time == 0 || debt.sum == 0) ? 2 : 3);
        if (debt.time != 0 && debt.sum != 0)
            intent.putExtra("price", debt.sum);

        WinTools.getActivity().startActivityForResult(intent, 102);
    }
}
