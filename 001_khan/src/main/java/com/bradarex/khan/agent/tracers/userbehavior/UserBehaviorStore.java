/*
 * Contract for a named store that counts requests per user key and can be listed and cleared.
 */
package com.bradarex.khan.agent.tracers.userbehavior;

import java.util.List;

public interface UserBehaviorStore {

    public String getName();

    public void recordBehavior(String userKey, String ipAddress);

    public List listBehaviors();

    public UserBehavior getBehavior(String userKey);

    public void clear();

}
