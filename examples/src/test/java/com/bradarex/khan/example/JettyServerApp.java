package com.bradarex.khan.example;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 내장 Jetty 9.3 (JMX 켬: 세션 관리자가 hashsessionmanager MBean 으로 올라간다). 서블릿은 service 를
 * 직접 구현한다 (엮인 서블릿 tracer 가 사용자를 세야 MBeanStat 이 5-7 칸을 채운다). 요청마다 세션을 만들고, /missing 은 sendError(404) 로 웹 애플리케이션의 에러 처리기(ErrorPageErrorHandler)가 에러 페이지를 쓴다. jetty.home 은 Jetty 배포판의 시작 스크립트가 주는 값이다.
 */
public class JettyServerApp {

	public static void main(String[] args) throws Exception {
		LicensedForTest.begin();
		System.setProperty("jetty.home", Files.createTempDirectory("khan-jetty").toString());
		Server server = new Server(Integer.parseInt(args[0]));
		server.addBean(new MBeanContainer(ManagementFactory.getPlatformMBeanServer()));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setErrorHandler(new ErrorPageErrorHandler());
		context.addServlet(new ServletHolder(new PageServlet()), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("Jetty application listening on port " + args[0]);
		server.join();
	}

	public static class PageServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (request.getRequestURI().equals("/missing")) {
				response.sendError(404, "jetty page missing");
				return;
			}
			request.getSession(true);
			response.getWriter().println("jetty " + request.getRequestURI());
		}
	}
}
