package com.bradarex.khan.example;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.client.SqlMapSession;

/**
 * 로그 캡처와 프레임워크 인터셉터 시험용 애플리케이션: /log 는 log4j 1, log4j2, logback, slf4j-simple 로 남기고,
 * /frameworks 는 MyBatis 매퍼, iBatis SqlMap 세션, Spring Batch job, JNDI lookup 을 부르고, /cxf/fail 은 CXF 서비스 오류를 낸다.
 */
public class FrameworkApp {

	public static void main(String[] args) throws Exception {
		// log4j2 기본 설정은 ERROR 부터 남기므로 WARN 도 AbstractLogger 까지 가게 한다
		System.setProperty("org.apache.logging.log4j.level", "WARN");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("khan-framework").toString());
		// The port argument is required; without it, args[0] throws.
		tomcat.setPort(Integer.parseInt(args[0]));
		tomcat.getConnector();
		// Enables JNDI, so the greeting entry added below can be looked up at
		// java:comp/env/greeting.
		tomcat.enableNaming();
		Context context = tomcat.addContext("", null);
		ContextEnvironment greeting = new ContextEnvironment();
		greeting.setName("greeting");
		greeting.setType(String.class.getName());
		greeting.setValue("hello");
		// A String environment entry named greeting with the value hello.
		context.getNamingResources().addEnvironment(greeting);
		Tomcat.addServlet(context, "log", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				org.apache.log4j.Logger.getLogger("log4j1").warn("log4j1 warn");
				org.apache.log4j.Logger.getLogger("log4j1").error("log4j1 error");
				org.apache.logging.log4j.LogManager.getLogger("log4j2").warn("log4j2 warn");
				// The {} placeholder is filled, so the logged message reads "log4j2 error".
				org.apache.logging.log4j.LogManager.getLogger("log4j2").error("log4j2 {}", "error");
				// logback and slf4j-simple loggers are created directly rather than through
				// SLF4J's LoggerFactory, because both bindings sit on the class path and would
				// compete.
				ch.qos.logback.classic.Logger logback = new ch.qos.logback.classic.LoggerContext().getLogger("logback");
				logback.warn("logback warn");
				logback.error("logback {}", "error");
				org.slf4j.Logger simple = new org.slf4j.impl.SimpleLoggerFactory().getLogger("simple");
				simple.warn("slf4j-simple warn");
				simple.error("slf4j-simple error");
				// The response body is only a confirmation; the checks are on what the loggers
				// emitted.
				response.getWriter().println("logged");
			}
		});
		context.addServletMappingDecoded("/log", "log");
		Tomcat.addServlet(context, "frameworks", new FrameworksServlet());
		context.addServletMappingDecoded("/frameworks", "frameworks");
		Tomcat.addServlet(context, "cxf", new CXFNonSpringServlet() {
			@Override
			protected void loadBus(ServletConfig servletConfig) {
				// The bus must exist before the JAX-RS server factory is bound to it.
				super.loadBus(servletConfig);
				JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
				factory.setBus(getBus());
				factory.setAddress("/");
				factory.setServiceBean(new FailingResource());
				// 오류를 컨테이너로 넘기지 않고 CXF 가 500 응답으로 바꾼다 (servlet 인터셉터가 아니라 createFault 가 남기게)
				factory.setProperties(java.util.Collections.singletonMap("org.apache.cxf.propagate.exception", false));
				// create publishes the endpoint on the servlet's bus.
				factory.create();
			}
		});
		context.addServletMappingDecoded("/cxf/*", "cxf");
		tomcat.start();
		// Prints the port from the argument, which callers wait for.
		System.out.println("Framework application listening on port " + args[0]);
		tomcat.getServer().await();
	}

	/** MyBatis 매퍼, iBatis SqlMap 세션, Spring Batch job 하나 (step 하나), JNDI lookup. */
	public static class FrameworksServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// DB_CLOSE_DELAY=-1 keeps the frameworks in-memory database between requests.
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL("jdbc:h2:mem:frameworks;DB_CLOSE_DELAY=-1");
			try {
				// MyBatis is configured in code with JDBC-managed transactions over the H2 data
				// source.
				Configuration configuration = new Configuration(new Environment("h2", new JdbcTransactionFactory(), dataSource));
				configuration.addMapper(OneMapper.class);
				int one;
				// try-with-resources closes the session; the mapper call runs SELECT 1.
				try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession()) {
					one = session.getMapper(OneMapper.class).one();
				}

				// The iBatis client is built from an inline XML config, with a separate in-memory
				// database and its statements loaded from a class-path sqlMap resource.
				SqlMapClient client = SqlMapClientBuilder.buildSqlMapClient(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<!DOCTYPE sqlMapConfig PUBLIC \"-//ibatis.apache.org//DTD SQL Map Config 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-config-2.dtd\">"
						+ "<sqlMapConfig><transactionManager type=\"JDBC\"><dataSource type=\"SIMPLE\">"
						+ "<property name=\"JDBC.Driver\" value=\"org.h2.Driver\"/><property name=\"JDBC.ConnectionURL\" value=\"jdbc:h2:mem:sqlmap\"/>"
						+ "<property name=\"JDBC.Username\" value=\"sa\"/><property name=\"JDBC.Password\" value=\"\"/>"
						+ "</dataSource></transactionManager><sqlMap resource=\"com/bradarex/khan/example/one-sqlmap.xml\"/></sqlMapConfig>"));
				SqlMapSession sqlMapSession = client.openSession();
				// Adds the iBatis result to the MyBatis one, so when both work the response shows
				// "mybatis+ibatis 2".
				one += (Integer) sqlMapSession.queryForObject("one");
				sqlMapSession.close();

				// An in-memory map repository with a no-op transaction manager, so the job needs
				// no database.
				JobRepository repository = new MapJobRepositoryFactoryBean(new ResourcelessTransactionManager()).getObject();
				Job job = new JobBuilderFactory(repository).get("importJob")
						.start(new StepBuilderFactory(repository, new ResourcelessTransactionManager()).get("load")
								.tasklet((contribution, chunkContext) -> RepeatStatus.FINISHED).build())
						.build();
				SimpleJobLauncher launcher = new SimpleJobLauncher();
				launcher.setJobRepository(repository);
				// afterPropertiesSet checks the repository and installs the default synchronous
				// task executor, so run blocks until the job ends.
				launcher.afterPropertiesSet();
				// A fresh nanoTime parameter creates a new job instance on every request; reusing
				// identical parameters would hit the already completed instance.
				JobExecution execution = launcher.run(job, new JobParametersBuilder().addLong("run", System.nanoTime()).toJobParameters());

				Object greeting = new InitialContext().lookup("java:comp/env/greeting");
				// When everything succeeds this prints "mybatis+ibatis 2 batch COMPLETED jndi
				// hello".
				response.getWriter().println("mybatis+ibatis " + one + " batch " + execution.getStatus() + " jndi " + greeting);
			} catch (Exception e) {
				// Any failure in the four steps surfaces as an IOException thrown from doGet.
				throw new IOException(e);
			}
		}
	}

	public interface OneMapper {
		/**
		 * The query is given in the annotation, so no mapper XML is needed.
		 */
		@Select("SELECT 1")
		int one();
	}

	@Path("/")
	public static class FailingResource {
		@GET
		@Path("fail")
		public String fail() {
			// The servlet setup disables exception propagation, so CXF answers with a 500 itself.
			throw new IllegalStateException("cxf service failed");
		}
	}
}
