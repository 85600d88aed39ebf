package com.bradarex.khan.agent;

/**
 * khan-agent.conf 에 값이 없을 때 AgentConfig 가 쓰는 기본값.
 */
public class AgentDefaults {

    public static final boolean AGENT_ENABLED = true;

    /** 1 이하이면 모든 트랜잭션을 남긴다. */
    public static final int SAMPLING_INTERVAL = 1;

    public static final boolean SQL_CAPTURE_ENABLED = true;

    /** 초(sec) 단위: getApdexThresholdMillis 가 3000ms 로 바꾼다. */
    public static final float APDEX_THRESHOLD = 3.0f;

    public static final boolean TRANSACTION_TRACE_ENABLED = true;

    /** 밀리초(ms) 단위. */
    public static final float TRANSACTION_TRACE_THRESHOLD = 3000f;

    public static final boolean TRACE_UNDER_DETAIL_ENABLED = false;

    /** 밀리초(ms) 단위. */
    public static final float SQL_STACKTRACE_THRESHOLD = 3000f;

    public static final boolean WITHOUT_SERVER = false;

    /** transaction.max.tracer 의 기본값과 같다. */
    public static final int MAX_TRACE_LINE = 2000;

    public static final boolean SQL_PARAMETERIZE = false;

    public static final boolean SESSION_MANAGER_ENABLED = false;

    public static final boolean ACTIVE_SESSION_COUNT_ENABLED = true;
}
