package com.bradarex.khan.agent.tracers;

import java.lang.reflect.Method;

/**
 * 엮인(woven) 코드가 부르는 진입점. 에이전트 클래스 중 이것만 bootstrap class path 에 올라가므로
 * JDK 클래스(java/net, sun/net/www ...)에 엮인 코드도 찾을 수 있다. 에이전트 본체는 시스템 로더에 남는다:
 * JDK 9 이상에서 java.sql 같은 모듈은 bootstrap 로더에서 보이지 않기 때문이다.
 * KhanAgent 가 시작할 때 TracerBridge 의 메소드를 넘겨 주며, 그 전에는 아무것도 추적하지 않는다.
 */
public final class BootBridge {

    public static volatile Method enterMethod;
    public static volatile Method exitMethod;
    public static volatile Method exitWithErrorMethod;

    public static Object enter(String interceptorKey, String className, String methodName, Object object, Object[] args) {
        try {
            return enterMethod == null ? null : enterMethod.invoke(null, interceptorKey, className, methodName, object, args);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void exit(Object returnValue, int opcode, Object tracer) {
        try {
            if (tracer != null) {
                exitMethod.invoke(null, returnValue, opcode, tracer);
            }
        } catch (Throwable t) {
        }
    }

    public static void exitWithError(Throwable throwable, Object tracer) {
        try {
            if (tracer != null) {
                exitWithErrorMethod.invoke(null, throwable, tracer);
            }
        } catch (Throwable t) {
        }
    }
}
