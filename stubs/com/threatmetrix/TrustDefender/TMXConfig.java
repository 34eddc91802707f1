// Stand-in for the ThreatMetrix TrustDefender SDK (a closed fraud-profiling service that no registry
// serves): the configuration that ThreatMetrixService builds.
package com.threatmetrix.TrustDefender;

import android.content.Context;

public class TMXConfig {

    String orgId;
    String fpServer;
    Context context;

    public TMXConfig setOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public TMXConfig setFPServer(String fpServer) {
        this.fpServer = fpServer;
        return this;
    }

    public TMXConfig setContext(Context context) {
        this.context = context;
        return this;
    }
}
