package com.renratro.android.ama.domain;

/**
 * Results of a login or provision request, taken from the response headers.
 */
public class LoginResults {

    /**
     * All fields are public. The booleans default to false; subscriptionLevel and
     * securitySessionId stay null when the server sent no such header.
     */
    public boolean accountAlreadyExists;
    public boolean endpointAlreadyExists;
    public boolean authenticated;
    public Long    subscriptionLevel;
    public String  securitySessionId;

    /**
     * Constructor
     */
    public LoginResults() {
        // Every field keeps its default until the response headers are read.
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder bldr = new StringBuilder();
        bldr.append("{");
        bldr.append("[AccountAlreadyExists: ").append(accountAlreadyExists).append("]");
        bldr.append("[EndpointAlreadyExists: ").append(endpointAlreadyExists).append("]");
        bldr.append("[Authenticated: ").append(authenticated).append("]");
        bldr.append("[SubscriptionLevel: ").append(subscriptionLevel).append("]");
        // Logged at info level by the login task, so the session id itself is left out.
        bldr.append("[SecuritySessionId: ").append(securitySessionId != null ? "set" : "null")
                .append("]");
        bldr.append("}");
        return bldr.toString();
    }
}
