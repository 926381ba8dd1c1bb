/*
 * Wraps one shared, preconfigured Jackson ObjectMapper. JSON fields without a matching property
 * are skipped, and other parse errors propagate to the caller.
 */
package com.melrafen.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON转对象（忽略未知字段）
 */
public class JacksonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static <T> T json2pojo(String json, Class<T> clazz) throws Exception {
		return MAPPER.readValue(json, clazz);
	}
}
