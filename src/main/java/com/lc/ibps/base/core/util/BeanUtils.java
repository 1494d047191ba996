/*
 * Emptiness checks delegate to Spring's ObjectUtils, so a whitespace-only string such as " " is
 * not empty.
 */
package com.lc.ibps.base.core.util;

import org.springframework.util.ObjectUtils;

public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map或空数组为空
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtils.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
