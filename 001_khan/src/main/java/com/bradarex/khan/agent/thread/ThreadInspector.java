/*
 * Finds live threads by id to support active-transaction views and thread control. getAllThreads
 * lists every thread from the root thread group. fillActiveTransactions matches each
 * ActiveTransaction to its thread by id and fills in the stack text from dumpThread and the thread
 * state. It then reads that thread's ThreadLocal map through reflection to add the last query, its
 * parameters and the trace held in a TransactionStore. controlThread applies interrupt, suspend,
 * resume or stop to the matching thread and returns a status code.
 */
package com.bradarex.khan.agent.thread;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.util.HexUtils;
import com.bradarex.khan.agent.tracers.db.PrepareStatementTracer;
import com.bradarex.khan.agent.tracers.db.StatementTracer;
import com.bradarex.khan.agent.transaction.ActiveTransaction;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.transaction.TransactionTrace;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.util.List;

public class ThreadInspector {
	private Logger2 LOG = LoggerFactory2.getLogger();

	public Thread[] getAllThreads() {
		// Starting capacity, doubled until one pass leaves at least one slot free.
		int size = 256;

		ThreadGroup tg = Thread.currentThread().getThreadGroup();

		// Walks up to the root group so that enumerate, which recurses into subgroups, sees
		// threads from every group and not only the caller's.
		while (true) {
			ThreadGroup parent = tg.getParent();
			if (parent == null) {
				break;
			}
			tg = parent;
		}

		while (true) {
			Thread[] list = new Thread[size];
			int count = tg.enumerate(list);
			// enumerate drops threads that do not fit, so a full array proves nothing; only a
			// count below capacity shows every thread fit. With 300 threads, the 256-slot pass is
			// full, so the loop retries with 512 and returns at count 300, leaving trailing slots
			// null.
			if (count < size) {
				return list;
			}
			size *= 2;
		}
	}

	/**
	 * ActiveTransaction들에 대해서 쓰레드의 스택 정보들을 조회한다.
	 */
	public void fillActiveTransactions(List transactionList) {
		Thread[] allThreads = getAllThreads();

		// This is the array length, which includes the null slots past the enumerated count.
		int size = allThreads.length;

		for (Object currentTransaction : transactionList) {
			ActiveTransaction transaction = (ActiveTransaction) currentTransaction;
			Thread currentThread;
			for (int seek = 0; seek < size; seek++) {
				currentThread = allThreads[seek];

				if (currentThread != null && transaction != null) {
					if (currentThread.getId() == transaction.getThreadId()) {
						transaction.setStack(dumpThread(currentThread));
						transaction.setState(currentThread.getState().toString());

						try {
							// Any reflective failure in this block goes to the catch below, which
							// logs it; the stack and state set just above are kept.
							Field threadLocal = Thread.class.getDeclaredField("threadLocals");
							threadLocal.setAccessible(true);
							// A thread that never set a ThreadLocal has a null map, and reading
							// table from null throws, which also lands in the catch.
							Object threadLocalMap = threadLocal.get(currentThread);

							Class threadLocalMapClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
							Class entryClass = null;
							Field tableField = threadLocalMapClass.getDeclaredField("table");
							tableField.setAccessible(true);
							Object tableEntryArray = tableField.get(threadLocalMap);

							StatementTracer statementTracer;

							int length = Array.getLength(tableEntryArray);
							// The table is an open-addressed hash array, so its empty slots are
							// null and are skipped.
							for (int i = 0; i < length; i++) {
								Object entry = Array.get(tableEntryArray, i);
								TransactionStore cachedData;
								if (entry != null) {
                                    Field valueField;

									entryClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap$Entry");
									valueField = entryClass.getDeclaredField("value");
									valueField.setAccessible(true);

									Object threadLocalValue = valueField.get(entry);
									if (threadLocalValue != null) {
										// Matches on the exact class name, so a subclass of
										// TransactionStore is not picked up.
										if (threadLocalValue.getClass().getName().equals("com.bradarex.khan.agent.transaction.TransactionStore")) {
											cachedData = (TransactionStore) threadLocalValue;

											if (cachedData.lastOpenTracer instanceof PrepareStatementTracer) {
												transaction.setLastQuery(((PrepareStatementTracer) cachedData.lastOpenTracer).getQuery());
											} else if (cachedData.lastOpenTracer instanceof StatementTracer) {
												statementTracer = (StatementTracer) cachedData.lastOpenTracer;
												PreparedStatement ps = (PreparedStatement) statementTracer.getStatement();
												transaction.setLastQuery(statementTracer.getSql(ps));
												transaction.setLastSqlParam(statementTracer.getParameters(ps));
											}

											// Set for every TransactionStore found, whatever its
											// last open tracer is. If the map holds more than one
											// store, the last one in table order overwrites the
											// earlier query and trace.
											transaction.setTrace(new TransactionTrace(cachedData.rootTracer, false));
										}
									}
								}
							}
						} catch (Exception e) {
							LOG.error("Error : Can't get Active Transaction, " + e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Thread에 대한 StackTrace 정보를 문자열로 변환한다.
	 *
	 * @param currentThread 쓰레드
	 * @return 스택 정보
	 */
	public String dumpThread(Thread currentThread) {
		StringBuffer sb = new StringBuffer();

		// The stack is captured before the state is read, so for a running thread the two may come
		// from slightly different moments.
		StackTraceElement[] trace = currentThread.getStackTrace();

		String STACK = "    ";
		// The header line follows a jstack-like layout: quoted name, "#" plus id, daemon flag,
		// priority, then the Java thread id in hex as tid, and the state.
		sb.append("\"" + currentThread.getName() + "\" #" + currentThread.getId() + (currentThread.isDaemon() ? " deamon" : "") + " prio=" + currentThread.getPriority() + " tid=" + HexUtils.toHex(currentThread.getId()) + " " + currentThread.getState().toString().toUpperCase() + "\n");

		Thread.State state = currentThread.getState();
		sb.append("   java.lang.Thread.State: ");
		// Thread.State does not override toString, so this prints e.g. "RUNNABLE (RUNNABLE)".
		sb.append(state.name() + " (" + state.toString() + ")\n");

		for (StackTraceElement aTrace : trace) {
			sb.append(STACK);
			sb.append(aTrace.toString());
			sb.append("\n");
		}
		sb.append("\n");

		return sb.toString();
	}

	/**
	 * ActiveTransaction에 대해서 쓰레드의 상태를 변경한다.
	 *
	 * @param transaction
	 * @param action      : interrupt, suspend, resume, stop
	 * @return
	 */
	public int controlThread(ActiveTransaction transaction, String action) {
		// Returns 0 when a thread with the transaction's id was found and no exception arose, -1
		// when no thread has that id, and -999 when an action throws.
		int result = 0;

		boolean isTransactionExist = false;

		Thread[] allThreads = getAllThreads();
		int size = allThreads.length;

		Thread currentThread;

		try {
			for (int seek = 0; seek < size; seek++) {
				currentThread = allThreads[seek];
				if (currentThread != null && currentThread.getId() == transaction.getThreadId()) {
					isTransactionExist = true;

					// An action other than the four listed leaves the thread untouched but still
					// returns 0.
					if ("suspend".equals(action)) {
						currentThread.suspend();
					} else if ("interrupt".equals(action)) {
						currentThread.interrupt();
					} else if ("stop".equals(action)) {
						currentThread.stop();
					} else if ("resume".equals(action)) {
						currentThread.resume();
					}
				}
			}

			if (!isTransactionExist) {
				return -1;
			}
		} catch (Exception e) {
			LOG.error("Error : ThreadController", e);
			result = -999;
		}

		return result;
	}
}
