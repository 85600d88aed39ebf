/*
 * Runs as a periodic agent service that, on every interval-th execution, switches the active
 * user-behavior store and examines the store it has just retired. Users whose request count is
 * above the configured threshold are collected by address. One alert listing them is sent through
 * AlertSender, unless an alert went out within the configured suppression window. The examined
 * store is then cleared, so it is empty when it becomes active again.
 */
package com.bradarex.khan.agent.tracers.userbehavior;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.protocol.AlertSender;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.command.CommandType;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceLocator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UBT 점검 서비스 TimerTask
 * 1. UserBehaviorStore에 기록된 UBT 정보 확인
 * 2. Counting 설정 카운트 초과 시 알람 보냄
 */
public class UserBehaviorAlertTask extends AbstractService {

    public static boolean enabled = true;

    public static String serviceName = "UBTService";

    public static int initialDelay = 10000;

    public static int delay = 1000;

    private String logPrefix = "[UBTService]";

    private WebSocketService statsService;

    /**
     * Set at construction, so even the first alert waits a full suppression window after startup.
     */
    private long lastAlertTime = System.currentTimeMillis();

    /**
     * Replaced in init by the configured value; execute compares it with a call counter, so the
     * time between checks depends on how often execute runs.
     */
    private int interval = 5;   // sec

    private int checkCount = 1;

    public UserBehaviorAlertTask(AgentConfig agentConfig) {
        super(agentConfig);
    }

    public String getName() {
        return this.serviceName;
    }

    public void init() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** init");
        }

        interval = agentConfig.getUbtCheckTimeInterval();
        statsService = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
    }

    public void start() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** Start");
        }
    }

    public void stop() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** Stop");
        }
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public int getDelay() {
        return delay;
    }

    @Override
    public boolean shouldStart() {
        return enabled;
    }

    public void execute() {
        try {
            if (isStopping()) {
                return;
            }

            long s = System.currentTimeMillis();

            if (LOG.isDebugEnabled()) {
                LOG.debug(logPrefix + " started at " + s + " ms");
            }

            // With interval 5, checkCount goes 2, 3, 4, 5, 6 over five calls. The fifth call
            // exceeds 5 and triggers a check, then the counter resets to 1, so a check happens on
            // every fifth call.
            checkCount++;
            if (checkCount > interval) {
                // Switching first sends new requests to the other store while this one is
                // examined.
                UserBehaviorStore storage = UserBehaviorStoreController.switchStore();

                if (KhanAgent.agentConfig.isUbtCheckEnabled()) {
                    // check storage
                    checkBehaviors(storage);
                }

                checkCount = 1;
            }

            long e = System.currentTimeMillis();

            if (LOG.isDebugEnabled()) {
                LOG.debug(logPrefix + " completed. elapsed=" + (e - s) + " ms");
            }
        } catch (Throwable th) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(logPrefix + " Exception ", th);
            }
        }
    }

    private void checkBehaviors(UserBehaviorStore storage) {
        List userBehaviorList = storage.listBehaviors();

        if (LOG.isDebugEnabled()) {
            LOG.debug(logPrefix + " userBehaviorList to check : " + userBehaviorList);
        }

        try {
            Map ubtInfoList = new HashMap();

            for (Iterator iterator = userBehaviorList.iterator(); iterator.hasNext(); ) {
                UserBehavior userBehavior = (UserBehavior) iterator.next();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("************ ubt=" + userBehavior);
                    LOG.debug("userBehavior.get()=" + userBehavior.get());
                }

                // Only counts strictly above the threshold qualify: with a threshold of 10, a
                // count of 10 is skipped and a count of 11 is reported.
                if (userBehavior.get() > agentConfig.getUbtCheckUserCount()) {
                    // Entries are keyed by address, so two user keys from one address leave a
                    // single entry, the one iterated last.
                    ubtInfoList.put(userBehavior.getIpAddress(), new UserIpCount(userBehavior.getIpAddress(), userBehavior.get()));
                }
            }

            // The suppression setting is in seconds: with 60, an alert needs more than 60000 ms
            // since the previous one. A suppressed alert is not retried, because the store is
            // cleared below.
            if (ubtInfoList.size() > 0 && (System.currentTimeMillis() - lastAlertTime) > agentConfig.getUbtCheckAlertDupPrevent() * 1000) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("================== UBT Alert =================");
                    LOG.debug("*" + ubtInfoList);
                    LOG.debug("ubtInfoList.size=" + ubtInfoList.size());
                }

                HashMap params = new HashMap();
                params.put("count", ubtInfoList.size() + "");
                params.put("list", buildSummary(ubtInfoList));
                params.put("interval", interval + "");
                params.put("type", "User Behavior Tracker");

                AlertSender.sendAlert(CommandType.responseType18, params);

                lastAlertTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(logPrefix + " UBT Check Failed. " , e);
            }

        } finally {
            // Clearing in finally resets the counts after every check, whether the alert was sent,
            // suppressed or failed.
            storage.clear();
        }
    }

    /**
     * Joins the entries as "address:count" separated by commas, so two entries give
     * "ipA:12,ipB:15". Dropping the last character removes the trailing comma, so the map needs at
     * least one entry, which checkBehaviors ensures.
     */
    public String buildSummary(Map ubtInfoList) {
        StringBuffer b = new StringBuffer();

        for (Iterator iterator = ubtInfoList.keySet().iterator(); iterator.hasNext(); ) {
            Object key = iterator.next();
            UserIpCount ubtCount = (UserIpCount) ubtInfoList.get(key);

            b.append(ubtCount.getUserIp() + ":" + ubtCount.getCount());
            b.append(",");
        }

        return b.substring(0, b.length() - 1);
    }

}
