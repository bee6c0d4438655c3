package com.renratro.android.ama.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Application Form: one application-form element and its inputs.
 */
public class ApplicationForm {

    private final List<ApplicationInput> f_inputs = new ArrayList<ApplicationInput>();
    private int f_id;

    /**
     * Constructor
     */
    public ApplicationForm() {
        // Starts with no inputs.
    }

    /**
     * @param id
     */
    public void setId(final int id) {
        this.f_id = id;
    }

    /**
     * Appends an input, keeping document order.
     * @param input
     */
    public void addInput(final ApplicationInput input) {
        this.f_inputs.add(input);
    }
}
