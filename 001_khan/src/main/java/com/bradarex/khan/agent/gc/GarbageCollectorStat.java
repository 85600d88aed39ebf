package com.bradarex.khan.agent.gc;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GC 수행횟수 및 수행시간 변경 정보를 관리하는 데이터 클래스이다.
 */
public class GarbageCollectorStat implements JSONStreamAware {
	/** 빈 리스트 */
	public static final List EMPTY_LIST = new ArrayList(0);

	/** GC 이름 */
	private String name;

	/** 총 수행횟수 */
	private long collectionCount;
	/** 총 실행시간 */
	private long collectionTime;
	/** 직전 기간 동안 수행횟수가 변경된 값 */
	private long countDelta;
	/** 직전 기간 동안 수행시간이 변경된 값 */
	private long timeDelta;

	/** 생성자 */
	public GarbageCollectorStat(GarbageCollectorMXBean bean) {
		// The constructor seeds only the totals. The name stays null until update runs, so the
		// first update's deltas count from construction time.
		this.collectionCount = bean.getCollectionCount();
		this.collectionTime = bean.getCollectionTime();
	}

	/** 변경정보를 업데이트한다. */
	public void update(GarbageCollectorMXBean bean) {
		this.name = bean.getName();
		long lastCount = this.collectionCount;
		long lastTime = this.collectionTime;
		this.collectionCount = bean.getCollectionCount();
		this.collectionTime = bean.getCollectionTime();
		// Deltas are the change since the previous update. For example, a count of 10 followed by
		// 13 gives a countDelta of 3.
		this.countDelta = collectionCount - lastCount;
		this.timeDelta = collectionTime - lastTime;
	}

	/** 값 리스트를 반환한다. */
	public List getValues() {
		return Arrays.asList(this.name, this.countDelta, this.timeDelta);
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		// A null name means update has never run, so an empty array is written instead of nulls.
		List list = this.name == null ? EMPTY_LIST : Arrays.asList(name, countDelta, timeDelta);
		JSONArray.writeJSONString(list, out);
	}
}
