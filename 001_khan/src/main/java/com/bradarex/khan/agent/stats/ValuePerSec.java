/*
 * Turns successive timestamped samples into a per-second rate rounded to two decimals. The first
 * update after construction or reset only stores a baseline, and getValuePerSec throws
 * StatsException until a later update has set a rate.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.util.NumberUtils;

public class ValuePerSec {
    boolean initialized = true;

    private double lastValue = 0;
    private long lastTimeStamp = -1;
    private double valuePerSec;

    public double getValuePerSec() throws StatsException {
	if (initialized) {
	    throw new StatsException();
	}
	return valuePerSec;
    }

    public void update(long timeStamp, long value) {
	update(timeStamp, (double) value);
    }

    public void update(long timeStamp, double value) {
	double delta = 0;
	
	if(lastTimeStamp == -1) {
	    initialized = true;
	}
	
	if (lastTimeStamp != -1) {
	    // Timestamps are in milliseconds: samples 10 at 1000 and 30 at 3000 give (30 - 10) / 2.0 =
	    // 10.0; equal timestamps give 0.
	    double elapsedSec = (double) (timeStamp - lastTimeStamp) / 1000;
	    if (elapsedSec != 0) {
		delta = (value - lastValue) / elapsedSec;
	    } else {
		delta = 0;
	    }
	    
	    initialized = false;
	}

	lastValue = value;
	lastTimeStamp = timeStamp;
	
	if (!initialized) {
	    this.valuePerSec = NumberUtils.round(delta, 2);
	}	
    }
    

    public void reset() {
	this.lastValue = 0;
	this.lastTimeStamp = -1;
    }

    @Override
    public String toString() {
	return "ValuePerSec{" + "lastValue=" + lastValue + ", lastTimeStamp=" + lastTimeStamp + ", valuePerSec="
		+ valuePerSec + '}';
    }
}
