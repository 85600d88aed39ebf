package com.bradarex.khan.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import com.bradarex.khan.agent.monitor.HeapStat;
import com.bradarex.khan.agent.monitor.MBeanStat;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.caucho.resin.HttpEmbed;
import com.caucho.resin.ResinEmbed;
import com.caucho.resin.ServletEmbed;
import com.caucho.resin.ServletMappingEmbed;
import com.caucho.resin.WebAppEmbed;

/**
 * 내장 Resin 4 (com.caucho:resin): resin-web.xml 의 데이터베이스 jdbc/demo (H2, 최대 9), 컴파일되지 않는 JSP 한 장,
 * 서블릿 하나: /app/fail 은 sendError(500) 를 부르고, 그 밖은 jdbc/demo 에서 연결을 빌렸다 돌려주고 JSP 한 장을 include 한다
 * (Resin 은 요청 끝에 닫지 않은 연결을 거둔다; 사용자는 엮인 서블릿 아래의 JSP 가 센다).
 * resin.home 은 Resin 배포판의 시작 스크립트가 주는 값이다.
 */
public class ResinServerApp {

	public static void main(String[] args) throws Exception {
		LicensedForTest.begin();
		Path home = Files.createTempDirectory("khan-resin");
		System.setProperty("resin.home", home.toString());
		Path web = Files.createDirectories(home.resolve("web/WEB-INF")).getParent();
		Files.write(web.resolve("WEB-INF/resin-web.xml"), ("<web-app xmlns=\"http://caucho.com/ns/resin\"><database jndi-name=\"jdbc/demo\">"
				+ "<driver type=\"org.h2.Driver\"><url>jdbc:h2:mem:resin</url></driver><max-connections>9</max-connections></database></web-app>").getBytes(StandardCharsets.UTF_8));
		Files.write(web.resolve("broken.jsp"), "<%= undefinedVariable %>".getBytes(StandardCharsets.UTF_8));
		Files.write(web.resolve("url.jsp"), "<%= \"url \" + request.getAttribute(\"url\") %>".getBytes(StandardCharsets.UTF_8));
		ResinEmbed resin = new ResinEmbed();
		resin.setRootDirectory(home.toString());
		resin.addPort(new HttpEmbed(Integer.parseInt(args[0])));
		WebAppEmbed app = new WebAppEmbed("/", web.toString());
		ServletEmbed servlet = new ServletEmbed();
		servlet.setServletName("app");
		servlet.setServletClass(AppServlet.class.getName());
		app.addServlet(servlet);
		ServletMappingEmbed mapping = new ServletMappingEmbed();
		mapping.setServletName("app");
		mapping.setUrlPattern("/app/*");
		app.addServletMapping(mapping);
		resin.addWebApp(app);
		// 느린 기계에서처럼 에이전트의 첫 HeapStat, MBeanStat 실행이 Resin 이 JMX 빌더를 세우는 resin.start() 보다 먼저 온다
		ServiceLocator.getService(HeapStat.serviceName).execute();
		ServiceLocator.getService(MBeanStat.serviceName).execute();
		resin.start();
		System.out.println("Resin application listening on port " + args[0]);
		resin.join();
	}

	public static class AppServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			if (request.getRequestURI().endsWith("/fail")) {
				response.sendError(500, "resin page failed");
				return;
			}
			try (Connection connection = ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/demo")).getConnection()) {
				request.setAttribute("url", connection.getMetaData().getURL());
			} catch (Exception e) {
				throw new ServletException(e);
			}
			request.getRequestDispatcher("/url.jsp").include(request, response);
		}
	}
}
