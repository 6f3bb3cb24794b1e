/*
 * Shows today's date in one ViewPager and that day's calendar events in another, with an "n/total"
 * indicator and previous/next arrows. Attaching to the window registers a screen-on callback and
 * calls InitDate, which puts one date card in the date pager and loads events. Screen-on repeats
 * InitDate, and getDate hands DayChangedListener to each CalendarDataInfo, whose onDayChanged
 * reloads events for the current date. Events come from CalendarEventQuery.query through
 * getEventList. eventDateChange then chooses between the event pager, a no-event message and an
 * unlock message, while mSize and the pager's current item drive upView and onClick.
 */
package com.teltario.flipcover.view.calendar;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.LockedMsg;
import com.teltario.flipcover.view.clock.calls.DataUtils;
import com.teltario.flipcover.view.pager.CoverAd;
import com.teltario.flipcover.view.pager.CoverInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarView extends LinearLayout implements View.OnClickListener{
	static final String TAG = CalendarView.class.getName(); 
	private TextView mPos;
	private TextView fvTime;
	private ImageView mPro, mNext;
	private TextView mNoEvent;

	private ViewPager mViewPager;	
	private ViewPager mEventViewPager;
	
	private CoverAd mAdapter;	
	private CoverAd mEventAdapter;
	

	private final int mChangeNumber = 5;		
	/**
	 * Backing list of the date pager's adapter; set to null on detach and rebuilt on the next
	 * attach.
	 */
	private  List<CoverInfo> apps = new ArrayList<CoverInfo>();
	/**
	 * Backing list of event items for mEventAdapter, cleared and refilled by eventDateChange.
	 */
	private  List<CoverInfo> appEvents = new ArrayList<CoverInfo>();
	
	private int mLastPos = 4;
	
	/**
	 * Event count after the last load; bounds the arrows, the position text and onClick paging.
	 */
	private int mSize;
	
	public CalendarView(Context context)
    {
		this(context, null);
    }
	
	public CalendarView(Context context, AttributeSet attrs)
    {
    	this(context, attrs, 0);
    }

	public CalendarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The adapters are built around the lists here so onFinishInflate can hand them to the
        // pagers.
        mAdapter = new CoverAd(getContext(), apps);
        mEventAdapter = new CoverAd(getContext(), appEvents);
    }
	
	@Override
	protected void onFinishInflate()
	{
		mViewPager = findViewById(R.id.cover_pager);
		mViewPager.setAdapter(mAdapter);
		
		mEventViewPager = findViewById(R.id.event_pager);
		mEventViewPager.setAdapter(mEventAdapter);
		mEventViewPager.setOnPageChangeListener(OnEventPageChangeListener);
	
		mPos = findViewById(R.id.pos);
		mPro = findViewById(R.id.pro);
		mNext = findViewById(R.id.next);
		mNoEvent = findViewById(R.id.no_event);
		
		mPro.setOnClickListener(this);
		mNext.setOnClickListener(this);
		fvTime = findViewById(R.id.floating_view_time);
	}

	@Override
	protected void onAttachedToWindow() 
	{
		// A detach drops the date list and its adapter; attaching again makes them anew.
		if (apps == null) {
			apps = new ArrayList<CoverInfo>();
			mAdapter = new CoverAd(getContext(), apps);
			mViewPager.setAdapter(mAdapter);
		}
		apps.clear();
        mAdapter.notifyDataSetChanged();

		// Paired with removeCallback in onDetachedFromWindow, so each attach registers the same
		// callback once more after a detach.
		CoverMonitor.instance(getContext()).registerCallback(mCall);
		InitDate();
	}

	/**
	 * Shows one date card for DataUtils.getNow() and loads events; the empty string makes
	 * getEventList use the current date.
	 */
	private void InitDate() {
        Date dateS = DataUtils.getNow();
        apps.clear();
        apps.add(getDate(dateS));
        mAdapter.notifyDataSetChanged();
        eventDateChange("");
	}
	
	/**
	 * Reloads appEvents for date and updates the controls. With no events, the no-event message
	 * replaces the pager and the position and arrow views are hidden. With events, upView runs
	 * first for the current page. If the keyguard is secure-locked, the unlock message then hides
	 * the pager and the controls upView just set; otherwise the pager is shown.
	 */
	private void eventDateChange(String date){
    	appEvents.clear();
    	mEventAdapter.notifyDataSetChanged();
        this.getEventList(date);
        if(appEvents.size()==0){
        	mNoEvent.setText(mContext.getText(R.string.calendar_no_event));
        	mNoEvent.setVisibility(View.VISIBLE);
        	mEventViewPager.setVisibility(View.GONE);
        	mPos.setVisibility(View.GONE);
            mPro.setVisibility(View.GONE);
            mNext.setVisibility(View.GONE);
        }else{
            mEventAdapter.notifyDataSetChanged();
            mSize = appEvents.size();
            upView(mEventViewPager.getCurrentItem());
            if (LockedMsg.isKeyguardSecureLocked(mContext))
            {
            	mNoEvent.setText(mContext.getText(R.string.unlock_calendar));
            	mNoEvent.setVisibility(View.VISIBLE);
            	mEventViewPager.setVisibility(View.GONE);
            	mPos.setVisibility(View.GONE);
                mPro.setVisibility(View.GONE);
                mNext.setVisibility(View.GONE);
            }
            else
            {
            	mNoEvent.setVisibility(View.GONE);
                mEventViewPager.setVisibility(View.VISIBLE);
            }
        }
	}
	
	private final ViewPager.OnPageChangeListener OnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {;}
        @Override
        public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }
	};
	
	/**
	 * getVISIBLE inverts its flag, so the previous arrow hides with one event or on the first
	 * page, and the next arrow with one event or on the last. With 3 events, page 0 shows "1/3"
	 * and only the next arrow, and page 2 shows "3/3" and only the previous arrow.
	 */
	private void upView(int position){
		int iPos = mSize>0?View.VISIBLE:View.INVISIBLE;
		int iPro = mSize>0?getVISIBLE(mSize==1 || position==0):View.INVISIBLE;
		int iNext = mSize>0?getVISIBLE(mSize==1 || position==mSize-1):View.INVISIBLE;
		mPos.setVisibility(iPos);
		mPos.setText((position+1) + "/" + mSize);
		mPro.setVisibility(iPro);
		mNext.setVisibility(iNext);
	}
	
	private final ViewPager.OnPageChangeListener OnEventPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
        	// keep the position text and arrows in step with the page
        	upView(position);
        }
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
	};
	
	@Override
	protected void onDetachedFromWindow() {
	    // Dropping the list and adapter makes onAttachedToWindow build new ones on the next
	    // attach.
	    mAdapter = null;
        apps = null;
	    super.onDetachedFromWindow();
		CoverMonitor.instance(getContext()).removeCallback(mCall);
	}
	
	
	/**
	 * Builds the date card in the default locale and zone: day as "dd", upper-cased "MMM yyyy" and
	 * weekday, and yyyy-MM-dd. DayChangedListener is attached so the card can report a new day. A
	 * null date gives null.
	 */
	public CalendarDataInfo getDate(Date date){
		CalendarDataInfo cdi = null;
		if(date!=null){
			SimpleDateFormat fmDay = new SimpleDateFormat("dd");
			SimpleDateFormat fmMon = new SimpleDateFormat("MMM yyyy");
			SimpleDateFormat fmWeekday = new SimpleDateFormat("EEEE");
			SimpleDateFormat fmdate = new SimpleDateFormat("yyyy-MM-dd");
			
			cdi = new CalendarDataInfo();
			cdi.mDay = fmDay.format(date);
			cdi.mMonthYear = fmMon.format(date).toUpperCase();
			cdi.mWeekDay = fmWeekday.format(date).toUpperCase();
			cdi.mDate = fmdate.format(date);
			cdi.setonDayChangedListener(DayChangedListener);
		}
		return cdi;
	}

    /**
     * Returns INVISIBLE when the flag is true and VISIBLE otherwise.
     */
    private int getVISIBLE(boolean bool){
		return (bool)?View.INVISIBLE:View.VISIBLE;
	}
	
	/**
	 * Appends one CalendarEventInfo per instance found for date. The "" that InitDate passes is
	 * replaced by DataUtils.getStringDateShort(). The query window comes from
	 * DataUtils.getDateTime for hours 0 and 23 of that date, and a null result leaves appEvents
	 * empty.
	 */
	private void getEventList(String date)
	{				
		if (date == "")
		{
			date = DataUtils.getStringDateShort();
		}
		List<EventInfo> listE = CalendarEventQuery.query(getContext(),
				 DataUtils.getDateTime(date,0,false), 
				 DataUtils.getDateTime(date,23,true));
		
		SimpleDateFormat formattertime = new SimpleDateFormat("MM/dd");
		
		if (listE == null)
			return;
		
		for (EventInfo e : listE)
        {
            CalendarEventInfo ce = new CalendarEventInfo();
            // isEnd 3 marks a timed instance spanning dates: each time is preceded by its date and
            // the two halves go on separate lines. Otherwise, including all-day instances whose
            // isEnd stays 0, the text is "time - time".
            String sbreak = e.isEnd == 3?"\n":" - ";
            
            String sBegin = e.isEnd == 3?
            		DataUtils.getDefaultFormatDate(getContext(), e.begin) + ", ":"";
            
            String sEnd = e.isEnd == 3?
            		DataUtils.getDefaultFormatDate(getContext(), e.end) + ", ":"";
            
            
            String cSpan = sBegin                
                    + DataUtils.getDefalutFormartTime(getContext(), e.begin) 
                    + sbreak 
                    + sEnd
                    + DataUtils.getDefalutFormartTime(getContext(), e.end);
                                                    
            
            ce.mTime = cSpan;
            ce.mContent = e.title;
            ce.mType = e.type;
            ce.mName = e.name;                    
            ce.mallDay = e.allDay;
                        
            appEvents.add(ce);
        } 	
	}

	@Override
	public void onClick(View v) {
		// The mediator is told of the touch before paging. The bounds keep the pager within 0 to
		// mSize-1, and the page listener then refreshes upView.
		int current = mEventViewPager.getCurrentItem();
		CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
	    if (mc != null) {

	        mc.setOnClickTouchHandledTime();
	    }

		if(v.getId()==R.id.pro){
			if(current>0)
				mEventViewPager.setCurrentItem(current - 1, true);
		}else if(v.getId()==R.id.next){
			if(current<mSize - 1)
				mEventViewPager.setCurrentItem(current + 1, true);
		}
	}

	/**
	 * On screen-on, the date card and events are rebuilt for the current moment.
	 */
	private final MonitorCallback mCall = new MonitorCallback() {

		@Override
		public void onScreenTurnedOn() 
		{
			InitDate();
		}
	};

    /**
     * Reloads only the events, for the current date as formatted by DataUtils.dateToStr; the date
     * card itself is not rebuilt.
     */
    public TextClock.onDayChangedListener DayChangedListener = new TextClock.onDayChangedListener() {
		
		@Override
		public void onDayChanged() {
			Date date = new Date();
			eventDateChange(DataUtils.dateToStr(date));
		}
	};

}
