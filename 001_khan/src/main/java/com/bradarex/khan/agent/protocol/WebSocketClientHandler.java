/*
 * Handles the inbound side of the agent's WebSocket connection. It completes the handshake, stores
 * the session token from text replies, and answers binary command packets with diagnostic results.
 * Each command reply goes back on the same channel as an acknowledgement packet. Binary commands
 * cover GC, active transactions, thread control, heap histogram, thread dump, open files and
 * network connections. The handshake promise is created in handlerAdded and completed in
 * channelRead0 or exceptionCaught. closeConnection is the single teardown path; it runs on channel
 * inactivity, on close frames, on errors and on license failure, and it clears the shared
 * SessionToken.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.jvm.GcRunner;
import com.bradarex.khan.agent.jvm.dump.ThreadDumpUtils;
import com.bradarex.khan.agent.heap.HeapHistoCollector;
import com.bradarex.khan.agent.thread.ThreadInspector;
import com.bradarex.khan.agent.transaction.ActiveTransaction;
import com.bradarex.khan.agent.transaction.ActiveTransactions;
import com.bradarex.khan.agent.util.CommandSerializer;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.util.shell.ProcessIdentifier;
import com.bradarex.khan.agent.service.command.Command;
import com.bradarex.khan.agent.service.command.CommandType;
import com.bradarex.khan.agent.io.netty.channel.Channel;
import com.bradarex.khan.agent.io.netty.channel.ChannelFuture;
import com.bradarex.khan.agent.io.netty.channel.ChannelHandlerContext;
import com.bradarex.khan.agent.io.netty.channel.ChannelPromise;
import com.bradarex.khan.agent.io.netty.channel.SimpleChannelInboundHandler;
import com.bradarex.khan.agent.io.netty.handler.codec.http.FullHttpResponse;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.WebSocketFrame;
import com.bradarex.khan.agent.io.netty.util.CharsetUtil;
import com.bradarex.khan.agent.io.netty.util.concurrent.FastThreadLocal;
import com.bradarex.khan.agent.org.apache.commons.exec.CommandLine;
import com.bradarex.khan.agent.org.apache.commons.exec.DefaultExecutor;
import com.bradarex.khan.agent.org.apache.commons.exec.PumpStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class WebSocketClientHandler extends SimpleChannelInboundHandler {
	
	private com.bradarex.khan.agent.logging.Logger2 LOG = com.bradarex.khan.agent.logging.LoggerFactory2.getLogger();

	private final WebSocketClientHandshaker handshaker;
	/**
	 * Created in handlerAdded, so getHandshakeFuture returns null until the handler has been added
	 * to a pipeline.
	 */
	private ChannelPromise handshakePromise;

	public WebSocketClientHandler(WebSocketClientHandshaker handshaker) {
		this.handshaker = handshaker;
	}

	public ChannelFuture getHandshakeFuture() {
		return handshakePromise;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		handshakePromise = ctx.newPromise();

		if(LOG.isDebugEnabled()) {
			LOG.debug("WebSocket handlerAdded");
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		handshaker.handshake(ctx.channel());

		WebSocketService.lastResponseTime = System.currentTimeMillis();
		if(LOG.isDebugEnabled()) {
			LOG.debug("WebSocket channelActive");
		}
		ctx.fireChannelActive();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		if(LOG.isDebugEnabled()) {
			LOG.debug("********** WebSocket Client disconnected! **********");
		}

		if(LOG.isInfoEnabled()) {
			LOG.info("Connection closed.");
		}

		closeConnection(ctx);
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) {
		try {
			Channel ch = ctx.channel();
			// The first inbound message must be the aggregated HTTP upgrade response; finishing
			// the handshake completes the promise that WebSocketClient listens on.
			if (!handshaker.isHandshakeComplete()) {
				handshaker.finishHandshake(ch, (FullHttpResponse) msg);

				if (LOG.isDebugEnabled()) {
					LOG.debug("********** WebSocket Client connected! **********");
				}

				handshakePromise.setSuccess();
				return;
			}

			// After the handshake, any further plain HTTP response is treated as an error and
			// closes the connection through the catch below.
			if (msg instanceof FullHttpResponse) {
				FullHttpResponse response = (FullHttpResponse) msg;
				throw new Exception("Unexpected FullHttpResponse (getStatus=" + response.getStatus() + ", content="
						+ response.content().toString(CharsetUtil.UTF_8) + ')');
			}

			WebSocketFrame frame = (WebSocketFrame) msg;
			if (frame instanceof TextWebSocketFrame) {
				TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
				if (LOG.isDebugEnabled()) {
					LOG.debug("WebSocket Client received message: " + textFrame.text());
				}

				// ---------------------------------------------------------------------------------------
				// 토큰 추출
				// ---------------------------------------------------------------------------------------
				final String inputMessage = textFrame.text();
				if (LOG.isDebugEnabled()) {
					LOG.debug("************************* Received message: " + inputMessage);
				}

				// Text frames carry login replies; any code other than success with a non-empty
				// token, or 500, is logged and otherwise ignored.
				Response res = new Response();
				res.parse(inputMessage);

				String token = res.getToken();
				if (res.getCode() == StatusCodes.CODE_SUCCESS && token != null && !token.equals("")) {
					// ---------------------------------------------------------------------------------------
					// 계정과 로그인 되었음을 통지한다.
					// ---------------------------------------------------------------------------------------
					if (LOG.isInfoEnabled()) {
						LOG.info("INIT RESPONSE_OK sessionId: " + res.getSessionId());
					}
					SessionToken.getInstance().setToken(res.getToken());
					SessionToken.getInstance().setSessionId(res.getSessionId());

				} else if (res.getCode() == 500L) {
					// ---------------------------------------------------------------------------------------
					// 클라이언트에서 사용하는 라이선스가 유효하지 않음
					// ---------------------------------------------------------------------------------------
					if (LOG.isInfoEnabled()) {
						LOG.info("License not found for this agent");
					}
					// The thrown exception is caught by the outer catch, which calls
					// closeConnection again and logs the error.
					closeConnection(ctx);
					throw new Exception("License not found");
				}
			} else if (frame instanceof BinaryWebSocketFrame) {
				
				// Binary frames start with a short type code read by PacketReader; types other
				// than STATS_ACK and ALERT are ignored.
				PacketReader reader = new PacketReader(((BinaryWebSocketFrame) frame).content());
				short type = reader.getType();

				// Heartbeat acknowledgement: only refreshes the last response time.
				if (type == PacketConstants.TYPE_STATS_ACK) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("----- CLIENT_PONG ----");
					}
					WebSocketService.lastResponseTime = System.currentTimeMillis();

				} else if (type == PacketConstants.TYPE_ALERT) {

					// Each ALERT carries a serialized Command; the branch for its type replaces
					// the command code with the matching response code and attaches a map under
					// "out" or "err". An unrecognized command is sent back with only its timestamp
					// changed.
					ThreadInspector threadInspector = new ThreadInspector();
					Command command = Command.parse(reader.getText());
					command.setUpdated(System.currentTimeMillis());

					String os = System.getProperty("os.name");

					if (command.getCommand() == CommandType.COMMAND_NOOP) {

						command.setCommand(CommandType.RESPONSE_NOOP);
					} else if (command.getCommand() == CommandType.COMMAND_GC) {

						GcRunner.runFullGc();

						command.setCommand(CommandType.RESPONSE_GC);
					} else if (command.getCommand() == CommandType.COMMAND_ACTIVE_TRANSACTIONS) {
						List<ActiveTransaction> activeTransactions = ActiveTransactions.listActiveTransactions(System.currentTimeMillis());
						threadInspector.fillActiveTransactions(activeTransactions);

						HashMap<String, Object> param = new HashMap<String, Object>();
						param.put("out", activeTransactions);

						command.setResponse(param);
						command.setCommand(CommandType.RESPONSE_ACTIVE_TRANSACTIONS);

					} else if (command.getCommand() == CommandType.COMMAND_CONTROL_THREAD) {
						// Result stays -1 when no active transaction runs on thread tid; if
						// several match, the last controlThread result wins.
						int result = -1;
						Long tid = (Long) command.getParam().get("tid");
						String control = (String) command.getParam().get("control");

						List<ActiveTransaction> activeTransactions = ActiveTransactions.listActiveTransactions(System.currentTimeMillis());
						for (ActiveTransaction at : activeTransactions) {
							if (at.getThreadId() == tid.longValue()) {
								result = threadInspector.controlThread(at, control);
							}
						}

						HashMap<String, Object> param = new HashMap<String, Object>();
						param.put("out", result);

						command.setResponse(param);
						command.setCommand(CommandType.RESPONSE_CONTROL_THREAD);

					} else if (command.getCommand() == CommandType.COMMAND_HEAP_HISTOGRAM) {
						HashMap<String, Object> param = new HashMap<String, Object>();
						HeapHistoCollector heapHistoCollector = new HeapHistoCollector();
						try {
							// A collection failure still produces RESPONSE_HEAP_HISTOGRAM, with a
							// fixed "err" message instead of "out".
							param.put("out", heapHistoCollector.collectHistogram(System.getProperty("java.home"), 1024L));

							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_HEAP_HISTOGRAM);
						} catch (Exception e) {
							param.put("err", "Can't get jvm heap histogram");
							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_HEAP_HISTOGRAM);
						}

					} else if (command.getCommand() == CommandType.COMMAND_THREAD_DUMP) {
						String curPid = ProcessIdentifier.getProcessId("");
						ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();

						try {
							StringBuffer buffer = new StringBuffer();
							HashMap<String, Object> param = new HashMap<String, Object>();

							String installedJDK = System.getProperty("java.specification.version");
							String javaVendor = System.getProperty("java.vendor");
							// Threaddump 을 먼저 실행시켜 본다
							if (System.getProperty("khan.execute.thread.dump.kill3", "false").equals("true")) {
								// With -Dkhan.execute.thread.dump.kill3=true the process first
								// sends itself SIGQUIT; its output goes into the same buffer that
								// later holds jstack output.
								CommandLine killCommand = new CommandLine("kill");
								killCommand.addArgument("-3");
								killCommand.addArgument(curPid);
								DefaultExecutor executor = new DefaultExecutor();
								PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(errorOutputStream);
								executor.setStreamHandler(pumpStreamHandler);

								executor.execute(killCommand);
							}

							// Parses the specification version as a number, so "1.5" is 1.5, "1.8"
							// is 1.8 and "11" is 11.0; Java 1.5 or an IBM VM uses the in-process
							// dump instead of jstack.
							if (Double.parseDouble(installedJDK) == 1.5 || javaVendor.startsWith("IBM")) {
								param.put("out", ThreadDumpUtils.dumpAllThreads());
							} else {
								CommandLine commandLine = null;

								String jstack = null;
								String javaHome = System.getenv("JAVA_HOME");

								// Uses $JAVA_HOME/bin/jstack when JAVA_HOME is set and otherwise
								// relies on jstack being on the PATH.
								if (!StringUtils.isEmptyString(javaHome)) {
									jstack = javaHome + "/bin/jstack";
								} else {
									jstack = "jstack";
								}

								commandLine = new CommandLine(jstack);
								commandLine.addArgument("-l");
								commandLine.addArgument(curPid);

								DefaultExecutor executor = new DefaultExecutor();
								PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(errorOutputStream);
								executor.setStreamHandler(pumpStreamHandler);

								int exitCode = executor.execute(commandLine);
								String output = errorOutputStream.toString();

								// Falls back to the in-process dump when jstack exits non-zero or
								// prints nothing.
								if (exitCode == 0 && !StringUtils.isEmptyString(output)) {
									param.put("out", output);
								} else {
									param.put("out", ThreadDumpUtils.dumpAllThreads());
								}
							}
							param.put("activeThread", ActiveTransactions.listActiveTransactions(System.currentTimeMillis()));

							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_THREAD_DUMP);
						} catch (IOException e) {
							// Only IOException is handled here; the reply still carries an
							// in-process dump and the active transactions.
							if (LOG.isErrorEnabled()) {
								LOG.error("Can't get thread dump", e);
							}

							HashMap<String, Object> param = new HashMap<String, Object>();
							param.put("out", ThreadDumpUtils.dumpAllThreads());
							param.put("activeThread", ActiveTransactions.listActiveTransactions(System.currentTimeMillis()));

							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_THREAD_DUMP);
						} finally {
							if (errorOutputStream != null) {
								try {
									errorOutputStream.close();
								} catch (Exception exIgnore) {
								}
							}
						}
					} else if (command.getCommand() == CommandType.COMMAND_LSOF) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("COMMAND_LSOF");
						}
						String curPid = ProcessIdentifier.getProcessId("");

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						try {
							String program = "lsof";
							// On Windows the "handle" tool is run with the same "-p <pid>"
							// arguments in place of lsof.
							if (os.toUpperCase().startsWith("WIN")) {
								program = "handle";
							}

							CommandLine commandLine = new CommandLine(program);
							commandLine.addArgument("-p");
							commandLine.addArgument(curPid);

							DefaultExecutor executor = new DefaultExecutor();
							PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(outputStream);
							executor.setStreamHandler(pumpStreamHandler);
							int exitCode = executor.execute(commandLine);
							HashMap<String, Object> param = new HashMap<String, Object>();
							// lsof: no pwd entry for UID 935
							String cleansed = outputStream.toString().replaceAll("lsof: no pwd entry for UID .{2,10}\n",
									"");
							// When the exit code is non-zero, no response is attached and the
							// command goes back with its original code.
							if (exitCode == 0) {
								param.put("out", cleansed);
								command.setResponse(param);
								command.setCommand(CommandType.RESPONSE_LSOF);

							}

						} catch (Exception e) {
							if (LOG.isErrorEnabled()) {
								LOG.error("COMMAND_LSOF", e);
							}
							HashMap<String, Object> param = new HashMap<String, Object>();
							param.put("err", "Can't get lsof : " + e.getMessage());
							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_LSOF);
						} finally {
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (Exception exIgnore) {
								}
							}
						}
					} else if (command.getCommand() == CommandType.COMMAND_NETSTAT) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("COMMAND_NETSTAT");
						}
						String curPid = ProcessIdentifier.getProcessId("");

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						try {
							String netstat = "netstat";
							String alpineJavaVersion = System.getenv("JAVA_ALPINE_VERSION");
							// When JAVA_ALPINE_VERSION is set, netstat is run as a busybox applet,
							// so "netstat" becomes busybox's first argument on Linux.
							if (!StringUtils.isEmptyString(alpineJavaVersion)) {
								netstat = "busybox";
							}
							CommandLine netstatCommand = new CommandLine(netstat);
							// On Linux only this process's lines are kept ("<pid>/java", or "<pid>" under
							// busybox), as a grep of the output would keep them.
							String lineFilter = null;
							// The exit code is not checked; whatever output was captured is
							// returned.
							if (os.toUpperCase().startsWith("WIN")) {
								netstatCommand.addArgument("-nao");
							} else if (os.toUpperCase().startsWith("LINUX")) {
								if (!StringUtils.isEmptyString(alpineJavaVersion)) {
									netstatCommand.addArgument("netstat");
								}
								netstatCommand.addArgument("-nap");
								lineFilter = StringUtils.isEmptyString(alpineJavaVersion) ? curPid + "/java" : curPid;

							} else {
								netstatCommand.addArgument("-na");
							}

							DefaultExecutor executor = new DefaultExecutor();
							PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(outputStream);
							executor.setStreamHandler(pumpStreamHandler);
							executor.execute(netstatCommand);

							String out = outputStream.toString();
							// Keeps only lines containing the filter; for pid 1234 on a non-Alpine
							// Linux that is lines containing "1234/java".
							if (lineFilter != null) {
								StringBuilder lines = new StringBuilder();
								for (String line : out.split("\n")) {
									if (line.contains(lineFilter)) {
										lines.append(line).append('\n');
									}
								}
								out = lines.toString();
							}
							HashMap<String, Object> param = new HashMap<String, Object>();
							param.put("out", out);
							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_NETSTAT);
						} catch (IOException e) {
							if (LOG.isErrorEnabled()) {
								LOG.error("COMMAND_NETSTAT", e);
							}
							HashMap<String, Object> param = new HashMap<String, Object>();
							param.put("err", "Can't get netstat : " + e.getMessage());
							command.setResponse(param);
							command.setCommand(CommandType.RESPONSE_NETSTAT);
						} finally {
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (Exception exIgnore) {
								}
							}
						}
					}

					// Every ALERT, handled or not, gets exactly one ALERT_ACK reply carrying the
					// serialized command.
					PacketWriter alertWriter = new PacketWriter();
					alertWriter.writeShort(PacketConstants.TYPE_ALERT_ACK);

					// UTF-8로 처리할 필요가 없는 경우
					String charset = KhanAgent.agentConfig.getCharsetEncoding();
					// Same charset rule as WebSocketClient.send, applied here to
					// active-transaction responses only.
					if (!charset.equals("UTF-8") && command.getCommand() == CommandType.RESPONSE_ACTIVE_TRANSACTIONS) {
						alertWriter.writeData(StringUtils.toUtf8Bytes(CommandSerializer.serialize(command), charset));
					} else {
						alertWriter.writeData(CommandSerializer.serialize(command).getBytes());
					}

					ch.writeAndFlush(new BinaryWebSocketFrame(alertWriter.getByteBuf()));

				}
			} else if (frame instanceof PingWebSocketFrame) {
				// retain() is needed because SimpleChannelInboundHandler releases the ping frame
				// after this method returns, while the pong reuses its buffer.
				ch.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));

				if (LOG.isDebugEnabled()) {
					LOG.debug("WebSocket Client received ping");
				}
			} else if (frame instanceof CloseWebSocketFrame) {
				if (LOG.isInfoEnabled()) {
					LOG.info("WebSocket Client received closing");
				}
				closeConnection(ctx);
			}

		} catch (Exception e) {
			// Closes first and logs afterwards, so the connection is torn down even if logging
			// fails.
			closeConnection(ctx);
			LOG.error("WebSocket Error", e);
			LOG.error("ctx close");
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		if (LOG.isErrorEnabled()) {
			LOG.error("Exception:" + cause.getMessage());
		}

		if (!handshakePromise.isDone()) {
			handshakePromise.setFailure(cause);
		}

		closeConnection(ctx);
	}

	/**
	 * Clearing the token first makes hasToken false before the channel goes down; the method is
	 * called repeatedly for one connection and relies on close being harmless on an already closed
	 * channel.
	 */
	public void closeConnection(ChannelHandlerContext ctx) {
		SessionToken.getInstance().clearToken();
		ctx.channel().disconnect();
		ctx.channel().deregister();
		ctx.channel().close();

		ctx.disconnect();
		ctx.close();

		// Runs on the event loop thread handling this channel and clears only that thread's fast
		// thread-local values.
		FastThreadLocal.removeAll();
	}
}
