/*
 * Base interceptor that creates an HttpRequestTracer for every matched call and tags it as
 * component "WEB". Subclasses pass their own name, class finder and method finders through the
 * four-argument constructor.
 */
package com.bradarex.khan.agent.instrument.servlet;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.HttpRequestTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class BaseServletInterceptor extends AbstractInterceptor {

	public BaseServletInterceptor(String name, ClassFinder classFinder, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
		super(name, classFinder, excludeMethodMatcher, includeMethodMatcher);
	}
	
	@Override
	public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object thiz, Object[] args) {
		// No argument or state check is made here, so every intercepted call gets a new tracer.
		return new HttpRequestTracer(transactionStore, className, methodName, thiz, args);
	}

	@Override
	public String getComponentName() {
		return "WEB";
	}

}
