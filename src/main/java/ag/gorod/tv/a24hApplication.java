/*
 * Application subclass that, after the base setup, starts Crashlytics through Fabric and turns on
 * the "ageAccess" and "settingsAccess" preferences. restart schedules Login2Activity through
 * AlarmManager and then ends the process.
 */
package ag.gorod.tv;

import ag.a24h.Login2Activity;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class a24hApplication extends ag.a24h.a24hApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Each preference is set only when it is unset, so a value the user has already stored is
        // kept.
        if(!GlobalVar.GlobalVars().isSetPrefBoolean("ageAccess"))
            GlobalVar.GlobalVars().setPrefBoolean("ageAccess",true);
        if(!GlobalVar.GlobalVars().isSetPrefBoolean("settingsAccess"))
            GlobalVar.GlobalVars().setPrefBoolean("settingsAccess",true);

    }


    @Override
    public void restart() {
        Intent mStartActivity = new Intent(WinTools.getActivity(), Login2Activity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 123456 before
        // this one is made.
        PendingIntent mPendingIntent = PendingIntent.getActivity(WinTools.getActivity(), 123456, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) WinTools.getActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // The process ends here; the alarm set 100 ms ahead starts Login2Activity again.
        System.exit(0);
    }
}
