// Stand-in for the ThreatMetrix TrustDefender SDK (closed, not served): the profiler. No fraud
// server is reached; a profile completes for the given session once the profiler is configured.
package com.threatmetrix.TrustDefender;

import java.util.UUID;

public class TMXProfiling {

    private static final TMXProfiling INSTANCE = new TMXProfiling();

    private TMXConfig config;

    public static TMXProfiling getInstance() {
        return INSTANCE;
    }

    public synchronized void init(TMXConfig config) {
        if (config.context == null) {
            throw new IllegalArgumentException("TMXConfig needs a context");
        }
        this.config = config;
    }

    public TMXProfilingHandle profile(TMXProfilingOptions options, TMXEndNotifier notifier) {
        TMXConfig config;
        synchronized (this) {
            config = this.config;
        }
        String sessionId = options.sessionId != null ? options.sessionId : UUID.randomUUID().toString();
        TMXProfilingHandle.Status status;
        if (config == null) {
            status = TMXProfilingHandle.Status.TMX_NotYet;
        } else if (config.orgId == null || config.orgId.isEmpty()) {
            status = TMXProfilingHandle.Status.TMX_InvalidOrgID;
        } else {
            status = TMXProfilingHandle.Status.TMX_OK;
        }
        // The notifier runs on the caller's thread before profile returns, while the real SDK
        // calls it later from its own thread.
        notifier.complete(new TMXProfilingHandle.Result(status));
        return new TMXProfilingHandle(sessionId);
    }
}
