package com.renratro.android.common.activity;

import java.util.HashMap;

/**
 * Holds the optional login headers (e-mail address, security question and answer) that the
 * client flow screens collect, for BaseClientFlowActivity to send with the provision request.
 */
public class MyApplicationFlowActivity {
    private static final HashMap<String, String> s_optionalParameters = new HashMap<String, String>();

    /**
     * Sets a header; a later value for the same name replaces the earlier one.
     */
    public static void addOptionalParameter(String name, String value) {
        s_optionalParameters.put(name, value);
    }

    public static HashMap<String, String> getAllOptionalParameters() {
        return s_optionalParameters;
    }
}
