/*
 * Alternates recording between the two singleton stores. Request tracing records into whichever
 * store is active, and switchStore flips the active store and returns the previous one for
 * checking. The field is volatile so that recording threads see the switch.
 */
package com.bradarex.khan.agent.tracers.userbehavior;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.tracers.RootTracer;

public class UserBehaviorStoreController {

    private static Logger2 LOG = LoggerFactory2.getLogger();

    private static volatile UserBehaviorStore activeStore;

    static {
        activeStore = UserBehaviorStoreOne.getInstance();
    }

    /**
     * Chooses by name: "ONE" switches to TWO, and any other name switches to ONE.
     */
    public static UserBehaviorStore switchStore() {
        UserBehaviorStore oldStore = activeStore;

        if ("ONE".equals(activeStore.getName())) {
            activeStore = UserBehaviorStoreTwo.getInstance();
        } else {
            activeStore = UserBehaviorStoreOne.getInstance();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[UserBehaviorStoreController] Active UserBehaviorStore changed : "
                    + oldStore.getName() + " ==> " + activeStore.getName());
        }

        return oldStore;
    }

    public static UserBehaviorStore getActiveStore() {

        return activeStore;
    }

    /**
     * RootTracer 호출바가 UBT 정보 기록
     * @param rootTracer
     */
    public static void recordRequest(RootTracer rootTracer) {
        try {
            // Other check types record nothing. Any exception, such as one from a null check type,
            // is caught and only its message is logged.
            if (KhanAgent.agentConfig.isUbtCheckEnabled()) {
                String checkType = KhanAgent.agentConfig.getUbtCheckType();

                if (checkType.equals("cookie")) {
                    // In cookie mode the key is the end time field as text, which holds the user id
                    // hash ServletWraper.counter stores there, so a hash of 12345 gives "12345".
                    getActiveStore().recordBehavior(Long.toString(rootTracer.getEndTime()), rootTracer.getClientIp());
                } else if (checkType.equals("ip")) {
                    // In ip mode the client address is both the key and the address, which gives
                    // one counter per address.
                    getActiveStore().recordBehavior(rootTracer.getClientIp(), rootTracer.getClientIp());
                }
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage());
        }
    }
}
