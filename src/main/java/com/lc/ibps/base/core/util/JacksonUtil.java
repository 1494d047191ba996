/*
 * Maps JSON text to a given class through one shared ObjectMapper. Blank input gives null, and
 * JSON that fails to parse or map becomes an IllegalArgumentException that keeps Jackson's message
 * and cause.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.string.StringUtil;

public class JacksonUtil {

	private final static ObjectMapper mapper = new ObjectMapper();

	/**
	 * JSON转为对象，空白文本返回null，非JSON文本抛出IllegalArgumentException。
	 */
	public static <T> T getDTO(String json, Class<T> clazz) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return mapper.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
