// Stand-in for the ThreatMetrix TrustDefender SDK (closed, not served): the options of one profile.
package com.threatmetrix.TrustDefender;

import java.util.ArrayList;
import java.util.List;

public class TMXProfilingOptions {

    String sessionId;
    List<String> customAttributes = new ArrayList<>();

    public TMXProfilingOptions setCustomAttributes(List<String> customAttributes) {
        this.customAttributes = customAttributes;
        return this;
    }

    public TMXProfilingOptions setSessionID(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }
}
