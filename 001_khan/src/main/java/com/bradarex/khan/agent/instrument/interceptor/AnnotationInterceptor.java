/*
 * Builds tracers for calls picked out by annotation rather than by class and method matchers, so
 * all three matchers start null. When the registry holds a path-like annotation for the call, it
 * also sets the root tracer's URL pattern. It then records each argument on the new tracer, either
 * by its simple value or as a placeholder.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StringUtils;

public class AnnotationInterceptor extends AbstractInterceptor {
    public AnnotationInterceptor(String name) {
        super(name, null, null, null);
        setFinder(true);
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.POJO_TYPE;
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String operation, String methodName, Object classInstance, Object[] formalArgs) {
        // The key is the operation and the method joined by an underscore; for example,
        // "com.x.UserCtrl" and "get" give "com.x.UserCtrl_get".
        String annotation = AnnotationRegistry.getAnnotation(operation + "_" + methodName);
        if( !StringUtils.isEmptyString(annotation) && annotation.contains("{")){
            // A brace marks a path template, and the root tracer's context path is prepended
            // unless it is "/"; for example, "/app" plus "/users/{id}" gives "/app/users/{id}".
            String contextPath = transactionStore.rootTracer.getContextPath();
            if( !"/".equals(contextPath)){
                annotation = contextPath + annotation;
            }
            transactionStore.rootTracer.setUrlPattern(annotation);
        }

        // The annotation prefix is empty unless setAnnotation was called, so the operation
        // normally passes through unchanged.
        DefaultTracer tracer = new DefaultTracer(transactionStore, getAnnotation()+operation, methodName, classInstance, formalArgs);

        // arguments
        if (formalArgs != null && formalArgs.length >= 1) {
            for (Object arg : formalArgs) {
                // Each argument is guarded on its own, so a failure on one argument still lets the
                // rest be recorded.
                try {
                    // Strings and boxed primitives are recorded by value, characters as
                    // one-character strings and strings over 100 characters as a shortened prefix;
                    // anything else is recorded as the word Object.
                    if (arg instanceof String || arg instanceof Integer || arg instanceof Long || arg instanceof Float || arg instanceof Double
                            || arg instanceof Short || arg instanceof Boolean || arg instanceof Character) {
                        if( arg instanceof String){
                            String argString = (String) arg;
                            if( argString != null && argString.length() > 100){
                                argString = argString.substring(0, 99);
                            }
                            tracer.addMethodParameter(argString);
                        }else if( arg instanceof Character){
                            tracer.addMethodParameter(Character.toString((Character)arg));
                        }else{
                            tracer.addMethodParameter(arg);
                        }
                    } else {
                        tracer.addMethodParameter("Object");
                    }
                } catch (Exception e) {
                }
            }
        }

        return tracer;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("AnnotationTracer{");
        sb.append(super.toString());
        sb.append('}');
        return sb.toString();
    }


}
