/*
 * Bundles the options for an authentication call: whether to create an account and extra headers
 * to send. The header map is kept by reference, not copied.
 */
package com.renratro.android.ama.service.authentication;

import java.util.HashMap;

public class AuthenticationOptions {
    private final boolean   createAccount;
    private final HashMap<String, String> additionalHeaders;
    
    public AuthenticationOptions(boolean createAccount, HashMap<String, String> additionalHeaders) {
        this.createAccount = createAccount;
        // The caller's map is stored as given, so later changes to it show through
        // getAdditionalHeaders, and a null map is returned as null.
        this.additionalHeaders = additionalHeaders;
    }
    
    public boolean shouldCreateAccount() {
        return createAccount;
    }
    public HashMap<String, String> getAdditionalHeaders() {
        return additionalHeaders;
    }
}
