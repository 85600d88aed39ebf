/*
 * Runs embedded Tomcat with one servlet at /hello, which opens an in-memory H2 connection, runs a
 * constant query and writes the single value as plain text. main configures and starts the server,
 * prints a line with the bound port, and then blocks until the server shuts down.
 */
package com.bradarex.khan.example;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * 에이전트를 붙여 볼 예제 애플리케이션: 내장 Tomcat 의 서블릿 하나가 H2(메모리)에 쿼리를 하고 한 줄로 답한다.
 * 사용법: java -javaagent:khan-agent.jar -Dkhan.config.file=khan-agent.conf -jar khan-example.jar [port]
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("khan-example").toString());
        // The port comes from the first argument, or 8080 when there is none; a non-numeric
        // argument throws NumberFormatException.
        tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Creates the default HTTP connector; without this call Tomcat would not listen on the
        // port.
        tomcat.getConnector();

        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HelloServlet());
        context.addServletMappingDecoded("/hello", "hello");

        tomcat.start();
        // Launchers wait for this line, and it reports the port actually bound.
        System.out.println("Example application listening on port " + tomcat.getConnector().getLocalPort());
        tomcat.getServer().await();
    }

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
            // closes, so requests share it.
            try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT 'hello from H2'")) {
                // The constant query returns exactly one row, so the result of next is not
                // checked.
                resultSet.next();
                response.setContentType("text/plain");
                response.getWriter().println(resultSet.getString(1));
            } catch (SQLException e) {
                // SQL errors are wrapped because IOException is the checked exception doGet
                // declares.
                throw new IOException(e);
            }
        }
    }
}
