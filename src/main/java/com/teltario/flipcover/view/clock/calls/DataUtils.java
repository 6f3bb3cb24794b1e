/*
 * Formats call timestamps for the calls list. getCallTime renders a timestamp as its local clock
 * time plus a day label. getDate picks that label from the whole-day gap that getDays computes
 * between today's date string and the call's date string. The remaining helpers build date strings
 * and turn a date and hour into epoch milliseconds.
 */
package com.teltario.flipcover.view.clock.calls;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.teltario.flipcover.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataUtils {
    //yyyy-MM-dd
    public static String getStringDateShort(){
        Date currentTime = new Date();
        // The formatter uses the default time zone, so the string names the local calendar day.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(currentTime);
    }

    public static String dateToStr(Date dateDate){
         SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(dateDate);
    }

    public static Date getNow(){
        return new Date();
    }


    /**
     * Returns whole days from date2 to date1, truncated toward zero. A gap of 86,400,000 ms gives
     * 1. A null or empty argument gives 0. The dates are read as UTC midnights, so a daylight-saving
     * change between them doesn't shorten or lengthen a day.
     */
    public static long getDays(String date1,String date2) {
         if(date1 == null || date1.equals(""))
             return 0;
         if(date2 == null || date2.equals(""))
             return 0;
         // 转换为标准时间
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        myFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        Date mydate = null;
        try {
            date = myFormatter.parse(date1);
            mydate = myFormatter.parse(date2);
        } catch (Exception e) {
        }
        return (date.getTime() - mydate.getTime())/ DateUtils.DAY_IN_MILLIS;
    }

    public static String getDate(Context context,long missCallDate,String date1,String date2){
        long days = getDays(date1,date2);

        String ret = "";
        // A gap of 1 gives the yesterday string and a gap above 1 gives the user's short date
        // format; 0 or a negative gap gives the literal Today.
        if(days == 1){
            ret = context.getString(R.string.calls_yesterday);
        }else if(days > 1){
            ret = getDefaultFormatDate(context, missCallDate);
         }else {
            ret = "Today";
        }
        return ret;
    }
    
    public static String getCallTime(Context context,long missCallDate){
    	
    	SimpleDateFormat sfd=new SimpleDateFormat("yyyy-MM-dd");
        // Both strings name local calendar days, and getDays reads them as UTC midnights, so a
        // call on the previous local day yields 1 whatever its hour.
        String missCallD = sfd.format(missCallDate);
        
        String nowDate = getStringDateShort();
        String ret = getDate(context,missCallDate,nowDate,missCallD);
        // getDate returns the same Today literal it holds, so this reference check matches
        // same-day calls, which show only the time; other calls show the time, a comma and the day
        // label.
        if(ret == "Today"){
        	ret = getDefalutFormartTime(context, missCallDate);
        }else {
        	ret = getDefalutFormartTime(context, missCallDate) +", "+ ret;
		}
    	
        return ret;
    }
    
    public static long getDateTime(String date,int hour,boolean isEnd){

        int minuteSecond = 0;
        // With isEnd, minute and second are 59, so hour 23 gives 23:59:59 rather than 23:00:00.
        if(isEnd){
            minuteSecond = 59;
        }
        // The date must be in yyyy-MM-dd form; the month is lowered by 1 because Time months start
        // at 0.
        String[] arrDare = date.split("-");

        Time time = new Time();
        time.set(minuteSecond, minuteSecond, hour, Integer.parseInt(arrDare[2]), Integer.parseInt(arrDare[1]) - 1, Integer.parseInt(arrDare[0]));
        return time.toMillis(false);
    }

    /**
     * Unlike the string form, this passes month to Time unchanged, so callers must give it
     * 0-based.
     */
    public static long getDateTime(int year,int month,int day,int hour,boolean isEnd){

        int minuteSecond = 0;
        if(isEnd){
            minuteSecond = 59;
        }

        Time time = new Time();
        time.set(minuteSecond, minuteSecond, hour, day, month, year);
        return time.toMillis(false);
    }
    
    public static String getDefalutFormartTime(Context context,long mss){
        return DateUtils.formatDateTime(context,
                mss,
                DateUtils.FORMAT_SHOW_TIME);
    }

    public static String getDefaultFormatDate(Context context,long mss){
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        Date date = new Date(mss);
        return dateFormat.format(date);
    }
         
    
}
