/*
 * Eagerly created store named "TWO", which UserBehaviorStoreController makes active on each switch
 * away from store "ONE".
 */
package com.bradarex.khan.agent.tracers.userbehavior;

public class UserBehaviorStoreTwo extends AbstractUserBehaviorStore {

    private volatile static UserBehaviorStoreTwo instance = new UserBehaviorStoreTwo();

    public UserBehaviorStoreTwo() {
        super();
    }

    public static UserBehaviorStore getInstance() {
        return instance;
    }

    public String getName() {
        return "TWO";
    }
}
