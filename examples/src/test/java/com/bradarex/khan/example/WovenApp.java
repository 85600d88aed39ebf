/*
 * Runs an embedded Tomcat on the port in args[0] with one servlet at /work and no document base,
 * then blocks in await. Each request builds a new Worker and Job and calls their methods directly.
 * @GET only marks a plain method here; no JAX-RS runtime is started.
 */
package com.bradarex.khan.example;

import com.bradarex.khan.agent.instrument.TraceMethod;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * 엮기(weaving) 시험용 애플리케이션: 한 요청 안에서 JAX-RS, @TraceMethod, 사용자 인터셉터 대상 메소드를 부르고
 * 예외를 던지는 메소드의 예외를 그대로 받는다. ?fail 이면 그 예외가 서블릿 밖으로 나간다.
 */
public class WovenApp {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("khan-woven").toString());
		tomcat.setPort(Integer.parseInt(args[0]));
		tomcat.getConnector();
		// A null docBase gives a context with no files and no JSP support, only the servlet added
		// below.
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "work", new WorkServlet());
		context.addServletMappingDecoded("/work", "work");
		tomcat.start();
		System.out.println("Woven application listening on port " + args[0]);
		tomcat.getServer().await();
	}

	public static class WorkServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			Worker worker = new Worker();
			Job job = new Job();
			// Evaluated left to right, so a normal request writes "resource traced computed caught
			// worker failed".
			String text = worker.resource() + " " + worker.traced() + " " + job.compute();
			try {
				job.fail();
			} catch (IllegalStateException e) {
				text += " caught " + e.getMessage();
			}
			// Any value counts, even an empty one such as ?fail=. The exception then leaves doGet
			// before anything is written, and Tomcat answers with an error page.
			if (request.getParameter("fail") != null) {
				job.fail();
			}
			response.getWriter().println(text);
		}
	}

	/**
	 * Not registered as a resource anywhere; WorkServlet calls these methods as ordinary Java
	 * calls.
	 */
	public static class Worker {
		@GET
		public String resource() {
			return "resource";
		}

		@TraceMethod
		public String traced() {
			return "traced";
		}
	}

	/** 사용자 인터셉터(interceptors=...)가 고르는 클래스. */
	public static class Job {
		public String compute() {
			return "computed";
		}

		/**
		 * Always throws, whether it is called inside WorkServlet's try or after the fail check.
		 */
		public void fail() {
			throw new IllegalStateException("worker failed");
		}
	}
}
