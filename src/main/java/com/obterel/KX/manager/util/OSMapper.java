package com.obterel.KX.manager.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Objects to and from JSON with the same Jackson mapping that the web services use. A value that
 * cannot be mapped gives null.
 */
public class OSMapper {
	private static final Logger LOG = Log.getLogger(OSMapper.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJson(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			LOG.warn("Cannot write {} as JSON: {}", obj.getClass().getName(), e.getMessage());
			return null;
		}
	}

	public static <T> T fromJson(Class<T> clazz, String json) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			LOG.warn("Cannot read {} from JSON: {}", clazz.getName(), e.getMessage());
			return null;
		}
	}
}
