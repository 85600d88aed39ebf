/*
 * Records iBatis session acquisition through getSession and openSession on classes implementing
 * SqlMapExecutor, SqlMapClient or SqlMapSequenceManager. Each match gets a new InvocationTracer
 * tagged "iBatis", matching getComponentName.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.InvocationTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * iBatis SqlMap 세션 획득을 추적한다.
 */
public class SqlMapInterceptor extends AbstractInterceptor {

    /**
     * Both method names are matched with any descriptor, so every overload of getSession and
     * openSession on a matched class is traced.
     */
    public SqlMapInterceptor() {
        super(SqlMapInterceptor.class.getName(),
                new AnyClassFinder(
                                    new InterfaceFinder("com/ibatis/sqlmap/client/SqlMapExecutor"),
                                    new InterfaceFinder("com/ibatis/sqlmap/client/SqlMapClient"),
                                    new InterfaceFinder("com/ibatis/sqlmap/client/SqlMapSequenceManager")),
				 null,
                new AnyMethodFinder(
				                new MethodFinder("getSession", "/.*/"),
				                new MethodFinder("openSession", "/.*/")));
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] args) {
        // The target object and arguments are passed through as received; none is inspected here.
        InvocationTracer tracer = new InvocationTracer(transactionStore, classShortName, methodName, object, args);
        tracer.setComponentName("iBatis");
        return tracer;
    }

	@Override
	public String getComponentName() {
		return "iBatis";
	}

}
