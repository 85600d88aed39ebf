package com.bradarex.khan.license.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 라이선스 시작/만료 시각을 분 단위(yyyy-MM-dd HH:mm)로 표시한다.
 */
public class MinuteFormatter {
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}
}
