package com.renratro.android.ama.service.authentication;

import com.renratro.android.ama.domain.LoginResults;

/**
 * Houses comprehensive information about the results of an attempted user login. 
 */
public class LoginResultsWrapper {
    
    /**
     * Both fields are public and stay null until the caller assigns them.
     */
    public String        errorMessage;
    public LoginResults  loginResults;

}
