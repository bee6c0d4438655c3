package com.renratro.android.enums;

/**
 * Lists the one-hour windows of a day that an automatic sync can run in, plus NONE. For every real
 * constant, the spinner index and the starting hour on a 24-hour clock are the same number. For
 * example, AM12to1 is 0 and PM1to2 is 13.
 */
public enum AutoSyncTimeOfDay {	
	NONE(-1,-1),
    AM12to1(0,0),
    AM1to2(1,1),
    AM2to3(2,2),
    AM3to4(3,3),
    AM4to5(4,4),
    AM5to6(5,5),
    AM6to7(6,6),
    AM7to8(7,7),
    AM8to9(8,8),
    AM9to10(9,9),
    AM10to11(10,10),
    AM11to12(11,11),
    PM12to1(12,12),
    PM1to2(13,13),
    PM2to3(14,14),
    PM3to4(15,15),
    PM4to5(16,16),
    PM5to6(17,17),
    PM6to7(18,18),
    PM7to8(19,19),
    PM8to9(20,20),
    PM9to10(21,21),
    PM10to11(22,22),
    PM11to12(23,23);
    
    public final int spinnerIndex;
    /**
     * The first hour of the window, from 0 to 23; PM11to12 starts at 23, and NONE holds -1.
     */
    public final int hourOfDayLowerBound;
    AutoSyncTimeOfDay(int spinnerIndex, int hourOfDayLowerBound){
    	this.spinnerIndex = spinnerIndex;
    	this.hourOfDayLowerBound = hourOfDayLowerBound;
    }

    public static String getAutoSyncTimeOfDay(AutoSyncTimeOfDay autoSyncTimeOfDay){
        // Returns the constant's own name, such as "PM3to4", so the string overload gives back the
        // same constant. NONE becomes "none", which matches NONE's name when converted back.
        return autoSyncTimeOfDay == NONE ? "none" : autoSyncTimeOfDay.name();
    }
    
	public static AutoSyncTimeOfDay getAutoSyncTimeOfDay(String autoSyncTimeOfDay){
        for(AutoSyncTimeOfDay enumValue: AutoSyncTimeOfDay.values()){
            if(enumValue.name().equalsIgnoreCase(autoSyncTimeOfDay)) {
            	return enumValue;
            }
        }
		return NONE; //default to none
	}
    
    /**
     * Indexes 0 to 23 map to the matching hour window, and anything else returns NONE.
     */
    public static AutoSyncTimeOfDay getBySpinnerIndex(int spinnerIndex){
        for(AutoSyncTimeOfDay enumValue: AutoSyncTimeOfDay.values()){
            if(enumValue.spinnerIndex == spinnerIndex) {
            	return enumValue;
            }
        }
		return NONE; //default to none
	}
}
