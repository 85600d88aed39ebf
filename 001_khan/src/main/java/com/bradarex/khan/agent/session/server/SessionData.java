/*
 * Holds one application's session count and writes it as a compact JSON array. Collectors fill it
 * through the setters, and writeJSONString emits [warName, name, activeSessions], or an empty
 * array when name is empty.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionData implements Serializable, JSONStreamAware {
    /**
     * Shared, empty list written in place of the three fields when there is no name.
     */
    public static final List EMPTY_LIST = new ArrayList(0);

    // warName 일수도 있고 contextRoot (/contextPath) 일수도 있다.
    private String warName; // EAR,WAR <- EAR있는 앱서버라면 EAR 정보가 포함될수 있다.
    private String name;
    /**
     * Stored as a long, although the collectors set it from int values.
     */
    private long activeSessions = 0;

    public String getWarName() {
        return warName;
    }

    public void setWarName(String warName) {
        this.warName = warName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        List list;
        // When StringUtils.isEmptyString reports the name as empty, [] is written, even if warName
        // is set. Example: warName "/shop", name "/shop" and 3 sessions give ["/shop","/shop",3].
        if (StringUtils.isEmptyString(this.name)) {
            list = EMPTY_LIST;
        } else {
            list = Arrays.asList(new Object[] { this.warName, this.name,
                    this.activeSessions });
        }
        JSONArray.writeJSONString(list, out);
    }

    @Override
    public String toString() {
        // Used for log output, for example the debug line in the JEUS collector.
        final StringBuffer sb = new StringBuffer("SessionData{");
        sb.append("warName='").append(warName).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", activeSessions=").append(activeSessions);
        sb.append('}');
        return sb.toString();
    }
}
