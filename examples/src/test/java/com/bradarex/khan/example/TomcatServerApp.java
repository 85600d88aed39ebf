/*
 * Starts an embedded Tomcat on the port given in args[0], with naming turned on. It serves a JSP
 * written into a temp directory, a JNDI DataSource jdbc/demo over an in-memory H2 database, and
 * two servlets. /hold opens a session and takes connections from the JNDI pool and from a HikariCP
 * pool that is built on first use, and it keeps them in HELD so the pools' in-use counts only
 * grow. /fail always throws. main then blocks in await until the server is stopped.
 */
package com.bradarex.khan.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * 내장 Tomcat 9 (엔진 이름 Catalina, JNDI 켬): JSP 한 장, JNDI DataSource(tomcat-dbcp) jdbc/demo, HikariCP 풀 hikari-demo.
 * /hold 는 세션을 만들고 두 풀에서 연결을 빌려 쥐고 있다 (풀과 세션 수집기가 읽을 상태).
 */
public class TomcatServerApp {

	/**
	 * Shared by all /hold requests and never closed or emptied. Each successful request adds two
	 * connections, one from jdbc/demo and one from hikari-demo, so the first request answers "held
	 * 2" and the second "held 4".
	 */
	static final List<Connection> HELD = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		LicensedForTest.begin();
		Path base = Files.createTempDirectory("khan-tomcat");
		Path web = Files.createDirectories(base.resolve("web"));
		// session="false" keeps this page from creating a session, so only /hold raises the
		// session count. A request for /hello.jsp renders "hello from /hello.jsp".
		Files.write(web.resolve("hello.jsp"), "<%@ page session=\"false\" %><%= \"hello from \" + request.getRequestURI() %>".getBytes(StandardCharsets.UTF_8));
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.toString());
		tomcat.setPort(Integer.parseInt(args[0]));
		// Embedded Tomcat names its engine "Tomcat" by default. This gives it the name a
		// standalone Tomcat uses, so names built from the engine read Catalina.
		tomcat.getEngine().setName("Catalina");
		// In Tomcat 9, getConnector creates the default HTTP connector on the port set above.
		// Without this call the server starts but listens on nothing.
		tomcat.getConnector();
		// Must run before the web app is added and started, or java:comp/env lookups in the
		// servlets fail.
		tomcat.enableNaming();
		// An empty context path makes this the root web app, with the temp directory as its
		// docBase, so the JSP is served at /hello.jsp.
		Context context = tomcat.addWebapp("", web.toString());
		// Without a factory property, Tomcat builds this resource with its bundled DBCP pool, and
		// maxTotal caps it at 7 connections.
		ContextResource resource = new ContextResource();
		resource.setName("jdbc/demo");
		resource.setType(DataSource.class.getName());
		resource.setProperty("driverClassName", "org.h2.Driver");
		resource.setProperty("url", "jdbc:h2:mem:tomcat");
		resource.setProperty("maxTotal", "7");
		context.getNamingResources().addResource(resource);
		Tomcat.addServlet(context, "hold", new HoldServlet());
		context.addServletMappingDecoded("/hold", "hold");
		Tomcat.addServlet(context, "fail", new FailServlet());
		context.addServletMappingDecoded("/fail", "fail");
		tomcat.start();
		System.out.println("Tomcat application listening on port " + args[0]);
		tomcat.getServer().await();
	}

	public static class HoldServlet extends HttpServlet {
		private HikariDataSource hikari;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			// The session is created before any pool work, so it exists even if the lookup or a
			// connection below fails.
			request.getSession(true);
			try {
				DataSource demo = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/demo");
				// The first connection is kept. The second is closed at once, which returns it to
				// the pool, so the pool also holds an idle connection next to the in-use ones.
				HELD.add(demo.getConnection());
				demo.getConnection().close();
				// Built lazily on the first request and then reused by this servlet instance. With
				// a maximum of 4, the fifth /hold waits for HikariCP's connection timeout and then
				// fails.
				if (hikari == null) {
					HikariConfig config = new HikariConfig();
					config.setPoolName("hikari-demo");
					config.setJdbcUrl("jdbc:h2:mem:hikari");
					config.setMaximumPoolSize(4);
					config.setMinimumIdle(2);
					// Publishes the pool's JMX MBeans under the pool name hikari-demo.
					config.setRegisterMbeans(true);
					hikari = new HikariDataSource(config);
				}
				HELD.add(hikari.getConnection());
			} catch (Exception e) {
				// A failed lookup or a failed connection surfaces as a ServletException, so the
				// client gets an error response instead of a count.
				throw new ServletException(e);
			}
			response.getWriter().println("held " + HELD.size());
		}
	}

	public static class FailServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
			throw new ServletException("tomcat servlet failed");
		}
	}
}
