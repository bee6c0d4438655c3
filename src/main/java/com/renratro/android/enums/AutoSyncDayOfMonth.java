/*
 * Lists the days of the month from 1 to 28 that an automatic sync can be set to, plus NONE. Each
 * constant carries a zero-based spinner index and the day number, which is always one more than
 * the index. The first static method turns a constant into a day string. The other two look a
 * constant up by name or by day number, and both fall back to NONE when nothing matches.
 */
package com.renratro.android.enums;

public enum AutoSyncDayOfMonth {
    /**
     * Uses -1 for both values so NONE never collides with a real index or day.
     */
    NONE(-1,-1),
    FIRST(0,1),
    SECOND(1,2),
    THIRD(2,3),
    FOURTH(3,4),
    FIFTH(4,5),
    SIXTH(5,6),
    SEVENTH(6,7),
    EIGHT(7,8),
    NINTH(8,9),
    TENTH(9,10),
    ELEVENTH(10,11),
    TWELTH(11,12),
    THRITEENTH(12,13),
    FOURTEENTH(13,14),
    FIFTEENTH(14,15),
    SIXTEENTH(15,16),
    SEVENTEENTH(16,17),
    EIGTHEENTH(17,18),
    NINETEENTH(18,19),
    TWENTIETH(19,20),
    TWENTYFIRST(20,21),
    TWENTYSECOND(21,22),
    TWENTYTHIRD(22,23),
    TWENTYFOURTH(23,24),
    TWENTYFIFTH(24,25),
    TWENTYSIXTH(25,26),
    TWENTYSEVENTH(26,27),
    TWENTYEIGTH(27,28);
    
    /**
     * Runs from 0 (FIRST) to 27 (TWENTYEIGTH), and is -1 for NONE.
     */
    public final int spinnerIndex;
    /**
     * The calendar day from 1 to 28; months never get days 29 to 31 here.
     */
    public final int numericalDayOfMonth;
    AutoSyncDayOfMonth(int spinnerIndex, int numericalDayOfMonth){
    	this.spinnerIndex = spinnerIndex;
    	this.numericalDayOfMonth = numericalDayOfMonth;
    }

    /**
     * Returns the day as digits, for example FIFTH gives "5". NONE has no case and keeps the
     * initial "none". A null argument makes the switch throw a NullPointerException.
     */
    public static String getAutoSyncDayOfMonth(AutoSyncDayOfMonth autoSyncDayOfMonth){
        String ret = "none";
        switch(autoSyncDayOfMonth){
            case FIRST:
                ret = "1";
                break;
            case SECOND:
                ret = "2";
                break;
            case THIRD:
                ret = "3";
                break;
            case FOURTH:
                ret = "4";
                break;
            case FIFTH:
                ret = "5";
                break;
            case SIXTH:
                ret = "6";
                break;
            case SEVENTH:
                ret = "7";
                break;
            case EIGHT:
                ret = "8";
                break;
            case NINTH:
                ret = "9";
                break;
            case TENTH:
                ret = "10";
                break;
            case ELEVENTH:
                ret = "11";
                break;
            case TWELTH:
                ret = "12";
                break;
            case THRITEENTH:
                ret = "13";
                break;
            case FOURTEENTH:
                ret = "14";
                break;
            case FIFTEENTH:
                ret = "15";
                break;
            case SIXTEENTH:
                ret = "16";
                break;
            case SEVENTEENTH:
                ret = "17";
                break;
            case EIGTHEENTH:
                ret = "18";
                break;
            case NINETEENTH:
                ret = "19";
                break;
            case TWENTIETH:
                ret = "20";
                break;
            case TWENTYFIRST:
                ret = "21";
                break;
            case TWENTYSECOND:
                ret = "22";
                break;
            case TWENTYTHIRD:
                ret = "23";
                break;
            case TWENTYFOURTH:
                ret = "24";
                break;
            case TWENTYFIFTH:
                ret = "25";
                break;
            case TWENTYSIXTH:
                ret = "26";
                break;
            case TWENTYSEVENTH:
                ret = "27";
                break;
            case TWENTYEIGTH:
                ret = "28";
                break;
        }

        return ret;
    }
    
	/**
	 * Matches constant names without regard to case, so "fifth" or "Fifth" returns FIFTH. Digit
	 * strings such as "5", as made by the other overload, match no name and return NONE. A null
	 * argument also returns NONE, because equalsIgnoreCase(null) is false.
	 */
	public static AutoSyncDayOfMonth getAutoSyncDayOfMonth(String autoSyncDayOfMonthString){
        for(AutoSyncDayOfMonth enumValue: AutoSyncDayOfMonth.values()){
            if(enumValue.name().equalsIgnoreCase(autoSyncDayOfMonthString)) {
            	return enumValue;
            }
        }
		return NONE; //default to none
	}
        
    /**
     * Compares against the day numbers, so 15 returns FIFTEENTH, while 0, 29 or 31 return NONE.
     * Passing -1 returns NONE because NONE is checked first and holds -1.
     */
    public static AutoSyncDayOfMonth getByNumericalDayOfMonth(int numericalDayOfMonth){
        for(AutoSyncDayOfMonth enumValue: AutoSyncDayOfMonth.values()){
            if(enumValue.numericalDayOfMonth == numericalDayOfMonth) {
            	return enumValue;
            }
        }
		return NONE; //default to none
	}
}
