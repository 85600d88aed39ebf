/*
 * Starts an embedded Tomcat whose servlets each exercise one library family, for the agent's
 * interceptors. /jdbc and /fetch run JDBC on in-memory H2 and HSQLDB databases. /leak opens an H2
 * connection and never closes it. /sleep blocks for a minute, and /user overrides service. /http
 * calls this same server's /echo through HttpURLConnection, OkHttp and RestTemplate. /echo reports
 * whether a khan.tid header arrived, so /http's reply shows which clients carried it.
 */
package com.bradarex.khan.example;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.web.client.RestTemplate;

import okhttp3.OkHttpClient;

/**
 * 라이브러리 인터셉터 시험용 애플리케이션: 요청 하나마다 한 라이브러리 계열을 부른다.
 */
public class LibraryApp {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("khan-library").toString());
		tomcat.setPort(Integer.parseInt(args[0]));
		// Creates the default connector on the port set above; without it Tomcat would not listen.
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "jdbc", new JdbcServlet());
		context.addServletMappingDecoded("/jdbc", "jdbc");
		Tomcat.addServlet(context, "leak", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					// 닫지 않는 연결 (에이전트의 연결 누수 경고 대상)
					JdbcDataSource dataSource = new JdbcDataSource();
					// Without DB_CLOSE_DELAY, this in-memory database lives only as long as its
					// open connections.
					dataSource.setURL("jdbc:h2:mem:leak");
					// The returned connection is dropped without being closed.
					dataSource.getConnection();
				} catch (Exception e) {
					throw new IOException(e);
				}
				response.getWriter().println("leaked");
			}
		});
		context.addServletMappingDecoded("/leak", "leak");
		Tomcat.addServlet(context, "sleep", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					// Prints the handling thread's id, then holds the request for 60 s; an
					// interrupt ends the wait early with "interrupted".
					System.out.println("sleeping thread " + Thread.currentThread().getId());
					Thread.sleep(60000);
					response.getWriter().println("slept");
				} catch (InterruptedException e) {
					response.getWriter().println("interrupted");
				}
			}
		});
		context.addServletMappingDecoded("/sleep", "sleep");
		// service 를 재정의한 서블릿: 에이전트가 서블릿 진입에서 사용자(KHANUSER 쿠키)를 센다
		Tomcat.addServlet(context, "user", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().println("user");
			}
		});
		context.addServletMappingDecoded("/user", "user");
		Tomcat.addServlet(context, "fetch", new FetchServlet());
		context.addServletMappingDecoded("/fetch", "fetch");
		Tomcat.addServlet(context, "http", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Uses the port the request arrived on, so all three clients call this same
				// Tomcat's /echo.
				String echo = "http://localhost:" + request.getLocalPort() + "/echo";
				HttpURLConnection connection = (HttpURLConnection) new URL(echo + "?client=urlconnection").openConnection();
				// The reply is "urlconnection:<code> <first line of body>", and that line is
				// "true" or "false" from /echo.
				String text = "urlconnection:" + connection.getResponseCode() + " " + new Scanner(connection.getInputStream(), "UTF-8").nextLine();
				text += " okhttp:" + new OkHttpClient().newCall(new okhttp3.Request.Builder().url(echo + "?client=okhttp").build()).execute().body().string().trim();
				text += " resttemplate:" + new RestTemplate().getForObject(echo + "?client=resttemplate", String.class).trim();
				response.getWriter().println(text);
			}
		});
		context.addServletMappingDecoded("/http", "http");
		// 받은 khan.tid 요청 헤더를 그대로 돌려준다
		Tomcat.addServlet(context, "echo", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Prints true or false for the header's presence, so /http answers
				// "urlconnection:200 true okhttp:true resttemplate:true" when all three clients
				// sent it.
				response.getWriter().println(request.getHeader("khan.tid") != null);
			}
		});
		context.addServletMappingDecoded("/echo", "echo");
		tomcat.start();
		System.out.println("Library application listening on port " + args[0]);
		tomcat.getServer().await();
	}

	/** DataSource, Statement, PreparedStatement, prepareCall, ResultSet, commit/rollback. */
	public static class JdbcServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			JdbcDataSource dataSource = new JdbcDataSource();
			// DB_CLOSE_DELAY=-1 keeps the database after the last connection closes, so the table
			// and committed rows persist across requests.
			dataSource.setURL("jdbc:h2:mem:library;DB_CLOSE_DELAY=-1");
			int rows = 0;
			try (Connection connection = dataSource.getConnection()) {
				// With autocommit off, the commit and rollback below are real transaction calls
				// the agent can record.
				connection.setAutoCommit(false);
				try (Statement statement = connection.createStatement()) {
					statement.execute("CREATE TABLE IF NOT EXISTS book (id INT, title VARCHAR(100))");
					// No row titled 'gone' is ever inserted, so this deletes nothing; the
					// statement runs for its SQL text.
					statement.executeUpdate("DELETE FROM book WHERE title = 'gone'");
				}
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO book VALUES (?, ?)")) {
					insert.setInt(1, 7);
					insert.setString(2, "Seven Seas");
					insert.executeUpdate();
				}
				// The insert is committed, so each /jdbc request adds one more row: the first
				// request answers "rows 1", a second "rows 2".
				connection.commit();
				// A plain SELECT run through prepareCall; its result is never read.
				try (CallableStatement call = connection.prepareCall("SELECT COUNT(*) FROM book WHERE id = ?")) {
					call.setInt(1, 7);
					call.execute();
				}
				try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT title FROM book")) {
					while (resultSet.next()) {
						// Counts every title in the table, not just id 7.
						rows++;
					}
				}
				// Only reads followed the commit, so nothing is left for the rollback to undo.
				connection.rollback();
			} catch (Exception e) {
				throw new IOException(e);
			}
			response.getWriter().println("rows " + rows);
		}
	}

	/** ResultSet 을 끝까지 읽는다 (HSQLDB: 에이전트가 fetch 를 세는 드라이버). */
	public static class FetchServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			int rows = 0;
			// HSQLDB in-memory database named fetch, default SA user with an empty password; both
			// close when the try block ends.
			try (Connection connection = java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:fetch", "SA", "");
				 Statement statement = connection.createStatement()) {
				statement.execute("CREATE TABLE IF NOT EXISTS item (id INT)");
				// Emptied first, so each request inserts exactly 5 rows and answers "rows 5".
				statement.execute("DELETE FROM item");
				for (int i = 0; i < 5; i++) {
					statement.execute("INSERT INTO item VALUES (" + i + ")");
				}
				try (ResultSet resultSet = statement.executeQuery("SELECT id FROM item")) {
					while (resultSet.next()) {
						rows++;
					}
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
			response.getWriter().println("rows " + rows);
		}
	}
}
