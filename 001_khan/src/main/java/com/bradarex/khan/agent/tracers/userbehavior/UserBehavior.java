/*
 * Counts the requests seen for one user key, together with the client address recorded for it; the
 * count is an AtomicInteger so that concurrent increments are not lost.
 */
package com.bradarex.khan.agent.tracers.userbehavior;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class UserBehavior implements Serializable {

    private String userKey;
    private String ipAddress;

    private AtomicInteger count;

    /**
     * Starts with empty strings rather than nulls, and with a zero count.
     */
    public UserBehavior() {
        userKey = "";
        ipAddress = "";

        count = new AtomicInteger(0);
    }

    public UserBehavior(String userKey, String ipAddress) {
        this.userKey = userKey;
        this.ipAddress = ipAddress;

        count = new AtomicInteger(0);
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int get() {
        return count.get();
    }

    public int incrementAndGet() {
        return count.incrementAndGet();
    }

    /**
     * Same as incrementAndGet, but discards the new value.
     */
    public void increment() {
        count.incrementAndGet();
    }



    public String toString() {
        final StringBuffer sb = new StringBuffer("UserBehavior{");
        sb.append("userKey='").append(userKey).append('\'');
        sb.append(", ipAddress='").append(ipAddress).append('\'');
        // AtomicInteger prints its current value, for example count=3.
        sb.append(", count=").append(count);
        sb.append('}');
        return sb.toString();
    }
}
