/*
 * Turns on Hikari pool statistics collection when an application calls setRegisterMbeans on
 * HikariConfig, with any descriptor. Entering that method sets the static
 * HikariStatsCollector.enabled flag. No tracer is created. The second constructor lets a caller
 * supply its own name and finders.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.pool.hikari.HikariStatsCollector;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * HikariConfig 사용 여부를 확인하여 Hikari 통계 수집을 활성화하는 Interceptor
 *
 */
public class HikariConfigInterceptor extends AbstractInterceptor {

	public HikariConfigInterceptor(){
		this(HikariConfigInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassNameFinder("com.zaxxer.hikari.HikariConfig")),
				null,
				new AnyMethodFinder(
						new MethodFinder("setRegisterMbeans", "/.*/")));

	}
	
    public HikariConfigInterceptor(String name, ClassFinder classFinder, MethodFinder excludeMethodFinder, MethodFinder includeMethodFinder) {
       super(name, classFinder, excludeMethodFinder, includeMethodFinder);
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object invoker, Object[] args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("HikariInterceptor." + methodName + "() called");
        }
        // The flag is written only while it is still false; later calls leave it untouched.
        if (!HikariStatsCollector.enabled) {
        	HikariStatsCollector.enabled = true;
        }
    	
        // The call serves only as a signal and is not itself recorded.
        return null;
    }

	@Override
	public String getComponentName() {
		return "JDBC";
	}

}
