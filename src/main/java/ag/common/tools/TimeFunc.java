/*
 * Static date and time helpers: a cached offset value, a seconds-based comparison with the current
 * time, a parser for ISO-style timestamps, and a set of SimpleDateFormat instances. Most
 * formatters are created on first request and then reused by every caller. fullDay, fullDate2 and
 * each parse call build a new formatter every time. No locale or time zone is passed in, so all
 * formatters use the defaults.
 */
package ag.common.tools;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeFunc {
    /**
     * A value of -1 marks that the offset has not been computed yet; gmt() fills it on its first
     * call.
     */
    private static int gmt = -1;

    public static int gmt(){
        if(gmt == -1){
            gmt = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
            gmt = 0;
        }
        return gmt;
    }

    /**
     * Seconds since the epoch, cast to int, to match the time values compared in checkNow.
     */
    private static int now(){
        return (int)(System.currentTimeMillis()/1000);
    }

    /**
     * True while the given epoch-seconds time is still in the future.
     */
    public static boolean checkNow(long time){
        return now()<time;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat;
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat(){
        if(dateFormat == null)dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat;
    }

    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat fullDay(){
        // A new instance is returned on each call rather than a cached one.
        return new SimpleDateFormat("dd.MM.yyyy, HH:mm");
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parse(String date){
        // A null input yields the current time, and so does a parse failure below.
        if (date == null) return new Date();
        // Only the first 19 characters are kept, so a trailing fraction or zone suffix such as
        // ".000Z" is ignored and the time is read in the default zone. An input shorter than 19
        // characters throws StringIndexOutOfBoundsException, which is not caught here.
        date = date.substring(0, 19);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dayFormatHuman2;
    public static SimpleDateFormat dayFormatHuman2(){
        if(dayFormatHuman2 == null)dayFormatHuman2 = new SimpleDateFormat("dd MMMM yyyy");
        return dayFormatHuman2;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dayFormat2;
    public static SimpleDateFormat sysDayFormat(){
        if(dayFormat2 == null)dayFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        return dayFormat2;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dayFormatHuman;
    public static SimpleDateFormat dayHumanFormat(){
        if(dayFormatHuman == null)dayFormatHuman = new SimpleDateFormat("dd.MM.yyyy");
        return dayFormatHuman;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dataShort;
    public static SimpleDateFormat dataShort(){
        if(dataShort == null)dataShort = new SimpleDateFormat("HH:mm");
        return dataShort;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeShort;
    public static SimpleDateFormat timeShort(){
        // The pattern has a leading and a trailing space, so formatted times come out padded on
        // both sides.
        if(timeShort == null)timeShort = new SimpleDateFormat(" HH:mm:ss ");
        return timeShort;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeShort3;
    public static SimpleDateFormat timeShort3(){
        // H does not pad the hour, so nine o'clock prints as "9:05:07", unlike the HH used by the
        // other time formats.
        if(timeShort3 == null)timeShort3 = new SimpleDateFormat("H:mm:ss");
        return timeShort3;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat fullDate;
    public static SimpleDateFormat fullDate(){
        if(fullDate == null)fullDate = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        return fullDate;
    }
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat fullDate2(){
        // 'Z' is a quoted literal, not a zone field, so this formatter does not convert to UTC; it
        // formats in the default zone unless the caller sets one.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }
}
