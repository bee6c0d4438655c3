package com.renratro.android.ama.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Application Input: one application-input element and its valid responses.
 */
public class ApplicationInput {

    private final List<String> f_validResponses = new ArrayList<String>();
    private final String f_prompt;
    private final int f_id;
    private boolean f_allowLetters;
    private boolean f_allowWhitespace;

    /**
     * Constructor
     * @param prompt
     * @param id
     */
    public ApplicationInput(final String prompt, final int id) {
        // Letters and whitespace are not allowed until set.
        this.f_prompt = prompt;
        this.f_id = id;
    }

    /**
     * @param allowLetters
     */
    public void setAllowLetters(final boolean allowLetters) {
        this.f_allowLetters = allowLetters;
    }

    /**
     * @param allowWhitespace
     */
    public void setAllowWhitespace(final boolean allowWhitespace) {
        this.f_allowWhitespace = allowWhitespace;
    }

    /**
     * Appends a valid response, keeping document order.
     * @param validResponse
     */
    public void addValidResponse(final String validResponse) {
        this.f_validResponses.add(validResponse);
    }
}
