/*
 * Eagerly created store named "ONE", which UserBehaviorStoreController activates first and
 * alternates with the store named "TWO".
 */
package com.bradarex.khan.agent.tracers.userbehavior;

public class UserBehaviorStoreOne extends AbstractUserBehaviorStore {

    private volatile static UserBehaviorStoreOne instance = new UserBehaviorStoreOne();

    public UserBehaviorStoreOne() {
        super();
    }

    public static UserBehaviorStore getInstance() {
        return instance;
    }

    public String getName() {
        return "ONE";
    }

}
