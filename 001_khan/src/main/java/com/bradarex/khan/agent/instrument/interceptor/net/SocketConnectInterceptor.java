/*
 * Hooks the two-argument java.net.Socket.connect, printing the target address to standard output.
 * It hands back a DefaultTracer only when the current transaction already has a root tracer, so
 * connections made outside a traced transaction produce no tracer.
 */
package com.bradarex.khan.agent.instrument.interceptor.net;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.net.InetSocketAddress;

public class SocketConnectInterceptor extends AbstractInterceptor {

    public SocketConnectInterceptor() {
        // Matches only connect(SocketAddress, int) returning void on java.net.Socket, because no
        // other connect descriptor is listed.
        super(SocketConnectInterceptor.class.getName(),

                // class
                new AnyClassFinder(
                        new ClassFinder("java/net/Socket")
                ),

                null,

                new AnyMethodFinder(
                        // method
                        new MethodFinder("connect", "(Ljava/net/SocketAddress;I)V")
                )
        );
    }

    @Override
    public String getComponentName() {
        return "File";
    }

    @Override
    public String getName() {
        return SocketConnectInterceptor.class.getName();
    }

    @Override
    public Tracer createTracer(TransactionStore store, String className, String methodName, Object target, Object[] args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("socket interceptor>" + className);
        }

        // Only an InetSocketAddress is printed; connect itself rejects a null or other address.
        if (args[0] instanceof InetSocketAddress) {
            InetSocketAddress address = (InetSocketAddress) args[0];
            System.out.println("address=" + address);
            // getHostName may perform a reverse name lookup when the address was built from a
            // literal IP, so this line can block on DNS.
            System.out.println("address.hostname=" + address.getHostName());
            System.out.println("address.port=" + address.getPort());
        }
        // This check runs after the printing, so the address still appears on standard output when
        // null is returned for a call outside a transaction.
        if (TransactionStore.TRANSACTION_BOOK.get().rootTracer == null) {
            return null;
        }
        return new DefaultTracer(store, className, methodName, target, args);
    }

}
