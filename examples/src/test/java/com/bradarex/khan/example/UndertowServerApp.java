/*
 * Starts an Undertow servlet deployment at the root context, listening on localhost at the port in
 * args[0]. Its single servlet answers /created with status 201 and echoes the request URI. main
 * returns once the server has started.
 */
package com.bradarex.khan.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

/**
 * 내장 Undertow (undertow-servlet): /created 는 상태 201 을 정한다 (HttpServerExchange.setStatusCode 가 엮인 입구).
 */
public class UndertowServerApp {

	public static void main(String[] args) throws Exception {
		DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
				.setClassLoader(UndertowServerApp.class.getClassLoader()).setContextPath("/").setDeploymentName("demo.war")
				.addServlets(Servlets.servlet("created", CreatedServlet.class).addMapping("/created")));
		// deploy must come before start. start returns the HttpHandler that the listener below
		// hands each request to.
		manager.deploy();
		// Bound to localhost only, so the server cannot be reached from other hosts.
		Undertow.builder().addHttpListener(Integer.parseInt(args[0]), "localhost").setHandler(manager.start()).build().start();
		System.out.println("Undertow application listening on port " + args[0]);
	}

	public static class CreatedServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The status is set before the body is written. GET /created replies 201 with "created
			// /created".
			response.setStatus(201);
			response.getWriter().println("created " + request.getRequestURI());
		}
	}
}
