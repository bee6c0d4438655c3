package com.renratro.android.enums;

/**
 * Lists how often an automatic sync can run. Two static methods convert between a constant and its
 * lowercase name, and NEVER is the fallback both ways.
 */
public enum AutoSyncFrequency {
    NEVER,
    DAILY,
    WEEKLY,
    MONTHLY,
    CONTINUOUS,
    FORTNIGHTLY;

    /**
     * NEVER has no case and keeps the initial "never". Every label is the lowercase constant name,
     * so the string overload returns the same constant.
     */
    public static String getAutoSyncFrequency(AutoSyncFrequency autoSyncFrequency){
        String ret = "never";
        switch(autoSyncFrequency){
            case DAILY:
                ret = "daily";
                break;
            case WEEKLY:
                ret ="weekly";
                break;
            case MONTHLY:
                ret ="monthly";
                break;
            case CONTINUOUS:
                ret ="continuous";
                break;
            case FORTNIGHTLY:
                ret ="fortnightly";
                break;
        }

        return ret;
    }
    
	/**
	 * Unknown or null text, for example "hourly", returns NEVER.
	 */
	public static AutoSyncFrequency getAutoSyncFrequency(String autoSyncFrequency){
        for(AutoSyncFrequency enumValue: AutoSyncFrequency.values()){
            if(enumValue.name().equalsIgnoreCase(autoSyncFrequency)) {
            	return enumValue;
            }
        }
		return NEVER; //default to never
	}
}
