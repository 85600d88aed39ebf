/*
 * Adds no members to ConstructorAccess; it only gives that base a distinct abstract subtype.
 */
package com.bradarex.khan.agent.com.esotericsoftware.reflectasm;

public abstract class PublicConstructorAccess extends ConstructorAccess {
}
