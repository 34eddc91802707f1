// Stand-in for the ThreatMetrix TrustDefender SDK (closed, not served): told when a profile ends.
package com.threatmetrix.TrustDefender;

public interface TMXEndNotifier {

    void complete(TMXProfilingHandle.Result result);
}
