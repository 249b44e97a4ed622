package com.garvatec.android.alarm;

import android.content.Context;

import com.garvatec.android.R;

import java.text.DateFormatSymbols;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTimeConstants;
import org.joda.time.base.BaseDateTime;

/**
 * Bit set of the weekdays on which an alarm repeats.
 */
public final class DaysOfWeek {

    // Bitmask of all repeating days
    private int daysMask;
    
    /**
     * Index i in this array is bit i of the mask: bit 0 is Monday and bit 6 is Sunday.
     */
    public static int[] DAY_IDS = { DateTimeConstants.MONDAY,
        							 DateTimeConstants.TUESDAY,
        							 DateTimeConstants.WEDNESDAY,
        							 DateTimeConstants.THURSDAY,
        							 DateTimeConstants.FRIDAY,
        							 DateTimeConstants.SATURDAY,
        							 DateTimeConstants.SUNDAY };
 
    public DaysOfWeek() {
    	this(0);
    }
    
    public String describe(Context context, boolean displayNever) {
    	if (daysMask==0)
    		return displayNever ? context.getText(R.string.never).toString() : "";
    	
    	// 0x7f has all seven day bits set.
    	if (daysMask == 0x7f)
    		 return context.getText(R.string.every_day).toString();

    	int dayCount = 0;
        int j = daysMask;
        while (j > 0) {
            if ((j & 1) == 1) dayCount++;
            j >>= 1;
        }

        // With more than one day, short names are used. Names come from the default locale.
        boolean localAbbrev = dayCount > 1;
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] daysShort = localAbbrev ?
        		symbols.getShortWeekdays() : symbols.getWeekdays();
        
        StringBuilder days = new StringBuilder();
        for (int i=0; i< 7; i++) {
        	// For Sunday, i=6 gives (6+1)%7+1 = 1. For Monday, i=0 gives 2.
        	if ( (daysMask & (1 << i)) == 0) continue;
        	// bit 0 is Monday; DateFormatSymbols indexes Sunday as 1
        	days.append(daysShort[(i+1)%7+1]);
        	// The separator goes between names only, never after the last one.
        	if (--dayCount>0)
        		days.append(context.getText(R.string.day_concat));        	
        }
        
        return days.toString();
    	
    }
    
    int getMask() {
    	return this.daysMask;
    }
    
    public boolean isEmpty() {
    	return daysMask==0;
    }
    
    public boolean hasDays() {
    	return daysMask!=0;
    }

    public DaysOfWeek(DaysOfWeek input) {
    	this(input.getMask());
    }
    
    DaysOfWeek(int days) {
        this.daysMask = days;
    }
    
    private boolean isDaySet(int day) {
        return ((1 << day) & daysMask) > 0;
    }
    
    /**
     * A day value that is not in DAY_IDS leaves the mask unchanged.
     */
    public void setDay(final int day, boolean toSet) {
    	for (int i=0; i<DAY_IDS.length; i++)
    		if (DAY_IDS[i]==day) {
    			if (toSet)
    				daysMask = daysMask | (1<<i);
    			else
    				daysMask = daysMask &(~(1<<i)); 
    			return;
    		}
    }
    
    public Set<Integer> getDays() {
    	Set<Integer> days = new HashSet<Integer>(DAY_IDS.length);
    	for (int i=0; i<DAY_IDS.length; i++) {
    		if (isDaySet(i))
    			days.add(DAY_IDS[i]);
        }
    	return days;
    }

    /**
     * Returns the number of days from the given date until the next set day.
     * 
     * @param dateTime the reference date
     * @return days until the next set day (0 if that day is set), or -1 if no days are set.
     */
    int daysUntilNext(final BaseDateTime dateTime) {
    	if (daysMask==0)
    		return -1;
        int recur = 7;
        // find the day this corresponds to in this instance
        int firstDay = 0;
        // If this value matches no entry in DAY_IDS, the search starts from Monday.
        int today = dateTime.getDayOfWeek();
        for (int j=0; j<DAY_IDS.length; j++) {
        	if (DAY_IDS[j]==today) {
        		firstDay = j;
        		break;
        	}
        }

        // For Monday and Thursday set, starting Friday (index 4), the first set bit is Monday at
        // j=3, so the result is 3.
        for (int j = 0; j < 7; j++) {
            if (isDaySet((firstDay + j) % 7)) {
                recur = j;
                break;
            }
        }    
        return recur; 
    }
    
}
