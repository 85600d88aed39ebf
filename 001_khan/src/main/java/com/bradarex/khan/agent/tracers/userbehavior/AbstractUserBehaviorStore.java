/*
 * Keeps one UserBehavior counter per user key in a concurrent map and counts each recorded
 * request; subclasses only supply the store's name.
 */
package com.bradarex.khan.agent.tracers.userbehavior;

import com.bradarex.khan.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractUserBehaviorStore implements UserBehaviorStore {

    private Map behaviors = new ConcurrentHashMap();

    public abstract String getName();

    public void recordBehavior(String userKey, String ipAddress) {
        // A request missing either the key or the address is ignored and not counted.
        if (StringUtils.isEmptyString(ipAddress) || StringUtils.isEmptyString(userKey)) {
            return;
        }

        UserBehavior ubt = (UserBehavior) behaviors.get(userKey);
        if (ubt == null) {
            // The address is fixed when the key is first seen; later calls for that key with
            // another address only increase the count.
            ubt = new UserBehavior(userKey, ipAddress);
            // putIfAbsent keeps the counter another thread created first for the same key.
            UserBehavior first = (UserBehavior) behaviors.putIfAbsent(userKey, ubt);
            if (first != null) {
                ubt = first;
            }
        }

        ubt.increment();

        behaviors.put(userKey, ubt);
    }

    /**
     * Returns a new list holding the live counter objects, so counts read from it can still grow
     * while recording goes on.
     */
    public List listBehaviors() {
        List list = new ArrayList();

        Collection col = behaviors.values();
        for (Iterator iterator = col.iterator(); iterator.hasNext(); ) {
            UserBehavior ubt = (UserBehavior) iterator.next();
            list.add(ubt);
        }

        return list;
    }

    public UserBehavior getBehavior(String userKey) {
        return (UserBehavior) behaviors.get(userKey);
    }

    public void clear() {
        behaviors.clear();
    }
}
