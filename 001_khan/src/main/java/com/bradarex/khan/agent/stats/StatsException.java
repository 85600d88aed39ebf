/*
 * An IOException subtype with no members of its own, for stats errors.
 */
package com.bradarex.khan.agent.stats;

import java.io.IOException;

public class StatsException extends IOException {
}
