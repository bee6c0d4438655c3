package com.renratro.android.ama.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Application Screen: one application-screen element with its form and transitions.
 */
public class ApplicationScreen {

    private final List<ApplicationTransition> f_transitions = new ArrayList<ApplicationTransition>();
    private String f_body;
    private int f_id;
    private String f_title;
    private ApplicationForm f_form;

    /**
     * Constructor
     */
    public ApplicationScreen() {
        // Starts with no form and no transitions.
    }

    /**
     * @return the body text as set (may hold HTML), null if never set
     */
    public String getBody() {
        return this.f_body;
    }

    /**
     * @param body
     */
    public void setBody(final String body) {
        this.f_body = body;
    }

    /**
     * @param id
     */
    public void setId(final int id) {
        this.f_id = id;
    }

    /**
     * @param title
     */
    public void setTitle(final String title) {
        this.f_title = title;
    }

    /**
     * Replaces any form set earlier.
     * @param form
     */
    public void setForm(final ApplicationForm form) {
        this.f_form = form;
    }

    /**
     * Appends a transition; the order of addition is the order of the buttons.
     * @param transition
     */
    public void addTransition(final ApplicationTransition transition) {
        this.f_transitions.add(transition);
    }

    /**
     * @return the live transition list, in the order added
     */
    public List<ApplicationTransition> getTransitions() {
        return this.f_transitions;
    }
}
