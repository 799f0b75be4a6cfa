/*
 * Converts between JSON text and Java objects through one ObjectMapper that ignores unknown
 * properties and reads empty strings as null objects. Each read and write method is synchronized
 * on the instance, logs any caught failure and returns null instead of throwing, so callers must
 * check for null. getInstance lazily builds one shared instance with the default constructor.
 */
package com.telvenor.ic.base.util;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

public class JacksonUtil {
	private static final String TAG = LogUtil.makeLogTag(JacksonUtil.class);
	/**
	 * Used by every conversion method of this instance; because those methods are synchronized,
	 * they never use it at the same time.
	 */
	private ObjectMapper objectMapper;
	private static JacksonUtil instance;

	public static JacksonUtil getInstance() {
		if (instance == null) {
			instance = new JacksonUtil();
		}
		return instance;
	}

	public JacksonUtil() {
		objectMapper = new ObjectMapper();
		// An empty JSON string given where an object is expected becomes null rather than a
		// mapping error.
		objectMapper.configure(
				DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		// Input fields with no matching Java property are skipped, so extra fields do not fail the
		// read.
		objectMapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public JacksonUtil(JsonSerialize.Inclusion inclusion) {

	}

	public synchronized <T> T readValue(String content, Class<T> valueType) {
		T t = null;
		// Null or empty content is not parsed and yields null.
		if (!TextUtils.isEmpty(content)) {
			try {
				t = objectMapper.readValue(content, valueType);
			} catch (JsonParseException e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			} catch (JsonMappingException e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			}
		}

		return t;
	}

	public synchronized <T> T readValue(String content,
			TypeReference<T> typeReference) {
		T t = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				t = objectMapper.readValue(content, typeReference);
			} catch (JsonParseException e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			} catch (JsonMappingException e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
				LogUtil.w(TAG, content);
			}
		}

		return t;
	}

	public synchronized String writeValueAsString(Object object) {
		String result = null;
		if (object != null) {
			try {
				result = objectMapper.writeValueAsString(object);
			} catch (JsonGenerationException e) {
				LogUtil.e(TAG, e.getMessage());
			} catch (JsonMappingException e) {
				LogUtil.e(TAG, e.getMessage());
			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}
		return result;
	}
}
