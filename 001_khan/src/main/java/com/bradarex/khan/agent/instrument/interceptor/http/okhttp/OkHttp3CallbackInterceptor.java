/*
 * Creates an HttpTracer for each call of onResponse or onFailure and closes it with the callback's
 * second argument rather than the method's return value. Unlike HttpClientInterceptor.newTracer,
 * it creates a tracer without checking for a root tracer and adds no khan.tid header.
 */
package com.bradarex.khan.agent.instrument.interceptor.http.okhttp;

import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.http.httpclient.HttpClientInterceptor;
import com.bradarex.khan.agent.org.joor.Reflect;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * OkHttp3 asynchronous calls (Call.enqueue): the okhttp3.Callback the application passed is traced
 * when OkHttp hands it the result. The synchronous path is OkHttp3CallInterceptor.
 */
public class OkHttp3CallbackInterceptor extends AbstractInterceptor {

    /**
     * The same interceptor covers both callbacks, so either outcome of an enqueued call is traced.
     */
    public OkHttp3CallbackInterceptor() {
        super(OkHttp3CallbackInterceptor.class.getName(),
                new InterfaceFinder("okhttp3/Callback"),
                null,
                new AnyMethodFinder(new MethodFinder[]{
                        new MethodFinder("onResponse", "(Lokhttp3/Call;Lokhttp3/Response;)V"),
                        new MethodFinder("onFailure", "(Lokhttp3/Call;Ljava/io/IOException;)V")
                }));
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object invokeClass, Object[] args) {
        // Both callbacks return nothing: the Response or the IOException arrives as args[1], and
        // that is what closes the tracer.
        final Object result = args[1];
        // The anonymous subclass captures result so that quit can report it in place of the void
        // return value.
        HttpTracer httpTracer = new HttpTracer(transactionStore, className, methodName, invokeClass, args) {
            @Override
            public void quit(int opcode, Object returnValue) {
                // An onFailure call ends the tracer as an error with its IOException. For example,
                // a connect timeout takes this branch.
                if (result instanceof Throwable) {
                    super.quit((Throwable) result);
                } else {
                    // Passes the Response, not returnValue, which is always null for these void
                    // methods.
                    super.quit(opcode, result);
                }
            }
        };
        httpTracer.setClientType("okhttp3");

        try {
            // args[0] is the okhttp3.Call, and its request() supplies the URL and the method.
            Object request = Reflect.on(args[0]).call("request").get();
            HttpClientInterceptor.setUrl(httpTracer, Reflect.on(request).call("url").get().toString());
            httpTracer.setMethod((String) Reflect.on(request).call("method").get());
            // Because setTarget sits inside the try, a failure in reading the request leaves the
            // target unset, but the tracer is still returned.
            httpTracer.setTarget(transactionStore.TRANSACTION_ID);
        } catch (Exception e) {
            if (LOG.isErrorEnabled())
                LOG.error("Can't read request in okhttp3 callback", e);
        }

        return httpTracer;
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }
}
