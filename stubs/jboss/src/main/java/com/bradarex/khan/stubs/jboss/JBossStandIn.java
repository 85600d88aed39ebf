/*
 * Stand-in for a JBoss AS 7 management interface (no AS 7 runs on JDK 17). It listens on loopback
 * where the AS native management port would (9999 of a standalone server or a domain controller)
 * and on the remoting port of each started domain server, answers the management operations of
 * 005_monitoring's CLICollector from a small model file, and carries JMX over Remoting
 * (service:jmx:remoting-jmx://host:port) for its MBeanCollector. The protocol work is done by
 * JBoss Remoting, Elytron, wildfly-controller's ModelControllerClientOperationHandler and
 * remoting-jmx's RemotingConnectorServer; this file is the glue.
 *
 * java com.bradarex.khan.stubs.jboss.JBossStandIn <model.dmr> <port> <username> <password>
 */
package com.bradarex.khan.stubs.jboss;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.jboss.as.controller.remote.ModelControllerClientOperationHandler;
import org.jboss.as.controller.remote.ResponseAttachmentInputStreamSupport;
import org.jboss.as.protocol.mgmt.ManagementChannelHandler;
import org.jboss.as.protocol.mgmt.ManagementClientChannelStrategy;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.Property;
import org.jboss.remoting3.Channel;
import org.jboss.remoting3.Endpoint;
import org.jboss.remoting3.OpenListener;
import org.jboss.remoting3.spi.ExternalConnectionProvider;
import org.jboss.remotingjmx.RemotingConnectorServer;
import org.wildfly.security.auth.permission.LoginPermission;
import org.wildfly.security.auth.realm.SimpleMapBackedSecurityRealm;
import org.wildfly.security.auth.realm.SimpleRealmEntry;
import org.wildfly.security.auth.server.MechanismConfiguration;
import org.wildfly.security.auth.server.MechanismConfigurationSelector;
import org.wildfly.security.auth.server.MechanismRealmConfiguration;
import org.wildfly.security.auth.server.SaslAuthenticationFactory;
import org.wildfly.security.auth.server.SecurityDomain;
import org.wildfly.security.authz.PermissionMapper;
import org.wildfly.security.credential.PasswordCredential;
import org.wildfly.security.password.WildFlyElytronPasswordProvider;
import org.wildfly.security.password.interfaces.ClearPassword;
import org.wildfly.security.permission.PermissionVerifier;
import org.wildfly.security.sasl.digest.DigestServerFactory;
import org.wildfly.security.sasl.util.AbstractDelegatingSaslServerFactory;
import org.wildfly.security.sasl.util.FilterMechanismSaslServerFactory;
import org.xnio.OptionMap;
import org.xnio.StreamConnection;
import org.xnio.XnioWorker;
import org.xnio.channels.Channels;
import org.xnio.conduits.ConduitStreamSourceChannel;

public class JBossStandIn {
	private static final String REALM = "ManagementRealm";
	/** The remote+http handshake's constant (JBoss Remoting's HttpUpgradeConnectionProvider). */
	private static final String MAGIC_NUMBER = "CF70DEB8-70F9-4FBA-8B4F-DFC3E723B4CD";

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: JBossStandIn <model.dmr> <port> <username> <password>");
			System.exit(2);
		}
		// Expressions such as ${jboss.remoting.port:4447} take -D system properties.
		final ModelNode model = ModelNode.fromString(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).resolve();
		int port = Integer.parseInt(args[1]);
		SaslAuthenticationFactory sasl = sasl(args[2], args[3]);

		// The management port: the operations on the whole model, and JMX on the platform
		// MBeanServer with the root's resources as a standalone server's.
		Endpoint endpoint = listen(port, sasl);
		final ExecutorService executor = Executors.newCachedThreadPool();
		final StandInController controller = new StandInController(model);
		endpoint.registerService("management", new OpenListener() {
			public void channelOpened(Channel channel) {
				ManagementChannelHandler handler = new ManagementChannelHandler(ManagementClientChannelStrategy.create(channel), executor);
				handler.addHandlerFactory(new ModelControllerClientOperationHandler(controller, handler, new ResponseAttachmentInputStreamSupport(), executor));
				channel.receiveMessage(handler.getReceiver());
			}

			public void registrationTerminated() {
			}
		}, OptionMap.EMPTY);
		MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
		ResourceMBean.register(platform, bind(model.clone(), 0), "");
		new RemotingConnectorServer(platform, endpoint).start();

		// A domain: each started server on its own remoting port (the binding group's "remoting"
		// port plus the server's offset) with its own MBeans: host=*/server=<name> of the model
		// and the socket bindings of its group, bound at port plus offset.
		for (Property host : model.get("host").asPropertyListOrEmpty()) {
			for (Property config : host.getValue().get("server-config").asPropertyListOrEmpty()) {
				ModelNode c = config.getValue();
				if (!"STARTED".equals(c.get("status").asString())) continue;
				String group = c.hasDefined("socket-binding-group") ? c.get("socket-binding-group").asString()
						: model.get("server-group", c.get("group").asString(), "socket-binding-group").asString();
				int offset = c.get("socket-binding-port-offset").asInt(0);
				ModelNode server = host.getValue().get("server", config.getName()).clone();
				server.get("socket-binding-group", group).set(model.get("socket-binding-group", group));
				MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
				// java.lang:* of this JVM, as the platform MBeanServer has them
				mbeans.registerMBean(new StandardMBean(ManagementFactory.getPlatformMXBean(UnixOperatingSystemMXBean.class), UnixOperatingSystemMXBean.class, true), new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME));
				mbeans.registerMBean(new StandardMBean(ManagementFactory.getMemoryMXBean(), MemoryMXBean.class, true), new ObjectName(ManagementFactory.MEMORY_MXBEAN_NAME));
				ResourceMBean.register(mbeans, bind(server, offset), "");
				int remoting = model.get("socket-binding-group", group, "socket-binding", "remoting", "port").asInt() + offset;
				new RemotingConnectorServer(mbeans, listen(remoting, sasl)).start();
				System.out.println("server " + host.getName() + "/" + config.getName() + " on port " + remoting);
			}
		}
		System.out.println("JBoss stand-in listening on port " + port);
		// Remoting's threads are daemons: the stand-in runs until it is stopped.
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Sets each socket binding's bound-port to its port plus the offset. */
	private static ModelNode bind(ModelNode server, int offset) {
		for (Property group : server.get("socket-binding-group").asPropertyListOrEmpty()) {
			for (Property binding : group.getValue().get("socket-binding").asPropertyListOrEmpty()) {
				if (binding.getValue().hasDefined("port")) {
					server.get("socket-binding-group", group.getName(), "socket-binding", binding.getName(), "bound-port").set(binding.getValue().get("port").asInt() + offset);
				}
			}
		}
		return server;
	}

	/** DIGEST-MD5 against the one user, in the realm AS 7's management interfaces use. */
	private static SaslAuthenticationFactory sasl(String username, String password) {
		// the digest is worked out from the clear password through Elytron's password provider
		Security.addProvider(WildFlyElytronPasswordProvider.getInstance());
		SimpleMapBackedSecurityRealm realm = new SimpleMapBackedSecurityRealm();
		realm.setIdentityMap(Collections.singletonMap(username, new SimpleRealmEntry(Collections.singletonList(
				new PasswordCredential(ClearPassword.createRaw(ClearPassword.ALGORITHM_CLEAR, password.toCharArray()))))));
		SecurityDomain.Builder domain = SecurityDomain.builder();
		domain.addRealm(REALM, realm).build();
		domain.setDefaultRealmName(REALM);
		domain.setPermissionMapper(PermissionMapper.createConstant(PermissionVerifier.from(new LoginPermission())));
		return SaslAuthenticationFactory.builder().setSecurityDomain(domain.build()).setFactory(new AbstractDelegatingSaslServerFactory(new FilterMechanismSaslServerFactory(new DigestServerFactory(), true, "DIGEST-MD5")) {
					// unbound: the management client names the host by its address, the JMX client as given
					public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> properties, CallbackHandler handler) throws SaslException {
						return delegate.createSaslServer(mechanism, protocol, null, properties, handler);
					}
				})
				.setMechanismConfigurationSelector(MechanismConfigurationSelector.constantSelector(MechanismConfiguration.builder()
						.addMechanismRealm(MechanismRealmConfiguration.builder().setRealmName(REALM).build()).build()))
				.build();
	}

	/**
	 * A Remoting endpoint listening on loopback at the port. A client of the native protocol waits
	 * for the server's greeting; wildfly-controller-client on any port but 9999 speaks remote+http
	 * and first sends an HTTP upgrade request, answered here as WildFly's HTTP management port
	 * does. Both then go to Remoting's connection adaptor.
	 */
	private static Endpoint listen(int port, SaslAuthenticationFactory sasl) throws Exception {
		Endpoint endpoint = Endpoint.builder().setEndpointName("jboss-stand-in").build();
		final Consumer<StreamConnection> adaptor = endpoint.getConnectionProviderInterface("remote+http", ExternalConnectionProvider.class)
				.createConnectionAdaptor(OptionMap.EMPTY, sasl);
		final XnioWorker worker = endpoint.getXnioWorker();
		worker.createStreamConnectionServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), server -> {
			try {
				StreamConnection accepted;
				while ((accepted = server.accept()) != null) {
					final StreamConnection connection = accepted;
					worker.execute(() -> accept(connection, adaptor));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, OptionMap.EMPTY).resumeAccepts();
		return endpoint;
	}

	private static void accept(StreamConnection connection, Consumer<StreamConnection> adaptor) {
		try {
			ConduitStreamSourceChannel in = connection.getSourceChannel();
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			String request = "";
			in.awaitReadable(1, TimeUnit.SECONDS);
			int read;
			while ((read = in.read(buffer)) > 0 || (read == 0 && buffer.position() > 0)) {
				request = new String(buffer.array(), 0, buffer.position(), StandardCharsets.ISO_8859_1);
				if (request.contains("\r\n\r\n")) break;
				in.awaitReadable(1, TimeUnit.SECONDS);
			}
			if (request.length() > 0) {
				String key = request.replaceAll("(?is).*\r\nSec-JbossRemoting-Key:\\s*([^\r\n]*).*", "$1").trim();
				String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest((key + MAGIC_NUMBER).getBytes(StandardCharsets.UTF_8)));
				Channels.writeBlocking(connection.getSinkChannel(), ByteBuffer.wrap(("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\n"
						+ "Upgrade: jboss-remoting\r\nSec-JbossRemoting-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));
				Channels.flushBlocking(connection.getSinkChannel());
			}
			adaptor.accept(connection);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				connection.close();
			} catch (Exception ignored) {
			}
		}
	}
}
