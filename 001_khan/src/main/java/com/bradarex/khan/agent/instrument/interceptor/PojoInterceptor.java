/*
 * Traces plain objects under the POJO component type.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;

public class PojoInterceptor extends AbstractInterceptor {
    /**
     * The name-only form has no class or exclude matcher, includes every method and clears the
     * finder flag; the four-argument form leaves the flag at its default of true.
     */
    public PojoInterceptor(String name) {
        super(name, null, null, new MethodFinder("/.*/", "/.*/"));
        setFinder(false);
    }

    public PojoInterceptor(String name, ClassFinder classTypeMatcher, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
        super(name, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.POJO_TYPE;
    }

}
