package com.elrador.droid.utils;

import android.content.Context;
import android.content.res.Resources;

import com.elrador.api.R;
import com.elrador.utils.FormatHelper;

import java.util.Calendar;

public class LocalizedFormatHelper extends FormatHelper {
	
	/**
	 * Provide an elapsed time, convert it into a displayable relative time.
	 * Uses the default resolution of 12 (minutes)
	 * 
	 * @param c				Current activity context to get string resources
	 * @param timeInSeconds	Elapsed time in seconds
	 * @return				String with the relative time.
	 */
	public static String timeStringSeconds(Context c, final long timeInSeconds) {
		// 12 is Calendar.MINUTE. Granularity 0 means no limit on the number of parts.
		return timeStringSeconds(c, timeInSeconds, 12, 0);
	}
	
	/**
	 * Provide an elapsed time and a level of granularity, convert it into a displayable 
	 * relative time.
	 * 
	 * @param c						Current activity context to get string resources
	 * @param timeInSeconds			Elapsed time in seconds
	 * @param precision				The level of precision to return starting as far back as Years, 
	 * 								down to seconds. Specified as a Calendar Field (e.g. Calendar.YEAR)
	 * @param stopAtGranularity		The number of levels of precision to return. 0 means no limit 
	 * 								(e.g. 2 days, 4 hours)
	 * @return				String with the relative time.
	 */
	public static String timeStringSeconds(Context c, final long timeInSeconds, final int precision, final int stopAtGranularity) {
		return timeStringMillis(c, timeInSeconds * 1000, precision, stopAtGranularity);
	}
	
	/**
	 * Provide an elapsed time in milliseconds, convert it into a displayable 
	 * relative time.
	 * 
	 * @param c						Current activity context to get string resources
	 * @param timeInMilliseconds	Elapsed time in milliseconds
	 * @return				String with the relative time.
	 */
	public static String timeStringMillis(Context c, final long timeInMilliseconds) {
		return timeStringMillis(c, timeInMilliseconds, 12, 0);
	}
	
	/**
	 * Provide an elapsed time in milliseconds and a level of granularity, convert it into a displayable 
	 * relative time.
	 * 
	 * @param c						Current activity context to get string resources
	 * @param timeInMilliseconds	Elapsed time in milliseconds
	 * @param precision				The level of precision to return starting as far back as Years, 
	 * 								down to seconds. Specified as a Calendar Field (e.g. Calendar.YEAR).
	 * @param stopAtGranularity		The number of levels of precision to return. 0 means no limit 
	 * 								(e.g. 2 days, 4 hours)
	 * @return				String with the relative time.
	 */
	public static String timeStringMillis(Context c, final long timeInMilliseconds, final int precision, final int stopAtGranularity) {
		Calendar now = Calendar.getInstance();
		// The start time lies the given span before now. For example, 90000 ms gives a moment 90
		// seconds ago.
		long then = now.getTimeInMillis() - timeInMilliseconds;
		
		return timeStringAgoMillis(c, then, precision, stopAtGranularity);
	}
	
	
	/**
	 * Builds comma-separated parts, widest unit first, such as "2 days, 4 hours", from then up to
	 * now, stopping at the precision field. A then that is not before now gives the "less than 1
	 * minute" text.
	 */
	public static String timeStringAgoMillis(Context c, final long then, final int precision, final int stopAtGranularity) {
		// Supported precisions, widest first
		final int[] precisions = {
				Calendar.YEAR,
				Calendar.MONTH,
				Calendar.DAY_OF_YEAR,
				Calendar.HOUR_OF_DAY,
				Calendar.MINUTE,
				Calendar.SECOND,
				Calendar.MILLISECOND
		};
		
		// Validate the precision
		boolean match = false;
		for (int i : precisions) {
			if (precision == i) {
				match = true;
				break;
			}
		}
		// Any field outside the supported list falls back to minutes.
		final int savePrecision = (match) ? precision : Calendar.MINUTE;
		
		Resources r = c.getResources();
		int granularity = stopAtGranularity;
		// Without a limit, granularity turns negative and never stops the loop.
		boolean countDown = (granularity != 0);
	    Calendar now = Calendar.getInstance();
		Calendar savedThen = Calendar.getInstance();;
		savedThen.setTimeInMillis(then);
		// diff is the same object as savedThen. It is moved forward toward now one field at a
		// time.
		Calendar diff = savedThen;
		String timeStr = "";
	
		if(savedThen.before(now)) {
	
			for (int period: precisions) {
				// Stop once the requested number of levels has been reached
				if (countDown && granularity == 0) {
					break;
				}
	
				// A negative field difference wraps by the number of values the field has for
				// diff's current date.
				int diffamount = now.get(period) - diff.get(period);
				if (diffamount < 0) {
					diffamount += diff.getActualMaximum(period) - diff.getActualMinimum(period) + 1;
				}
				
				/*
				 * Calendar add(...) can't handle differences in amounts, e.g.
				 * too much positive/negative days unless the months are considered.
				 * If there's any chance of going over the boundary, subtract one unit.
				 */
				Calendar dateTest =  (Calendar) diff.clone();
				// If adding the amount would pass now, one unit less is taken, so diff never goes
				// beyond now.
				dateTest.add(period, diffamount);
				if (dateTest.after(now)) {
					diffamount--;
				}
				
				diff.add(period, diffamount);
	
				// Units with a zero amount are left out and do not use up the granularity.
				if (diffamount > 0) {
					granularity--; // Decrement the granularity
					
					
					timeStr = timeStr.equals("") ? timeStr : timeStr + ", ";
					timeStr += diffamount + " ";
					
					switch (period) {
					case Calendar.YEAR:
						timeStr += diffamount > 1 ? r.getString(R.string.years) : r.getString(R.string.year);
						break;
					case Calendar.MONTH:
						timeStr += diffamount > 1 ? r.getString(R.string.months) : r.getString(R.string.month);
						break;
					case Calendar.DAY_OF_YEAR:
						timeStr += diffamount > 1 ? r.getString(R.string.days) : r.getString(R.string.day);
						break;
					case Calendar.HOUR_OF_DAY:
						timeStr += diffamount > 1 ? r.getString(R.string.hours) : r.getString(R.string.hour);
						break;
					case Calendar.MINUTE:
						timeStr += diffamount > 1 ? r.getString(R.string.minutes) : r.getString(R.string.minute);
						break;
					case Calendar.SECOND:
						timeStr += diffamount > 1 ? r.getString(R.string.seconds) : r.getString(R.string.second);
						break;
					case Calendar.MILLISECOND:
						// OK Not implemented, do nothing.
						break;
					}
				}
				
	
				// Stops after the precision field even when its amount was zero.
				if (period == savePrecision) {
					break; // Drop out of the loop if at desired precision
				}
			}
		}
	
		// Also covers spans that are smaller than the chosen precision.
		if (timeStr.equals("")) {
			timeStr = r.getString(R.string.less_than_1_minute);
		}
		
		return timeStr;
	}
}
