package com.bradarex.khan.example;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.bradarex.khan.stubs.appservers.JBossServer;
import com.bradarex.khan.stubs.appservers.JeusStandIn;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.util.ImmediateInstanceHandle;

/**
 * 상용 서버 대역 (stubs/appservers) 을 띄운다 (AgentRun 은 이 클래스의 main 들에게만 대역 jar 를 클래스 경로에 더한다).
 * WebLogic/JEUS 는 대역의 HTTP 앞단으로, JBoss 5 는 내장 Tomcat (JBoss Web), JBoss AS7/WildFly 는 Undertow 로
 * 요청을 받아 대역의 애플리케이션 (서블릿) 으로 넘긴다.
 */
public class StandInApp {

	public static class WebLogic {
		public static void main(String[] args) throws Exception {
			LicensedForTest.begin();
			weblogic.Server.main(args);
		}
	}

	public static class Jeus {
		public static void main(String[] args) throws Exception {
			LicensedForTest.begin();
			JeusStandIn.main(args);
		}
	}

	public static class JBoss5 {
		public static void main(String[] args) throws Exception {
			LicensedForTest.begin();
			JBossServer server = JBossServer.as5();
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(Files.createTempDirectory("khan-jboss5").toString());
			tomcat.setPort(Integer.parseInt(args[0]));
			tomcat.getConnector();
			Context context = tomcat.addContext("/demo", null);
			Tomcat.addServlet(context, "demo", server.application);
			context.addServletMappingDecoded("/*", "demo");
			tomcat.start();
			System.out.println("JBoss 5 stand-in listening on port " + args[0]);
			tomcat.getServer().await();
		}
	}

	public static class JBoss7 {
		public static void main(String[] args) throws Exception {
			LicensedForTest.begin();
			JBossServer server = JBossServer.as7();
			DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
					.setClassLoader(StandInApp.class.getClassLoader()).setContextPath("/demo").setDeploymentName("demo.war")
					.addServlets(Servlets.servlet("demo", server.application.getClass(), () -> new ImmediateInstanceHandle<>(server.application)),
							Servlets.servlet("front", Front.class).addMapping("/*")));
			manager.deploy();
			Undertow.builder().addHttpListener(Integer.parseInt(args[0]), "localhost").setHandler(manager.start()).build().start();
			System.out.println("WildFly stand-in listening on port " + args[0]);
		}
	}

	/** WildFly 의 앞 서블릿: 요청을 애플리케이션 서블릿으로 넘긴다 (forward). Undertow 에는 루트를 여는 입구가 setStatusCode 뿐이라, 사용자는 엮인 서블릿 아래의 서블릿이 센다. */
	public static class Front extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			getServletContext().getNamedDispatcher("demo").forward(request, response);
		}
	}
}
