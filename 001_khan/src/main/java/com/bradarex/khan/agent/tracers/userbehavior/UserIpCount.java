/*
 * Pairs a client address with the request count captured when an alert entry is built; the count
 * does not follow later changes.
 */
package com.bradarex.khan.agent.tracers.userbehavior;

import java.io.Serializable;

public class UserIpCount implements Serializable {

    private String userIp;
    private int count;

    public UserIpCount(String userIp, int count) {
        this.userIp = userIp;
        this.count = count;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Prints a quoted form such as {'userIp':'ipA','count':12}.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer("{");
        sb.append("'userIp':'").append(userIp).append('\'');
        sb.append(",'count':").append(count);
        sb.append('}');
        return sb.toString();
    }
}
