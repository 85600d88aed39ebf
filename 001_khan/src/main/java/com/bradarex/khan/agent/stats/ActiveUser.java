/*
 * Writes the active-user snapshot as a JSON array with three slots: the live user count from
 * UserCounter, then the user card and the login card. Each card is fetched only when its tracking
 * flag in the agent configuration is on. The object keeps no state of its own, so every count and
 * card is read from UserCounter at the moment it is used.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.tracers.user.UserCounter;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActiveUser implements Serializable, JSONStreamAware {

    public static final List EMPTY_LIST = new ArrayList(0);

    public int getActiveUserCount() {
        return UserCounter.getUsers();
    }

    public static ActiveUser create() {
        return new ActiveUser();
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {

        // fixed three slots; disabled cards stay null
        Object[] values = new Object[3];

        // Slot 0 is always filled, and the count is widened to long.
        values[0] = (long) getActiveUserCount();
        if(KhanAgent.agentConfig.isUserTrackingV2Enabled())
            values[1] = UserCounter.drainUserCard();
        if(KhanAgent.agentConfig.isUserTrackingV2LoginEnabled())
            values[2] = UserCounter.drainLoginCard();

        // Arrays.asList keeps the null entries, so a disabled card is written as null and the
        // array length stays three.
        JSONArray.writeJSONString(Arrays.asList(values), writer);
    }

    @Override
    public String toString() {
        // The doubled plus is a unary plus on the int, so a count of 5 prints as ActiveUser{5}.
        return "ActiveUser{" +
                + getActiveUserCount() +
                '}';
    }
}
