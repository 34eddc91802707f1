// Stand-in for the ThreatMetrix TrustDefender SDK (closed, not served): the handle of one profile
// and its result.
package com.threatmetrix.TrustDefender;

public class TMXProfilingHandle {

    public enum Status {
        TMX_OK("Okay"),
        TMX_NotYet("Not yet initialised"),
        TMX_InvalidOrgID("Invalid org id");

        private final String desc;

        Status(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static class Result {
        private final Status status;

        Result(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    private final String sessionId;

    TMXProfilingHandle(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionID() {
        return sessionId;
    }
}
