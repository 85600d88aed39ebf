package com.bradarex.khan.stubs.appservers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 상용 애플리케이션 서버 대역(stand-in)들이 함께 쓰는 부분: HTTP 앞단(JDK HttpServer), 배포된 작은 애플리케이션 하나,
 * 그 세션과 연결 풀 상태, 그리고 그 상태를 읽는 MBean 등록. WebLogic/JEUS 대역은 요청을 자기 입구 클래스로 넘기고
 * (dispatch), JBoss 대역은 요청을 진짜 Tomcat/Undertow 서블릿이 이 애플리케이션으로 넘긴다. 각 대역은 수집기가 읽는 이름으로
 * MBean 을 올린다.
 * 애플리케이션: /hold 는 세션을 만들고 풀에서 연결 하나를 빌려 쥔다, /fail 은 예외를 던진다, pages 의 JSP 는 서버의 JSP
 * 입구(jsp)로 컴파일해 그린다, 그 밖은 인사말을 쓴다.
 */
public abstract class StandInServer {

	public final String name;
	public final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();
	public final AtomicInteger sessionsCreated = new AtomicInteger();
	public final int poolMax;
	public final AtomicInteger poolInUse = new AtomicInteger();
	/** 풀이 만든 연결 수: 빌릴 때 쉬는 연결이 없으면 하나 더 만든다. */
	public final AtomicInteger poolCreated = new AtomicInteger();
	/** 배포된 JSP: URI 와 그 원문. */
	public final Map<String, String> pages = new ConcurrentHashMap<>();

	protected StandInServer(String name, int poolMax) {
		this.name = name;
		this.poolMax = poolMax;
		pages.put("/hello.jsp", "hello <%= 6 * 7 %>");
		pages.put("/broken.jsp", "<%= undefinedVariable %>");
	}

	/** 이 서버의 요청 입구로 요청 하나를 넘긴다. */
	protected abstract void dispatch(HttpExchange exchange) throws Exception;

	public void listen(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", exchange -> {
			try {
				dispatch(exchange);
			} catch (Exception e) {
				respond(exchange, 500, e.toString());
			}
		});
		http.start();
		System.out.println(name + " stand-in listening on port " + port);
	}

	/** 배포된 애플리케이션: 서블릿 하나 (서버의 입구가 service 를 부른다; 보통의 서블릿처럼 service 를 직접 구현한다). */
	public final HttpServlet application = new Application();

	private class Application extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String uri = request.getRequestURI();
			if (uri.endsWith("/fail")) {
				throw new IllegalStateException(name + " application failed");
			}
			if (pages.containsKey(uri)) {
				response.getWriter().print(jsp(uri, pages.get(uri)));
				return;
			}
			if (uri.endsWith("/hold")) {
				HttpSession session = request.getSession();
				session.setAttribute("held", Integer.valueOf(poolInUse.get() + 1));
				if (sessions.put(session.getId(), session) == null) {
					sessionsCreated.incrementAndGet();
				}
				if (poolInUse.get() >= poolCreated.get()) {
					poolCreated.incrementAndGet();
				}
				poolInUse.incrementAndGet();
			}
			response.getWriter().print("hello from " + name + " " + uri);
		}
	}

	/** 이 서버의 JSP 입구: JSP 한 장을 컴파일해 그린다. */
	protected String jsp(String uri, String source) throws IOException {
		StandInJsp page = new StandInJsp(source);
		page.compile();
		return page.render();
	}

	public int poolIdle() {
		return poolCreated.get() - poolInUse.get();
	}

	/** 세션 속성을 직렬화한 바이트 수의 합. */
	public long sessionMemory() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			for (HttpSession session : sessions.values()) {
				Map<String, Object> attributes = new HashMap<>();
				for (String name : Collections.list(session.getAttributeNames())) {
					attributes.put(name, session.getAttribute(name));
				}
				out.writeObject(attributes);
			}
		}
		return bytes.size();
	}

	public static void register(String objectName, Attributes attributes) throws Exception {
		ManagementFactory.getPlatformMBeanServer().registerMBean(attributes, new ObjectName(objectName));
	}

	public static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
