package com.bradarex.khan.stubs.appservers;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.management.AttributeNotFoundException;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCStats;
import javax.management.j2ee.statistics.Stats;

import com.sun.net.httpserver.HttpExchange;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.jsp.JspEngine;

/**
 * 대역(stand-in): JEUS 서버 server1. main(포트): jeus.home 을 두고 (ServerDetector 가 보는 값), 애플리케이션 demo 와
 * 데이터 소스 demoDS 의 상태를 JEUS 의 JSR-77 MBean (JEUS:j2eeType=...) 의 stats 속성으로 내보내며
 * (javax.management.j2ee.statistics 인터페이스를 Proxy 로 구현), 요청을 ServletWrapper.execute 로, JSP 는 JspEngine 으로 넘긴다.
 */
public class JeusStandIn extends StandInServer {

	private final ServletWrapper wrapper = new ServletWrapper(this);

	JeusStandIn() {
		super("JEUS", 20);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("jeus.home", System.getProperty("java.io.tmpdir"));
		JeusStandIn server = new JeusStandIn();
		JDBCConnectionPoolStats pool = stats(JDBCConnectionPoolStats.class, new Attributes().with("getJdbcDataSource", () -> "demoDS")
				.with("getPoolSize", () -> stats(BoundedRangeStatistic.class, new Attributes()
						.with("getUpperBound", () -> Long.valueOf(server.poolMax)).with("getCurrent", () -> Long.valueOf(server.poolCreated.get()))))
				.with("getFreePoolSize", () -> stats(BoundedRangeStatistic.class, new Attributes().with("getCurrent", () -> Long.valueOf(server.poolIdle())))));
		register("JEUS:j2eeType=JDBCResource,name=demoDS,J2EEServer=server1", new Attributes()
				.with("stats", () -> stats(JDBCStats.class, new Attributes().with("getConnectionPools", () -> new JDBCConnectionPoolStats[] { pool }))));
		// getStatistic ignores its name here: any statistic name gives the same session-count
		// CountStatistic, unlike JSR-77 Stats, which looks statistics up by name.
		Stats web = stats(Stats.class, new Attributes().with("getStatistic", () -> stats(CountStatistic.class, new Attributes()
				.with("getCount", () -> Long.valueOf(server.sessions.size())))));
		register("JEUS:j2eeType=WebModule,JMXManager=server1,J2EEServer=server1,J2EEApplication=demo,WebEngine=engine1,name=demo", new Attributes()
				.with("stats", () -> web));
		server.listen(Integer.parseInt(args[0]));
	}

	@Override
	protected String jsp(String uri, String source) throws IOException {
		JspEngine engine = new JspEngine(source);
		engine.compile();
		return engine.render();
	}

	@Override
	protected void dispatch(HttpExchange exchange) throws Exception {
		HttpServletResponseImpl response = new HttpServletResponseImpl(exchange);
		try {
			wrapper.execute(new HttpServletRequestImpl(exchange, this), response);
		} catch (RuntimeException e) {
			response.sendError(500, e.getMessage());
		}
		response.finish();
	}

	/** 통계 인터페이스를 구현한다: 메소드 이름의 값을 values 에서 읽는다 (없는 메소드는 null). */
	static <T> T stats(Class<T> type, Attributes values) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			try {
				return values.getAttribute(method.getName());
			} catch (AttributeNotFoundException e) {
				// Any other JSR-77 method, such as getName, getUnit or getStatisticNames, gives
				// null here instead of a value.
				return method.getName().equals("toString") ? type.getSimpleName() : null;
			}
		}));
	}
}
