/*
 * Parses an object's trimmed text as an int; null or unparsable text yields the default.
 */
package com.pdragon.common.utils;

public class TypeUtil {

	/**
	 * 对象转成int,转换失败返回默认值
	 */
	public static int ObjectToIntDef(Object obj, int def) {
		if (obj == null) {
			return def;
		}
		try {
			return Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
