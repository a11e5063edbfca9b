/*
 * Counts uses per day in Prefs. While the stored date matches today, each call adds one to the
 * usage count. On the first call of a new day it sends action log 4, and its callback, accept,
 * stores today's date and resets the count to zero. Until that callback runs, calls send the log
 * again and are not counted.
 */
package com.torvaza;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DailyCounter implements StringCallback  {
	
	private Context context;
	
	public DailyCounter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void accept(String result) {
    	String today = todayDate();
    	Prefs.setDateSent(context, today);
    	Prefs.setUsages(context, 0);
	}

	public void incrementDailyCount(){
		if(!Prefs.getDateSent(context).equals(todayDate())){
			AdHelper.sendActionLog(context, 4, null, this);
		}else{
			int usages = Prefs.getUsages(context);
			usages = usages + 1;
			Prefs.setUsages(context, usages);
		}
	}
	
	private String todayDate(){
		Calendar cal = Calendar.getInstance();
		// Subtracting the zone and daylight offsets before local formatting yields the UTC date:
		// at 01:00 on the 5th in UTC+2 it returns the 4th.
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
		long utc = new Date().getTime();
		return DateFormat.format("yyyy-MM-dd", new Date(utc-zoneOffset)).toString();
	}
}
