/*
 * Empty final class with no members; it holds no behavior.
 */
package com.bradarex.khan.agent.protocol;

public final class ProtocolMarker {

}
