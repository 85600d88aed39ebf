/*
 * Records calls to getConfiguration, with any descriptor, on SqlSession implementations and on
 * SqlSessionTemplate. Each matched call gets a new InvocationTracer tagged "MyBatis", the same
 * name getComponentName reports.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.InvocationTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * MyBatis SqlSession 의 getConfiguration 호출을 추적한다.
 */
public class MyBatisInterceptor extends AbstractInterceptor {

    public MyBatisInterceptor() {
		super(MyBatisInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("org/apache/ibatis/session/SqlSession"),
						new ClassFinder("org/mybatis/spring/SqlSessionTemplate")),
				null,
				new AnyMethodFinder(
						new MethodFinder("getConfiguration", "/.*/")));
	        
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] args) {
    	// The target object and arguments are passed through as received; no argument is inspected
    	// here.
    	InvocationTracer tracer = new InvocationTracer(transactionStore, classShortName, methodName, object, args);
        tracer.setComponentName("MyBatis");
        return tracer;
    }

	@Override
	public String getComponentName() {
		return "MyBatis";
	}

}
