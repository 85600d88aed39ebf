package com.bradarex.khan.license.util;

/**
 * 라이선스 JSON의 숫자 값을 변환한다. 에이전트의 NumberUtils.toInteger/toLong과 같은 동작
 * (null은 0, Long은 좁히고 Double은 잘라내며, 그 밖의 형은 ClassCastException).
 */
public class Converters {
	public static Integer toInteger(Object number) {
		if(number == null) return Integer.valueOf(0);
		if(number instanceof Integer) return (Integer) number;
		if(number instanceof Long) return ((Long) number).intValue();
		return ((Double) number).intValue();
	}

	public static Long toLong(Object number) {
		if(number == null) return Long.valueOf(0);
		if(number instanceof Integer) return ((Integer) number).longValue();
		if(number instanceof Long) return (Long) number;
		return ((Double) number).longValue();
	}
}
