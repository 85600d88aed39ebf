package com.bradarex.khan.counter;

import java.io.Serializable;

/**
 * Extends Serializable, so every sample type can be serialized with standard Java serialization.
 */
public interface TimeStampedStatisticValue
	extends Serializable
{

	/**
	 * Gets statistic sample value.
	 * 
	 * @return statistic sample value
	 */
	public abstract long getValue();

	/**
	 * Gets timestamp for this sample (when it was measured).
	 *
	 * @return the sample timestamp
	 */
	public abstract long getTimestamp();

}
