/*
 * Traces Spring RestTemplate and AsyncRestTemplate calls, with one createTracer doing different
 * work depending on the intercepted method. On a ClientHttpRequest's execute, it raises the root
 * tracer's depth, adds the transaction id header to the request and returns null instead of a
 * tracer. On RestTemplate.doExecute, it reads the target URI and the HTTP method from the
 * arguments into the tracer. On the response-handling methods, it records the raw status code.
 */
package com.bradarex.khan.agent.instrument.resttemplate;

import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.http.httpclient.HttpClientInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.reflect.Method;
import java.net.URI;

public class RestTemplateInterceptor extends AbstractInterceptor {

    private Class targetClass = null;

    public RestTemplateInterceptor(){
        super(
            HttpClientInterceptor.class.getName(),
            new AnyClassFinder(new ClassFinder[]{
                new InterfaceFinder("org/springframework/http/client/ClientHttpRequest"),
                new ClassNameFinder("org/springframework/web/client/RestTemplate"),
                new ClassNameFinder("org/springframework/web/client/AsyncRestTemplate"),
                new ClassNameFinder("org/springframework/web/client/AsyncRestTemplate$ResponseExtractorFuture")
            }),
            null,
            new AnyMethodFinder(new MethodFinder[]{
                new MethodFinder("handleResponse", "/.*/"),
                new MethodFinder("logResponseStatus", "/.*/"),
                new MethodFinder("handleResponseError", "/.*/"),
                new MethodFinder("doExecute", "/.*/"),
                new MethodFinder("execute", "/.*/")
            }));
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object invokeClass, Object[] args) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("********************************** RestTemplateInterceptor Tracer");
        }

        HttpTracer httpTracer =  new HttpTracer(transactionStore, className, methodName, invokeClass,  args);
        httpTracer.setClientType("restTemplate");

        // The toString check separates request objects from the template classes, since both have
        // hooked methods named execute.
        if(methodName.equals("execute") && invokeClass.toString().contains("HttpRequest") ) {
            // propagate the transaction id to the outgoing request headers
            try {
                int requestDepth = 1;

                if(LOG.isDebugEnabled()) {
                    LOG.debug("rootTracer=" + TransactionStore.TRANSACTION_BOOK.get().rootTracer);
                }
                // Depth rises by one per outgoing request; with depth 1 on the root tracer, the
                // header ends in "___2".
                if( TransactionStore.TRANSACTION_BOOK.get().rootTracer != null ) {
                    requestDepth = TransactionStore.TRANSACTION_BOOK.get().rootTracer.getDepth() + 1;
                    TransactionStore.TRANSACTION_BOOK.get().rootTracer.setDepth(requestDepth );
                }

                Method getHeadersMethod = invokeClass.getClass().getMethod("getHeaders");
                Object headerObj = getHeadersMethod.invoke(invokeClass);

                // HttpHeaders.add appends a value, so if khan.tid is already present, the new
                // value is kept alongside the earlier ones.
                Method addMethod = headerObj.getClass().getMethod("add", String.class, String.class );
                addMethod.invoke(headerObj, new String("khan.tid"), new String(transactionStore.TRANSACTION_ID + "___" + requestDepth));

            } catch (Exception e) {
                e.printStackTrace();
            }


            // No tracer is produced for the request's own execute; this branch only adds the
            // header.
            return null;
        }

        // doExecute takes the URI as its first argument and the HTTP method as its second. If the
        // first argument is not a URI, the cast throws and the error is logged.
        if(methodName.equals("doExecute") && invokeClass.toString().contains("RestTemplate")) {
            try {

                URI uriClass = (URI) args[0];
                String schemeObj = uriClass.getScheme();
                String hostObj = uriClass.getHost();
                // URI.getPort gives -1 when the URI has no explicit port, and buildUrl leaves that
                // out.
                Integer portObj = uriClass.getPort();
                String pathObj = uriClass.getPath();
                String queryObj = uriClass.getQuery();
                String methodParamObj = null;
                // If reading the method fails, it stays null, but the url and query are still
                // recorded.
                try {
                    methodParamObj = (String )args[1].getClass().getMethod("toString").invoke(args[1]);
                } catch (Exception ignore) {
                }


                httpTracer.setDetail(buildUrl(schemeObj, hostObj, portObj, pathObj));
                httpTracer.setQuery(queryObj);
                httpTracer.setMethod(methodParamObj);
                httpTracer.setTarget(transactionStore.TRANSACTION_ID);

            }catch (Exception e) {
                if(LOG.isErrorEnabled()) {
                    LOG.error("Can not set header : "+ e.getMessage(), e);
                }
            }
        }

        if(methodName.equals("logResponseStatus") || methodName.equals("handleResponseError")
                || methodName.equals("handleResponse")){

            if(invokeClass.toString().contains("RestTemplate")) {
                try {
                    // The response is taken from the third argument and is read only when its
                    // toString contains "HttpResponse".
                    Object response = args[2];
                    if (response.toString().contains("HttpResponse")) {
                        Method getRawStatusCodeMethod = response.getClass().getMethod("getRawStatusCode");
                        getRawStatusCodeMethod.setAccessible(true);
                        // The int result comes back boxed, so it is cast to Integer before being
                        // stored as the status code.
                        Integer statusCode = (Integer) getRawStatusCodeMethod.invoke(response );
                        httpTracer.setStatusCode(statusCode);
                    }
                } catch (Exception e) {
                    if(LOG.isErrorEnabled()) {
                        LOG.error("Can not set header : "+ e.getMessage());
                    }
                }
            }
        }

        return httpTracer;
    }


    private String buildUrl(String schemeObj, String hostObj, Integer portObj, String pathObj) {
        StringBuffer urlStrBuf = new StringBuffer();
        if (!StringUtils.isEmptyString(schemeObj)) {
            urlStrBuf.append(schemeObj + "://");
        }
        if (!StringUtils.isEmptyString(hostObj)) {
            urlStrBuf.append(hostObj);
        }
        // portObj is unboxed here, so any port value other than -1, including 80 or 443, is
        // printed.
        if( portObj != -1) {
            urlStrBuf.append(":" + portObj);
        }
        if (StringUtils.isEmptyString(pathObj)) {
            urlStrBuf.append("/");
        } else if (!pathObj.startsWith("/")) {
            urlStrBuf.append("/" + pathObj);
        } else {
            urlStrBuf.append(pathObj);
        }
        return urlStrBuf.toString();
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }
}
