/*
 * Runs a loopback echo server and an embedded Tomcat in one JVM so the agent's interceptors see
 * real library calls. main starts the echo server first and stores its URL in echoUrl, which
 * ClientsServlet reads; only then does Tomcat start. A /clients request passes MarkFilter and then
 * calls the echo server through Commons HttpClient 3, HttpClient 4 and OkHttp in turn. It finishes
 * by running HelloAction. The echo server returns whatever khan.tid header it got, so the reply
 * shows which calls carried the transaction id. OkHttp uses a same-thread executor so its callback
 * finishes inside the request.
 */
package com.bradarex.khan.example;

import com.opensymphony.xwork2.Action;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * 인터셉터 시험용 애플리케이션: 필터를 지나는 /clients 요청 하나 안에서 Commons HttpClient 3, HttpClient 4,
 * OkHttp enqueue 로 루프백 서버를 부르고 Struts 2 액션을 실행한다. 루프백 서버는 받은 khan.tid 헤더를 그대로 돌려준다.
 */
public class InterceptorApp {

	/**
	 * Written once in main before tomcat.start(), so every request sees the echo URL already set.
	 */
	static String echoUrl;

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, read back below. Backlog 0 asks for the system
		// default.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/echo", exchange -> {
			// String.valueOf turns a missing header into the text "null", so a call without
			// khan.tid still gets a 200 reply.
			byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("khan.tid")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		echoUrl = "http://localhost:" + echo.getAddress().getPort() + "/echo";

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("khan-interceptor").toString());
		tomcat.setPort(Integer.parseInt(args[0]));
		// Calling getConnector makes Tomcat create its default connector on the port set above;
		// without it nothing would listen.
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "clients", new ClientsServlet());
		context.addServletMappingDecoded("/clients", "clients");
		FilterDef filter = new FilterDef();
		filter.setFilterName("mark");
		filter.setFilter(new MarkFilter());
		context.addFilterDef(filter);
		FilterMap mapping = new FilterMap();
		mapping.setFilterName("mark");
		mapping.addURLPattern("/*");
		context.addFilterMap(mapping);
		tomcat.start();
		System.out.println("Interceptor application listening on port " + args[0]);
		// Blocks main so the process keeps serving until the server is stopped.
		tomcat.getServer().await();
	}

	public static class ClientsServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			GetMethod get = new GetMethod(echoUrl + "?client=hc3");
			new HttpClient().executeMethod(get);
			String text = get.getResponseBodyAsString();
			// Called after the body is read, to hand the connection back.
			get.releaseConnection();

			try (CloseableHttpClient client = HttpClients.createDefault();
					CloseableHttpResponse hc4 = client.execute(new HttpGet(echoUrl + "?client=hc4"))) {
				// Resources close in reverse order, the response before the client, after the body
				// has been read.
				text += " " + EntityUtils.toString(hc4.getEntity());
			}

			// 이 스레드에서 호출과 콜백을 돌리는 Dispatcher: 콜백이 이 요청의 트랜잭션 안에 든다.
			OkHttpClient okHttp = new OkHttpClient.Builder().dispatcher(new Dispatcher(new SameThread())).build();
			StatusCallback callback = new StatusCallback();
			// On the same-thread executor, enqueue runs the call and its callback before
			// returning. That is why callback.status is already set on the next line; on a pooled
			// executor it could still be null.
			okHttp.newCall(new Request.Builder().url(echoUrl + "?client=okhttp").build()).enqueue(callback);

			// For example "<hc3 reply> <hc4 reply> okhttp 200 success": SUCCESS in xwork's Action
			// is "success".
			response.getWriter().println(text + " " + callback.status + " " + new HelloAction().execute());
		}
	}

	public static class StatusCallback implements Callback {
		/**
		 * Stays null until one of the two callbacks runs.
		 */
		String status;

		@Override
		public void onResponse(Call call, Response response) {
			status = "okhttp " + response.code();
			// Closing the response releases its body and connection; the body itself is not read.
			response.close();
		}

		@Override
		public void onFailure(Call call, IOException e) {
			// Holds the exception's toString, so a failed call shows up in the servlet's reply
			// instead of an exception.
			status = "okhttp " + e;
		}
	}

	public static class HelloAction implements Action {
		@Override
		public String execute() {
			return SUCCESS;
		}
	}

	public static class MarkFilter implements Filter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			// Passes every request on unchanged; it exists only to be traced as a Filter.
			chain.doFilter(request, response);
		}
	}

	/**
	 * Runs each task at once on the calling thread. The lifecycle methods do nothing: it never
	 * reports being shut down or terminated and keeps no queue, so shutdownNow has nothing to
	 * return.
	 */
	static class SameThread extends AbstractExecutorService {
		@Override
		public void execute(Runnable command) {
			command.run();
		}

		@Override
		public void shutdown() {
		}

		@Override
		public List<Runnable> shutdownNow() {
			return Collections.emptyList();
		}

		@Override
		public boolean isShutdown() {
			return false;
		}

		@Override
		public boolean isTerminated() {
			return false;
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) {
			return false;
		}
	}
}
