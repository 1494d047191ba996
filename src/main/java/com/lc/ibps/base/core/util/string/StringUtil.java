/*
 * Blank means null, empty or only whitespace, as Spring's StringUtils.hasText decides.
 */
package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

public class StringUtil {

	public static boolean isBlank(String str) {
		return !StringUtils.hasText(str);
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
