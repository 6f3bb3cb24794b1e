/*
 * Reads calendar instances through CalendarContract and turns them into EventInfo lists, per-day
 * marks for a month, date-span strings and countdown keys. query walks the instance cursor for a
 * time window. It keeps timed instances and the all-day ones that isEffective places on the window
 * start. It fills each kept instance through getAllDaySpan and getDate, and through
 * getExtendedProperties for all-day events that have extended properties. haveEventAllMonth runs
 * the same instance query over a whole month and marks, under getDateString keys, each day some
 * instance covers. buildCountdownsFromCursor reads a separate countdowns provider into a set of
 * string keys.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.clock.calls.DataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * @brief get event method.
 */
public class CalendarEventQuery 
{
    public static final String TAG = CalendarEventQuery.class.getName();

    /**
     * Returns null when the provider gives no cursor, otherwise a list, possibly empty, in cursor
     * order. The null projection returns every column of the instances view, which also carries
     * the event columns read by name below.
     */
    public static final List<EventInfo> query(Context context ,long starttime, long endtime)
    {
        List<EventInfo> events = null;
        Cursor cr;
        cr = CalendarContract.Instances.query(context.getContentResolver(), null, starttime, endtime);
		
        if (cr == null) {
            return events;
        }
        events = new ArrayList<EventInfo>();                
        if (cr.moveToFirst()) {
        do {        	
        	int titleColumn = cr.getColumnIndex(CalendarContract.Instances.TITLE);
        	int beginColumn = cr.getColumnIndex(CalendarContract.Instances.BEGIN);
        	int endColumn = cr.getColumnIndex(CalendarContract.Instances.END);
        	int descColumn = cr.getColumnIndex(CalendarContract.Events.DESCRIPTION);
        	int allDayColumn = cr.getColumnIndex(CalendarContract.Events.ALL_DAY);
        	int HasEPColumn = cr.getColumnIndex(CalendarContract.Events.HAS_EXTENDED_PROPERTIES);
        	int idColumn = cr.getColumnIndex(CalendarContract.Instances.EVENT_ID);
        	int zoneColumn = cr.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
        	int hasAlarmColumn = cr.getColumnIndex(CalendarContract.Events.HAS_ALARM);
        	int rruleColumn = cr.getColumnIndex(CalendarContract.Events.RRULE);
        	int rdateColumn = cr.getColumnIndex(CalendarContract.Events.RDATE);
       	
        	String des = cr.getString(descColumn);
        	String timeZone = cr.getString(zoneColumn);
        	String title =  cr.getString(titleColumn);
        	String rrule = cr.getString(rruleColumn);
        	String rdate = cr.getString(rdateColumn);
        	
        	int AllDay = cr.getInt(allDayColumn);
            int ID = cr.getInt(idColumn);
            int HasEP = cr.getInt(HasEPColumn);
            int HasAlarm = cr.getInt(hasAlarmColumn);
            
            long start = cr.getLong(beginColumn);
            long end = cr.getLong(endColumn);                                
            
            EventInfo ei = new EventInfo();                    
            ei.title = title;
            ei.begin = start;
            ei.end = end;
            ei.description = des;
            ei.allDay = AllDay;
            ei.name = title;
            ei.hasAlarm = HasAlarm;
            ei.rrule = rrule;
            ei.rdate = rdate;
            ei.event_id = ID;
            
            String eventDate = getAllDaySpan(context, start, end, timeZone, AllDay);  
            ei.eventDateSpan = eventDate;
            
            // Timed rows (AllDay 0) always pass; an all-day row passes only when AllDay is exactly
            // 1 and isEffective finds the window start inside its dates. In a do-while, continue
            // still evaluates cr.moveToNext(), so a skipped row just moves the loop on.
            if (AllDay != 0 && !(AllDay == 1 && isEffective(start, end, starttime, timeZone)))
            {
            	continue;
            }
                    
            // Only all-day events with extended properties get a type; ei.type stays null for the
            // rest and for events without an eventtype_id property.
            if (AllDay == 1 && HasEP == 1)
            {
            	getExtendedProperties(context, ID, ei);
            }
            
            // getDate runs only for timed instances, so all-day ones keep isEnd 0 and a null date.
            if (AllDay == 0)
            {
            	 getDate(start, end, starttime, ei);
            }
                                        
            events.add(ei);                                            
        } while (cr.moveToNext());  
        }
        
        if (cr != null)
        {
        	cr.close();
        }
        
        return events;
    }
    
    /**
     * Looks up the extended property rows of one event and writes the value of its eventtype_id
     * property into ei.type; if several such rows exist, the last one read wins.
     */
    public static final String getExtendedProperties(Context context, int eventId, EventInfo ei)
    {
        String exDes = "";    
        String where = " event_id=?";
        String[] args = {String.valueOf(eventId)};
        
        Cursor cr = context.getContentResolver().query(
                CalendarContract.ExtendedProperties.CONTENT_URI, null, where, args, null);
        
        if (cr.moveToFirst())
        {
            do {
                int ColumnName = cr.getColumnIndex(CalendarContract.ExtendedProperties.NAME);       
                int ColumnValue = cr.getColumnIndex(CalendarContract.ExtendedProperties.VALUE);
                
                String name = cr.getString(ColumnName);
                String value = cr.getString(ColumnValue);
                          
                if (name.equals("eventtype_id"))
                {
                    ei.type = value;
                }
                
            } while (cr.moveToNext());
        }
        
        if (cr != null)
        {
        	cr.close();
        }

        return exDes;
    }
    
    /**
     * Compares the begin and end dates in the default time zone: isEnd becomes 9 when both fall on
     * one date and 3 when they differ. For example, 23:00 to 01:00 the next day gives 3.
     * CalendarView.getEventList checks for 3 to print both dates.
     */
    private static void getDate(long begin, long end, long starttime, EventInfo ei)
    {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	SimpleDateFormat formattertime = new SimpleDateFormat("d/M");
    	
    	String sBegin = formatter.format(begin);                        	
    	String sEnd = formatter.format(end);
    	String sStartTime = formatter.format(starttime);
    	
    	ei.date = "";
    	ei.isEnd = sBegin.equals(sEnd) ? 9 : 3;
    }
    /**
     * Reduces begin and end to yyyy-MM-dd dates in the event's own zone and turns them back into
     * values with DataUtils.getDateTime(date, 0, false). The start must then lie in the half-open
     * range from the begin value to the end value. For an all-day event stored from date D to D+1,
     * a start equal to the value for D counts and one equal to the value for D+1 does not. Any
     * exception, such as a parse failure, gives false.
     */
    private static boolean isEffective(long begin, long end, long starttime, String timeZone)
    {
    	boolean ret = false;
    	try{
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	        SimpleDateFormat formattertime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			 	
	        // Formatting in the event's own zone keeps the calendar date the event was stored
	        // with; the device zone could move it to a neighbouring day.
	        formatter.setTimeZone(tz);
	        formattertime.setTimeZone(tz);
		                
	        String sEnd = formatter.format(end);
	        String sBegin = formatter.format(begin);    		
	        
	        long lEnd = DataUtils.getDateTime(sEnd,0,false);
	        long lBegin = DataUtils.getDateTime(sBegin,0,false);
	        
	        if (starttime >= lBegin && starttime < lEnd)
	        {
	        	ret = true;
	        }
    	}
    	catch (Exception ex)
    	{
    		
    	}           	    	    
        
        return ret;
    }
    
    /* Returns the formatted date string as yyyy-MM-dd */
    public static String getDateString(int year, int month, int day) {     
      // month is zero-based as in java.util.Calendar, so one is added; month and day below 10 get
      // a leading zero, e.g. month 0 and day 5 give "Y-01-05" for year Y, which is not padded.
      int realMonth = month + 1;
      int realDay = day;
      String sMon = null;
      String sDay = null;
      if (realMonth > 9) {
          sMon = String.valueOf(realMonth);
      } else {
          sMon = "0" + String.valueOf(realMonth);
      }
      if (realDay > 9) {
          sDay = String.valueOf(realDay);
      } else {
          sDay = "0" + String.valueOf(realDay);
      }
      StringBuffer dateStringBuilder = new StringBuffer();
      dateStringBuilder.append(year).append("-").append(sMon).append("-").append(sDay);
      return dateStringBuilder.toString();
    }
    
    /**
     * Returns a map from every yyyy-MM-dd day of the month to whether any instance covers it.
     * realMonth is zero-based, matching Calendar.set and getDateString. The all-false map comes
     * back unchanged when the provider gives no cursor.
     */
    public static HashMap<String, Boolean> haveEventAllMonth(Context context, int year, int realMonth)
    {
        HashMap<String, Boolean> mapDate= new HashMap<String, Boolean>();
        
        // Setting day 1 keeps the date valid in every month, so getActualMaximum reads the length
        // of the month asked for.
        Calendar cal = Calendar.getInstance(); 
        cal.set(year, realMonth, 1); 
        int maxDay = cal.getActualMaximum(Calendar.DATE);        
        for (int i=1; i<=maxDay; i++)
        {        
            mapDate.put(getDateString(year, realMonth, i), false);  
        }
        
        // The query window runs from the values DataUtils.getDateTime gives for hour 0 of the
        // first day and hour 23 of the last day.
        long starttime = DataUtils.getDateTime(year, realMonth, 1, 0, false);
        long endtime = DataUtils.getDateTime(year, realMonth, maxDay, 23, true);
                        
        SimpleDateFormat formattertime = new SimpleDateFormat("yyyy-MM-dd");
        
        Cursor cr = null;
        cr = CalendarContract.Instances.query(context.getContentResolver(), null, starttime, endtime);
            
        if (cr == null) {
            return mapDate;
        }

        // mCom is the one-based month, comparable with the MM field parsed from the formatted
        // dates.
        int mCom = realMonth + 1;
        
        if (cr.moveToFirst()) {
        do {
        	int beginColumn = cr.getColumnIndex(CalendarContract.Instances.BEGIN);
        	int endColumn = cr.getColumnIndex(CalendarContract.Instances.END);
        	int allDayColumn = cr.getColumnIndex(CalendarContract.Events.ALL_DAY);
        	int zoneColumn = cr.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
         	String timeZone = cr.getString(zoneColumn);
            int AllDay = cr.getInt(allDayColumn);
            long start = cr.getLong(beginColumn);
            long end = cr.getLong(endColumn); 
            
            // The one formatter is re-zoned for each row so every instance is split into dates in
            // its own zone.
            TimeZone tz = TimeZone.getTimeZone(timeZone);		    
            formattertime.setTimeZone(tz);
            	
        	String sBegin = formattertime.format(start);
        	String sEnd = formattertime.format(end);
        	
        	int yearBegin = Integer.parseInt(sBegin.split("-")[0]); 
        	int yearEnd = Integer.parseInt(sEnd.split("-")[0]); 
        	
    		int monBegin = Integer.parseInt(sBegin.split("-")[1]); 
    		// An instance that ends in a later year runs to this year's end.
    		int monEnd = yearEnd > year ? 13 : Integer.parseInt(sEnd.split("-")[1]); 
    		
    		int dayBegin = Integer.parseInt(sBegin.split("-")[2]); 
    		int dayEnd = Integer.parseInt(sEnd.split("-")[2]);  
    		
    		// Days already marked are skipped because value starts false, and the put below would
    		// otherwise clear a mark left by an earlier instance.
    		for (int i=1; i<=maxDay; i++)
            {        
    			if (mapDate.get(getDateString(year, realMonth, i)))
    			{
    				continue;
    			}

    			// An instance that began in an earlier year marks the whole month while it ends in
    			// a later year or month, and in its end month marks days up to dayEnd. All-day
    			// ends are exclusive because such an instance ends at the start of the day after
    			// its last day. So an all-day end on the 13th marks through the 12th, while a
    			// timed end on the 13th also marks the 13th.
    			boolean value = false; 
    			if (year > yearBegin)
    			{
    				if (year < yearEnd)
    				{
    					value = true;
    				}
    				else if (mCom < monEnd)
    				{
    					value = true;
    				}
    				else if (mCom == monEnd)
    				{
    					value = (AllDay == 1)?(i < dayEnd):(i <= dayEnd);    				
    				}
    			}
    			else if (year == yearBegin)
    			{
    				// An instance beginning this year marks nothing before its begin month. An
    				// all-day instance from the 10th ending on the 13th of this month hits the
    				// single-month case and marks days 10 to 12, as does a timed one from the 10th
    				// to the 12th. In the remaining case, e.g. the begin month of an instance
    				// ending in a later month, days from dayBegin on are marked. Instances
    				// beginning in a later year leave every day false.
    				if (mCom >= monBegin)    				
    				{
    					if (mCom < monEnd && mCom > monBegin)
    					{
    						value = true;
    					}
    					else if (mCom == monEnd && mCom > monBegin)
    					{
    						value = (AllDay == 1)?(i < dayEnd):(i <= dayEnd);    		
    					}
    					else if (mCom == monBegin && mCom == monEnd)
    					{
    						value = (AllDay == 1)?(i >= dayBegin && i < dayEnd):(i >= dayBegin && i <= dayEnd);
    					}
    					else if (i >= dayBegin)
    					{
    						value = true;
    					}
    				}
    			}
    		
    			mapDate.put(getDateString(year, realMonth, i), value);            
            }
        } while (cr.moveToNext());
        }
        
        if (cr != null)
        {
        	cr.close();
        }
        
        return mapDate;
    }

    /**
     * Returns "" when begin and end share a date in the given zone, when an all-day event's end
     * date backed off one minute lands on the begin date, or on any exception. Otherwise it
     * returns "MMM dd[, yyyy][, time] - [MMM ]dd[, yyyy][, time]".
     */
    public static String getAllDaySpan(Context context,
    		long begin, long end, String timeZone, int AllDay)
    {
    	String ret = "";
    	
    	try{
    		TimeZone tz = TimeZone.getTimeZone(timeZone);
	    	 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    	 SimpleDateFormat formatterNoTz = new SimpleDateFormat("yyyy-MM-dd");
	         SimpleDateFormat formatterMonth = new SimpleDateFormat("MMM");
	         SimpleDateFormat formattertime = new SimpleDateFormat("hh:mm");
	                 	
	         formatter.setTimeZone(tz);
	                
	         String sBegin = formatter.format(begin);                        	
	         String sEnd = formatter.format(end);
	            
	         // When begin and end share a date in the event's zone, the result stays empty.
	         // Otherwise both dates are turned into values with DataUtils.getDateTime and
	         // formatted again with formatterNoTz, which uses the device's default zone.
	         if (!sBegin.equals(sEnd))
	         {                  	            		
	        	 long lBegin = DataUtils.getDateTime(sBegin,0,false);
	        	 long lEnd = DataUtils.getDateTime(sEnd,0,false); 
	        	 
	        	 Date dateEnd = new Date(lEnd);
	        	 
	        	 Calendar c = Calendar.getInstance();
	        	 c.setTime(dateEnd); 
	        	 // lEnd comes from the end date string alone, so end's time of day is dropped. An
	        	 // all-day event ends at the start of the day after its last day, so one minute back
	        	 // gives its last day; a one-day all-day event then compares equal below.
	        	 if (AllDay == 1) c.add(Calendar.MINUTE, -1);
	        	 Date temp_date = c.getTime();
	        	 
	        	 sBegin = formatterNoTz.format(lBegin);
		         sEnd = formatterNoTz.format(temp_date);
	        	           
	     	    if (!sBegin.equals(sEnd))
	     	    {
	             	String[] arrBegin = sBegin.split("-");
	             	String[] arrEnd = sEnd.split("-");
	             	
	             	String monBegin = formatterMonth.format(lBegin);
	             	String monEnd = formatterMonth.format(temp_date);
	             	
	             	String yearBegin = arrBegin[0];
	             	String yearEnd = arrEnd[0];
	             	
	             	// Timed events add each time after a comma; all-day events show dates only.
	             	String timeBegin = (AllDay == 1)?"":", " + DataUtils.getDefalutFormartTime(context, begin);
	             	String timeEnd = (AllDay == 1)?"":", " + DataUtils.getDefalutFormartTime(context, end);

	             	// Years appear only when begin and end differ in year. The end month is
	             	// dropped to a single space when month and year both match. For month
	             	// abbreviation M, an all-day instance spanning days 03 to 05 of one month
	             	// gives "M 03 - 05".
	             	yearBegin = arrBegin[0].equals(arrEnd[0])?"":", " + yearBegin;    
	             	yearEnd = arrBegin[0].equals(arrEnd[0])?"":", " + yearEnd; 
	             	
	             	monEnd = monBegin.equals(monEnd) && arrBegin[0].equals(arrEnd[0])?" ":monEnd + " ";

	             	ret = monBegin + " " + arrBegin[2] + yearBegin 
	             			+ timeBegin 
	    		    		+ " - " 
	    	        		+  monEnd + arrEnd[2] + yearEnd 
	    	        		+ timeEnd; 
	     	    }
	         }
    	}
    	catch(Exception ex)
    	{
    		Log.d(TAG, ex.getMessage());
    	}  
    	
     	return ret;
    }

    /**
     * Reads every row of the countdowns provider into keys of the form eventId_start_end_allDay.
     * For example, event 7 from 1000 to 2000, not all-day, gives "7_1000_2000_0", and identical
     * rows collapse into one key. Returns null, not an empty set, when the cursor is null or has
     * no rows.
     */
    public static Set<String> buildCountdownsFromCursor(Context context) {
        Uri CONTENT_URI = Uri.parse("content://com.teltario.calendar/countdowns");
        Cursor cCountdowns = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        Set<String> countdowns= null;
        if (cCountdowns != null && cCountdowns.moveToFirst()){
            countdowns = new HashSet<String>();
            do{
                int idColumn = cCountdowns.getColumnIndex("event_id");
                int startColumn = cCountdowns.getColumnIndex("start");
                int endColumn = cCountdowns.getColumnIndex("end");
                int allDayColumn = cCountdowns.getColumnIndex("allDay");

                long eventID = cCountdowns.getLong(idColumn);
                long start = cCountdowns.getLong(startColumn);
                long end = cCountdowns.getLong(endColumn);
                int allday = cCountdowns.getInt(allDayColumn);
                StringBuilder builder = new StringBuilder();
                builder.append(eventID);
                builder.append("_");
                builder.append(start);
                builder.append("_");
                builder.append(end);
                builder.append("_");
                builder.append(allday);
                countdowns.add(builder.toString());
            }while(cCountdowns.moveToNext());
        }
        if(cCountdowns != null){
            cCountdowns.close();
        }
        return countdowns;
    }
}
