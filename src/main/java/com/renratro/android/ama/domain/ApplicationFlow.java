package com.renratro.android.ama.domain;

import com.renratro.android.ama.exception.AppFlowDownloadException;

import java.util.ArrayList;
import java.util.List;

/**
 * Application Flow: the screens of an application-flow element, in document order.
 */
public class ApplicationFlow {

    /**
     * Set instead of the other fields when the server answered with an error element; null after
     * a successful download.
     */
    public AppFlowDownloadException f_exception;

    private final List<ApplicationScreen> f_screens = new ArrayList<ApplicationScreen>();
    private String f_appFlowDescription;
    private String f_appFlowName;
    private int f_startScreenId;

    /**
     * Constructor
     */
    public ApplicationFlow() {
        // Starts with no screens, no names and no exception.
    }

    /**
     * @return the live screen list; screens are added to it directly and read by position
     */
    public List<ApplicationScreen> getScreens() {
        return this.f_screens;
    }

    /**
     * @param appFlowDescription
     */
    public void setAppFlowDescription(final String appFlowDescription) {
        this.f_appFlowDescription = appFlowDescription;
    }

    /**
     * @return the name as set, null if never set
     */
    public String getAppFlowName() {
        return this.f_appFlowName;
    }

    /**
     * @param appFlowName
     */
    public void setAppFlowName(final String appFlowName) {
        this.f_appFlowName = appFlowName;
    }

    /**
     * @param startScreenId
     */
    public void setStartScreenId(final int startScreenId) {
        this.f_startScreenId = startScreenId;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder bldr = new StringBuilder();
        bldr.append("{");
        bldr.append("[Name: ").append(this.f_appFlowName).append("]");
        bldr.append("[Description: ").append(this.f_appFlowDescription).append("]");
        bldr.append("[StartScreenId: ").append(this.f_startScreenId).append("]");
        bldr.append("[Screens: ").append(this.f_screens.size()).append("]");
        if (this.f_exception != null) {
            bldr.append("[Exception: ").append(this.f_exception.getMessage()).append("]");
        }
        bldr.append("}");
        return bldr.toString();
    }
}
