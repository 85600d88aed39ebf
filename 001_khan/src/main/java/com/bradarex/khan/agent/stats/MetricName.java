/*
 * Holds an immutable namespace and name pair used to identify metrics. It defines value equality
 * and hashing over both parts, and writes itself as a JSON object with keys name and ns.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class MetricName implements JSONStreamAware {
    private String nameSpace;
    private String name;

    /**
     * Null parts are rejected here, so the other methods can dereference both fields freely.
     */
    public MetricName(String nameSpace, String name) {
        if ((nameSpace == null) || (name == null)) {
            throw new IllegalArgumentException("The name or namespace cannot be null");
        }
        this.name = name;
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // XOR makes the hash symmetric, so swapping namespace and name gives the same hash. equals
        // still tells the two apart because it compares field by field.
        return nameSpace.hashCode() ^ name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetricName)) {
            return false;
        }
        MetricName other = (MetricName) o;
        return (name.equals(other.name))
                && (nameSpace.equals(other.nameSpace));
    }

    @Override
    public void writeJSONString(Writer writer) {
        // Key order in the output follows HashMap iteration, not insertion.
        Map map = new HashMap();
        map.put("name", getName());
        map.put("ns", getNameSpace());
        try {
            JSONObject.writeJSONString(map, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces namespace:name; for example, web and /login give web:/login.
        sb.append(this.nameSpace == null ? "" : this.nameSpace).append(":").append(this.name);
        return sb.toString();

    }
}
