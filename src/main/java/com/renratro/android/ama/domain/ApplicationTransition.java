package com.renratro.android.ama.domain;

/**
 * Application Transition: the button text and the "_"-separated chain of transition tokens of
 * one application-transition element.
 */
public class ApplicationTransition {

    private final String f_description;
    private final boolean f_isForward;
    private final String f_transition;

    /**
     * Constructor
     * @param description
     * @param isForward
     * @param transition
     */
    public ApplicationTransition(final String description, final boolean isForward,
            final String transition) {
        this.f_description = description;
        this.f_isForward = isForward;
        this.f_transition = transition;
    }

    /**
     * @return the button text as set
     */
    public String getDescription() {
        return this.f_description;
    }

    /**
     * @return the transition string as set, e.g. "LOGIN_PASSWORD_SECURITY_-4"
     */
    public String getTransition() {
        return this.f_transition;
    }
}
