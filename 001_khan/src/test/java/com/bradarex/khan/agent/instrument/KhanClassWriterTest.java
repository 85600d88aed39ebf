package com.bradarex.khan.agent.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.transaction.TransactionStore;

import java.io.InputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * KhanClassWriter 가 트랜잭션의 클래스 로더로 읽은 클래스 바이트에서 공통 상위 클래스를 구한다.
 */
class KhanClassWriterTest {

	@AfterEach
	void clearStore() {
		TransactionStore.TRANSACTION_BOOK.remove();
	}

	/** java/util/AbstractCollection 과 java/util/List 의 바이트를 내주지 않는 로더. */
	private static final ClassLoader HIDING = new ClassLoader(null) {
		@Override
		public InputStream getResourceAsStream(String name) {
			if (name.equals("java/util/AbstractCollection.class") || name.equals("java/util/List.class")) {
				return null;
			}
			return ClassLoader.getSystemResourceAsStream(name);
		}
	};

	@Test
	void ancestorWithoutBytesEndsTheSearch() {
		TransactionStore.TRANSACTION_BOOK.get().classLoader = HIDING;
		KhanClassWriter writer = new KhanClassWriter(null, 0);

		// 두 사슬 모두 AbstractCollection 에서 끊기지만 그 아래의 AbstractList 는 같다
		assertEquals("java/util/AbstractList", writer.getCommonSuperClass("java/util/ArrayList", "java/util/LinkedList"));
		// ArrayList 의 List 를 읽을 수 없으면 Deque 를 구현하지 않은 것으로 보고 java/lang/Object 로 물러선다
		assertEquals("java/lang/Object", writer.getCommonSuperClass("java/util/Deque", "java/util/ArrayList"));
	}
}
