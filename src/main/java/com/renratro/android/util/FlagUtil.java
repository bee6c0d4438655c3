package com.renratro.android.util;

/**
 * Generic bitwise flags utility.
 */
public class FlagUtil {
    
    /**
     * Utility to determine if a flag is set in a bitwise setting/value.
     * @param flags Bitwise integer of flags set/unset.
     * @param flag The flag to be tested against.
     * @return True if the flag is set, False otherwise.
     */
    public static final boolean isFlagSet(int flags, int flag) {
        // Every bit of flag must be set. Flags 6 with flag 2 gives true, and with flag 3 gives
        // false.
        return ((flags & flag) == flag);
    }
}
