package com.renratro.android.enums;

/**
 * Lists the weekdays an automatic sync can run on, plus NONE. Each constant carries a zero-based
 * spinner index and a day number from 1 for Sunday to 7 for Saturday, which matches the
 * DAY_OF_WEEK numbering in java.util.Calendar. Static methods convert a constant to a display name
 * and look constants up by name or spinner index, with NONE as the fallback.
 */
public enum AutoSyncDayOfWeek {
    NONE(-1,-1),
    SUNDAY(0,1),
    MONDAY(1,2),
    TUESDAY(2,3),
    WEDNESDAY(3,4),
    THURSDAY(4,5),
    FRIDAY(5,6),
    SATURDAY(6,7);
    
    public final int spinnerIndex;
    public final int calendarDayOfWeek;
    AutoSyncDayOfWeek(int spinnerIndex, int calendarDayOfWeek){
    	this.spinnerIndex = spinnerIndex;
    	this.calendarDayOfWeek = calendarDayOfWeek;
    }

    /**
     * Returns a capitalized day name such as "Monday". NONE keeps "none", and the string overload
     * maps each of these results back to its constant.
     */
    public static String getAutoSyncDayOfWeek(AutoSyncDayOfWeek autoSyncDayOfWeek){
        String ret = "none";
        switch(autoSyncDayOfWeek){
            case SUNDAY:
                ret = "Sunday";
                break;
            case MONDAY:
                ret ="Monday";
                break;
            case TUESDAY:
                ret ="Tuesday";
                break;
            case WEDNESDAY:
                ret ="Wednesday";
                break;
            case THURSDAY:
                ret ="Thursday";
                break;
            case FRIDAY:
                ret ="Friday";
                break;
            case SATURDAY:
                ret ="Saturday";
                break;
        }

        return ret;
    }
    
	public static AutoSyncDayOfWeek getAutoSyncDayOfWeek(String autoSyncDayOfWeekString){
        for(AutoSyncDayOfWeek enumValue: AutoSyncDayOfWeek.values()){
            if(enumValue.name().equalsIgnoreCase(autoSyncDayOfWeekString)) {
            	return enumValue;
            }
        }
		return NONE; //default to none
	}
        
    /**
     * Maps 0 to SUNDAY and 6 to SATURDAY, and any index outside 0 to 6 to NONE.
     */
    public static AutoSyncDayOfWeek getBySpinnerIndex(int spinnerIndex){
        for(AutoSyncDayOfWeek enumValue: AutoSyncDayOfWeek.values()){
            if(enumValue.spinnerIndex == spinnerIndex) {
            	return enumValue;
            }
        }
		return NONE; //default to none
	}
}
