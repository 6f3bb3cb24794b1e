/*
 * Plain holder for one instance read by CalendarEventQuery.query; isEnd is 9 for a timed instance
 * within one date, 3 across dates, else 0.
 */
package com.teltario.flipcover.view.calendar;

public class EventInfo
{
	public String title;
    public String eventDateSpan;
    public long begin;
    public long end;
    public String description;
    public int allDay;
    public String name;
    public String date;
    public String type;
    public int hasAlarm;
    public String rrule;
    public String rdate;
    public int event_id;
    public int isEnd;

    @Override
    public String toString() {
        return String.format("(%s-%s-%s-%s)",title,name,type,date);
    }
}
