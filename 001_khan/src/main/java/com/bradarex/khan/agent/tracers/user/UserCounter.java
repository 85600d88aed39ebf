/*
 * Keeps per-process user statistics: an exact count of active users by last-seen time, plus two
 * HyperLogLogPlus sketches that estimate distinct user ids and login ids. add records a user hash
 * with the current time, and getUsers counts entries seen within the think-time window while
 * evicting older ones. The drain methods serialize a sketch as hex and replace it with an empty
 * one, so each call covers the interval since the previous drain. The sketch methods and getUsers
 * are synchronized; add is not and relies on the concurrent map.
 */
package com.bradarex.khan.agent.tracers.user;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.com.clearspring.analytics.stream.cardinality.HyperLogLogPlus;
import com.bradarex.khan.agent.org.apache.commons.codec.binary.Hex;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class UserCounter {

	/**
	 * Set by the first add call, including calls with a zero hash.
	 */
	public static boolean first = false;
	protected static Logger2 LOG =LoggerFactory2.getLogger();

	protected static ConcurrentHashMap lastSeenByUser = new ConcurrentHashMap();
	
	protected static int maxUsers = 100000;
	/**
	 * The configured think time in minutes, converted to milliseconds once at class load; for
	 * example, 30 minutes gives 1,800,000.
	 */
	protected static long expiryMillis = KhanAgent.getInstance().getAgentConfig().getThinkTimeMinutes() * 60 * 1000; 
	
	/**
	 * Precision 14 gives 2^14 registers, and a sparse precision of 0 turns off the sparse
	 * representation.
	 */
	protected static HyperLogLogPlus userCardCounter = new HyperLogLogPlus(14, 0);
	protected static HyperLogLogPlus loginCardCounter = new HyperLogLogPlus(14, 0);

	
	public static void add(long userHash) {
		if(!first)
			first = true;

		if(userHash==0){
			return;
		}
			
		// Expired entries are swept only after the map exceeds maxUsers, so the map stays above
		// that size while all its entries are recent.
		if (lastSeenByUser.size() > maxUsers) {
			Enumeration<Long> keys = lastSeenByUser.keys();
			while (keys.hasMoreElements()) {
				Long key = keys.nextElement();
				Long lastSeen = (Long) lastSeenByUser.get(key);
				if (lastSeen != null && System.currentTimeMillis() - lastSeen > expiryMillis) 
					lastSeenByUser.remove(key);
			}
		}

		lastSeenByUser.put(userHash, System.currentTimeMillis());
	}

	public static synchronized void offerUserCard(String userId) {
		userCardCounter.offer(userId);
	}

	public static synchronized void offerLoginCard(String loginId) {
		loginCardCounter.offer(loginId);
	}

	public static synchronized int getUsers() {
		int users =0;
		long now = System.currentTimeMillis();
		try{
			Enumeration<Long> keys = lastSeenByUser.keys();
			while(keys.hasMoreElements()) {
				Long key = keys.nextElement();
				Long lastSeen = (Long) lastSeenByUser.get(key);
				// A user is active if seen within expiryMillis of now; stale entries are removed
				// during the count.
				if(lastSeen == null || now - lastSeen > expiryMillis) {
					lastSeenByUser.remove(key);
				}else {
					users++;
				}
			}
		}catch(Throwable t) {
			if(LOG.isErrorEnabled())LOG.error("count users", t);
		}

		return users;
	}

	public static synchronized String drainUserCard() {
		String value = null;
		try {
			value = Hex.encodeHexString(userCardCounter.getBytes());
			//reset
			userCardCounter = new HyperLogLogPlus(14, 0);
		} catch (Exception e) {
			LOG.error("get userCard error. msg: {}", e.getMessage());
		}
		return value;
	}

	public static synchronized String drainLoginCard() {
		String value = null;
		try {
			value = Hex.encodeHexString(loginCardCounter.getBytes());
			//reset
			loginCardCounter= new HyperLogLogPlus(14, 0);
		} catch (Exception e) {
			LOG.error("get loginCard error. msg: {}", e.getMessage());
		}
		return value;
	}
}
