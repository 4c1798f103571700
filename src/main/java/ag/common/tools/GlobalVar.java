/*
 * A process-wide singleton, created lazily by GlobalVars, that holds the application object and
 * its default SharedPreferences and wraps typed preference reads and writes with fallbacks. It
 * also provides static helpers: digit masking for input templates, back and enter key tests, a UI
 * scale factor set from the display in setActivity, and choosing word forms for numbers from
 * resource arrays. The action methods forward a named command and channel id to the current
 * WinTools activity when one exists. setApp should be called before preferences are used; until
 * then the guarded reads return their defaults and writes are skipped.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalVar {
    private static final String TAG = "GLOBAL_VAR";
    /**
     * Loaded lazily from app inside each guarded accessor, so a null here is tolerated as long as
     * app has been set.
     */
    private SharedPreferences prefs;
    public enum AuthType {phone, login};
    private AuthType authType = AuthType.phone;
    public void setAuthType(AuthType type){
        authType = type;
    }
    public AuthType getAuthType(){
        return authType;
    }
    /**
     * Created on the first GlobalVars call and never replaced afterwards.
     */
    private static GlobalVar self;

    public static GlobalVar GlobalVars(){
        if(self==null) self = new GlobalVar();
        return self;
    }

    /**
     * Each '0' in the template is filled with the next digit and every other character is copied
     * as is. Once the digits run out, remaining '0's are dropped but later literal characters are
     * still appended. Null digits gives an empty result.
     */
    public static String maskedText(String template, String digits){
        StringBuilder text = new StringBuilder();
        StringBuilder valText = new StringBuilder();
        if(digits != null) {
            int pMask = 0;
            for (int i = 0; i < template.length(); i++) {
                String c = template.substring(i, i+1);
                if (c.equals("0")){
                    if (digits.length() > pMask) {
                        valText.append(digits.substring(pMask, pMask + 1));
                        text.append(digits.substring(pMask, pMask + 1));
                        pMask++;
                    } else {
                        valText.append(template.substring(i, i+1));
                    }
                }else{
                    valText.append(template.substring(i, i+1));
                    text.append(template.substring(i, i+1));
                }
            }
        }
        return text.toString();
    }

    /**
     * Fills the template the same way, but stops at the first '0' with no digit left, so later
     * literals are omitted. With template "+7 (000) 000" and digits "12", this gives "+7 (12",
     * while maskedText gives "+7 (12) ".
     */
    public static String maskedText2(String template, String digits){
        StringBuilder text = new StringBuilder();
        StringBuilder valText = new StringBuilder();
        if(digits != null) {
            int pMask = 0;
            for (int i = 0; i < template.length(); i++) {
                String c = template.substring(i, i+1);
                if (c.equals("0")){
                    if (digits.length() <= pMask ) {
                        valText.append(template.substring(i, i+1));
                        break;
                    }
                    valText.append(digits.substring(pMask, pMask + 1));
                    text.append(digits.substring(pMask, pMask + 1));
                    pMask++;
                }else{
                    valText.append(template.substring(i, i+1));
                    text.append(template.substring(i, i+1));
                }
            }
        }
        return text.toString();
    }
    /**
     * Keyboard and remote keys are both accepted: escape counts as back, and D-pad centre counts
     * as enter.
     */
    public static boolean isBack(KeyEvent event){
        return event.getKeyCode()==KeyEvent.KEYCODE_BACK || event.getKeyCode()==KeyEvent.KEYCODE_ESCAPE;
    }
    public static boolean isEnter(KeyEvent event){
        return event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode()==KeyEvent.KEYCODE_ENTER;
    }

    private a24hApplication app;
    public a24hApplication app(){
        return app;
    }

    /**
     * Also loads the default SharedPreferences, which every preference accessor relies on.
     */
    public void setApp(a24hApplication app){
        this.app = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Requires setApp to have run, because app() is dereferenced without a check.
     */
    public static void stat(long catId, String event){
        GlobalVar.GlobalVars().app().stat(catId, event);

    }

    public void setCategory(long categoryId){
        // The key is the current profile's id followed by "_", or an empty key when no profile is
        // current, so each profile keeps its own category.
        setPrefLong(Profiles.current == null?"":Profiles.current.id+"_", categoryId);
    }
    public long getCategory(){
        return getPrefLong(Profiles.current == null?"":Profiles.current.id+"_", 0);
    }

    /**
     * Records the activity class as a Sentry breadcrumb. It then overwrites the activity's
     * resource display metrics with a fixed 1920x1080, 254 dpi, high-density description, so later
     * resource lookups use those values rather than the real screen.
     */
    public void setActivity(Activity activity){
        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setMessage(activity.getClass().getName()).build()
        );

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The scale becomes 1.5 only when density is at least 1 and the screen is taller than 720
        // pixels; otherwise it is 1.0. For example, a screen 1080 pixels tall at density 2 gives
        // 1.5.
        if(metrics.density >= 1.0f && metrics.heightPixels>720) {defScale = 1.5f;}
        else {
            defScale = metrics.density;
            defScale = 1.0f;
        }

        Log.i(TAG, "metrics.density:" + metrics.density);
        metrics.density = defScale;
        metrics.scaledDensity = defScale;
        metrics.densityDpi = DisplayMetrics.DENSITY_HIGH;
        metrics.heightPixels = 1080;
        metrics.widthPixels = 1920;
        metrics.scaledDensity = 1.5f;
        metrics.xdpi = 254;
        metrics.ydpi = 254;

        // setTo copies the values into the metrics object held by the resources, so later lookups
        // through it see the changed values.
        activity.getResources().getDisplayMetrics().setTo(metrics);
    }

    /**
     * Shared by every caller of scaleVal. It stays 1.0 until setActivity runs.
     */
    private static float defScale = 1.0f;
    private static float scale(){
        return defScale;
    }
    /**
     * Rounds val times the scale. With a scale of 1.5, 15 gives 22.5, which rounds to 23.
     */
    public static int scaleVal(int val){
        return Math.round(val*scale());
    }
    public static int scaleVal(float val){
        return Math.round(val*scale());
    }
    public int getPrefInt(String key){
        return getPrefInt(key, 0);
    }
    public int getPrefInt(String key, int defVal){
        try {
            if(app==null) return defVal;
            if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if(prefs == null) return defVal;
            return prefs.getInt(key, defVal);
        }catch (ClassCastException e){
            setPrefInt(key, defVal);
            return defVal;
        }
    }
    public boolean getPrefBoolean(String key){
        return prefs.getBoolean(key, false);
    }
    /**
     * Returns false only when the key is absent, because only then do both probes return their own
     * opposite defaults. A stored true or false returns true, as does a missing app or prefs.
     */
    public boolean isSetPrefBoolean(String key){
        if(app==null) return true;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return true;
        if(!prefs.getBoolean(key, false) && prefs.getBoolean(key, true)) return false;
        return true;
    }
    public boolean getPrefBoolean(String key, boolean defVal){
        if(app==null) return defVal;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return defVal;
        return prefs.getBoolean(key, defVal);
    }
    /**
     * apply updates the in-memory preferences at once, so the read right after it sees the new
     * value, and that value is returned.
     */
    public boolean setPrefBoolean(String key, boolean val){
        if(app==null) return val;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return val;
        prefs.edit().putBoolean(key, val).apply();
        return getPrefBoolean(key);
    }
    public int setPrefInt(String key, int val){
        if(app==null) return val;
        Log.i(TAG, "set:"+key+" value:"+val);
        if(app==null) return val;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return val;
        prefs.edit().putInt(key, val).apply();
        return getPrefInt(key);
    }
    public void setPrefLong(String key, long val){
        if(app==null) return ;
        Log.i(TAG, "set:"+key+" value:"+val);
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return ;
        prefs.edit().putLong(key, val).apply();
        getPrefLong(key, 0);
    }
    public long getPrefLong(String key, long defVal){
        try {
            if(app==null) return defVal;
            if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if(prefs == null) return defVal;
            return prefs.getLong(key, defVal);
        }catch (ClassCastException e){
            e.printStackTrace();
            return defVal;
        }
    }
    public String getPrefStr(String key){
        if(app==null) return null;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return null;
        // Returns an empty string for an absent key, but null when app has not been set.
        return prefs.getString(key, "");
    }
    public String getPrefStr(String key, String defVal){
        if(app==null) return defVal;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return defVal;
        return prefs.getString(key, defVal);
    }
    public String setPrefStr(String key, String val){
        if(app==null) return val;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return val;
        prefs.edit().putString(key, val).apply();
        return getPrefStr(key);
    }
    public void clear(){
        if(app==null) return ;
        if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs == null) return ;
        // commit writes synchronously, unlike the apply calls used by the setters.
        prefs.edit().clear().commit();
    }

    public VideoMods videoMode(){
        return VideoMods.fromString(getPrefStr("stream_list"));
    }

    public void info(Message mess, long channelId){
        action("showAlertInfo", channelId, mess);
    }

    public void error(Message mess, long channelId){
        action("showAlertError", channelId, mess);
    }

    public void hideError(long channelId){
        action("hideAlertError", channelId, null);
    }

    /**
     * Nothing happens when no activity is current, so commands sent before one exists are dropped.
     */
    public void action(String name, long channelId, JObject param){
        if(WinTools.getActivity()!=null) WinTools.getActivity().callMain(name, channelId, param);
    }

    public void action(String name, long channelId) {
        if(WinTools.getActivity()!=null) WinTools.getActivity().callMain(name, channelId, null);
    }

    public void actionArchive(String name, long channelId){
        if(WinTools.getActivity()!=null) WinTools.getActivity().callMain(name, channelId, null);
    }

    public void actionMain(String name, long channelId){
        if(WinTools.getActivity()!=null) WinTools.getActivity().callMain(name, channelId, null);
    }

    public void runAction(String action, long channelId){
        runAction(action, channelId, null);
    }

    public void runAction(String action, long channelId, JObject param){
        if(WinTools.getActivity()!=null) WinTools.getActivity().callMain(action, channelId, param);
    }

    private static Map<String, String[]> declineMap;
    /**
     * Built on the first decline call. It needs the application to be set, because the three-form
     * string arrays come from its resources.
     */
    private static Map<String, String[]> initializeMap()
    {
        Map<String, String[]> map = new HashMap<>();
        // populating the map
        map.put("series", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.series));
        map.put("hour", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.hour));
        map.put("days", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.days));
        map.put("months", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.months));
        map.put("years", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.years));
        map.put("seasons", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.seasons));
        map.put("channel", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.channels));
        map.put("sec", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.sec));
        map.put("sec2", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.sec2));
        map.put("rub", GlobalVar.GlobalVars().app().getResources().getStringArray(R.array.rub));

        // wrapping the map with Collections
        return Collections.unmodifiableMap(map);
    }
    // Picks the word form (one / few / many) that fits the number
    public static String decline(long val, String ip){
        if(declineMap == null) declineMap = initializeMap();
        // The returned text keeps the original number, even though val is reduced below.
        String valStr = val+" ";
        String forms[] = declineMap.get(ip);
        // An unknown key returns just the number, without a trailing space.
        if(forms == null)return String.valueOf(val);
            // Values are reduced to their last two digits, and values above 20 to their last
            // digit, so 11 to 14 take the third form. For example, 112 becomes 12 and takes
            // forms[2]; 121 becomes 21, then 1, and takes forms[0]; 23 becomes 3 and takes
            // forms[1]; 0 takes forms[2].
            while(val>=100){
                val = val%100;
            }
        if(val>20)val = val % 10;

            switch ((int)val) {
                case 1:
                    return valStr + forms[0];

                case 2:
                case 3:
                case 4:
                    return valStr + forms[1];

                default:
                    return valStr + forms[2];
            }
    }

}
