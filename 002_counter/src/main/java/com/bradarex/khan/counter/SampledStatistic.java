package com.bradarex.khan.counter;

/**
 * Each sample pairs a reading with the time it was measured.
 */
public interface SampledStatistic {

	/**
	 * Gets the most recently recorded sample.
	 * 
	 * @return the most recently recorded sample
	 */
	public abstract TimeStampedStatisticValue getMostRecentSample();

	/**
	 * Gets all recorded sample values.
	 * 
	 * @return recorded sample values
	 */
	public abstract TimeStampedStatisticValue[] getAllSampleValues();
	
}
