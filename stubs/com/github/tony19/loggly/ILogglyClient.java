// Stand-in for the loggly client library (com.github.tony19:loggly-client), which no registry serves.
// Only the type and the two calls that com.jalretia.Log makes; Log never creates a client.
package com.github.tony19.loggly;

public interface ILogglyClient {

    void setTags(String... tags);

    boolean log(String message);
}
