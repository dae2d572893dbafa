/*
 * Reads one field of a JSON object reply as text, using Gson's tree parser.
 */
package com.fenravia.echengma.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 从服务端返回的 JSON 对象中取出一个字段的文本
 */
public class MyGsonUtils {
	
	/**
	 * 返回 key 对应的值的文本; 没有这个 key 或值为 null 时返回 null
	 */
	public static String parseJsonWithGson(String json, String key) {
		JsonElement element = JsonParser.parseString(json).getAsJsonObject().get(key);
		if (element == null || element.isJsonNull()) {
			return null;
		}
		// Numbers and booleans come back as their text; a nested object or array makes getAsString
		// throw.
		return element.getAsString();
	}
}
