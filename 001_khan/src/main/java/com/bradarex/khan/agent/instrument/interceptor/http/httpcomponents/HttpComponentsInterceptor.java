package com.bradarex.khan.agent.instrument.interceptor.http.httpcomponents;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.http.httpclient.HttpClientInterceptor;
import com.bradarex.khan.agent.org.joor.Reflect;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Apache HttpClient 4 (4.3 and later). Every execute overload of CloseableHttpClient ends in the
 * doExecute of its subclass, so each call is traced once; HttpTracer reads the status line of the
 * returned response.
 */
public class HttpComponentsInterceptor extends HttpClientInterceptor {

    public HttpComponentsInterceptor() {
        super(HttpComponentsInterceptor.class.getName(),
                new ClassFinder("org/apache/http/impl/client/CloseableHttpClient"),
                null,
                new MethodFinder("doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;")
        );
    }

    @Override
    public Tracer createTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args) {
        HttpTracer tracer = newTracer(ts, className, methodName, object, args, "httpclient4");
        if (tracer == null) {
            return null;
        }

        try {
            // The request line holds the method and the URI; a relative URI gets the target host
            // (args[0]) in front.
            Object line = Reflect.on(args[1]).call("getRequestLine").get();
            String uri = Reflect.on(line).call("getUri").get();
            if (args[0] != null && !uri.contains("://")) {
                uri = Reflect.on(args[0]).call("toURI").get() + uri;
            }
            setUrl(tracer, uri);
            tracer.setMethod((String) Reflect.on(line).call("getMethod").get());
            Reflect.on(args[1]).call("addHeader", "khan.tid", nextTid(ts)).get();
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Can't set header in httpclient4", e);
            }
        }

        return tracer;
    }
}
