/*
 * Reads and writes fastjson trees without throwing on missing keys, bad indexes or wrong types.
 * Each get…For… method fetches the raw value through objectForIndex or objectForKey, which also
 * accept ArrayList and HashMap and return null when nothing fits. It then passes that value to a
 * converter that falls back to the caller's default for absent or unhandled values. The set…
 * methods, by contrast, act only on JSONObject and JSONArray and silently ignore other roots or
 * indexes outside the array. parse and toString wrap fastjson and return null on failure.
 */
package com.alvoria.mili.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class JsonHelper {
	/**
	 * Codes returned by objectType. Booleans and integral numbers share JSON_TYPE_LONGLONG, and
	 * null or any unlisted type gives JSON_TYPE_UNKNOW.
	 */
	public final static int JSON_TYPE_UNKNOW = 0;
	public final static int JSON_TYPE_LONGLONG = 1;
	public final static int JSON_TYPE_DOUBLE = 2;
	public final static int JSON_TYPE_JSON = 3;
	public final static int JSON_TYPE_STRING = 4;

	/**
	 * Appends to a JSONArray or to any other List. A null element, a null container or a container
	 * of another type is ignored.
	 */
	public static void addObjectToArray(Object obj, Object distArray) {
		if (distArray == null || obj == null)
			return;
		if (distArray instanceof JSONArray) {
			((JSONArray) distArray).add(obj);
		} else if (distArray instanceof List) {
			((List) distArray).add(obj);
		}
	}

	public static Object createJson(boolean array) {
		if (array == true) {
			return new JSONArray();
		}
		return new JSONObject();
	}

	/**
	 * defaultValue is returned only for null or unhandled types. A String is parsed by
	 * utils.getDouble and its result returned as is, and true/false become 1.0/0.0.
	 */
	static double doubleForObject(Object obj, double defaultValue) {
		if (obj instanceof Byte) {
			return ((Byte) obj).byteValue();
		} else if (obj instanceof Short) {
			return ((Short) obj).shortValue();
		} else if (obj instanceof Boolean) {
			return (((Boolean) obj).booleanValue() ? 1.0f : 0.0f);
		} else if (obj instanceof Integer)
			return ((Integer) obj).intValue();
		else if (obj instanceof Long)
			return ((Long) obj).longValue();
		else if (obj instanceof BigInteger)
			return ((BigInteger) obj).longValue();
		else if (obj instanceof Float)
			return ((Float) obj).floatValue();
		else if (obj instanceof Double)
			return ((Double) obj);
		else if (obj instanceof BigDecimal)
			return ((BigDecimal) obj).doubleValue();
		else if (obj instanceof String)
			return utils.getDouble(((String) obj));
		return defaultValue;
	}

	/**
	 * Counts only these four concrete types. Any other List or Map, and null, report 0; a
	 * LinkedList of three items, for example, gives 0.
	 */
	public static int getCount(Object jsonObj) {
		if (jsonObj != null) {
			if (jsonObj instanceof JSONArray) {
				return ((JSONArray) jsonObj).size();
			} else if (jsonObj instanceof JSONObject) {
				return ((JSONObject) jsonObj).size();
				
			} else if (jsonObj instanceof ArrayList) {
				return ((ArrayList) jsonObj).size();
			} else if (jsonObj instanceof HashMap) {
				return ((HashMap) jsonObj).size();
			}
		}
		return 0;
	}

	public static double getDoubleForIndex(Object json_root, int index,
			double defaultValue) {
		return doubleForObject(objectForIndex(json_root, index), defaultValue);
	}

	public static double getDoubleForKey(Object json_root, String key,
			double defaultValue) {
		return doubleForObject(objectForKey(json_root, key), defaultValue);
	}

	public static int getIntForIndex(Object json_root, int index,
			int defaultValue) {
		return intForObject(objectForIndex(json_root, index), defaultValue);
	}

	public static int getIntForKey(Object json_root, String key,
			int defaultValue) {
		return intForObject(objectForKey(json_root, key), defaultValue);
	}

	public static Object getJsonForIndex(Object json_root, int index) {
		return jsonForObject(objectForIndex(json_root, index));
	}

	public static Object getJsonForKey(Object json_root, String key) {
		return jsonForObject(objectForKey(json_root, key));
	}

	/**
	 * The index follows the key set's iteration order at call time, which for a HashMap is not
	 * insertion order. An index out of range, or a root that is not a map, gives null.
	 */
	public static String getKeyForIndex(Object root, int index) {
		if (root != null) {
			Set<String> keySet = null;
			if (root instanceof JSONObject) {
				keySet = ((JSONObject) root).keySet();
			} else if (root instanceof HashMap) {
				keySet = ((HashMap) root).keySet();
			}
			
			if (keySet != null) {
				Object[] keys = keySet.toArray();
				if (keys != null && index >= 0 && index < keys.length) {
					return keys[index].toString();
				}
			}
		}
		return null;
	}

	public static long getLongForIndex(Object json_root, int index,
			long defaultValue) {
		return longForObject(objectForIndex(json_root, index), defaultValue);
	}

	public static long getLongForKey(Object json_root, String key,
			long defaultValue) {
		return longForObject(objectForKey(json_root, key), defaultValue);
	}

	public static String getStrForIndex(Object json_root, int index,
			String defaultValue) {
		return strForObject(objectForIndex(json_root, index), defaultValue);
	}

	public static String getStrForKey(Object json_root, String key,
			String defaultValue) {
		return strForObject(objectForKey(json_root, key), defaultValue);
	}

	public static int getTypeForIndex(Object json_root, int index) {
		return objectType(objectForIndex(json_root, index));
	}

	public static int getTypeForKey(Object json_root, String key) {
		return objectType(objectForKey(json_root, key));
	}

	/**
	 * A response is an error only when "ret" is above zero. For example, {"ret":3} with no "error"
	 * yields "error_unknow", while {"ret":0} or a missing "ret" (read as -100) yields null.
	 */
	public static String get_error(Object response) {
		String error = null;

		int ret = JsonHelper.getIntForKey(response, "ret", -100);

		if (ret > 0) {
			error = JsonHelper.getStrForKey(response, "error", "error_unknow");
		}

		return error;
	}

	/**
	 * Inserts into a JSONArray at index and shifts later items right. An index equal to size
	 * appends, so with three items index 3 appends and index 4 or -1 does nothing. Other
	 * containers are left unchanged.
	 */
	public static void insertObjectToIndex(Object jsonObj, Object obj, int index) {
		if (jsonObj == null || obj == null)
			return;
		if (jsonObj instanceof JSONArray) {
			if (index == ((JSONArray) jsonObj).size()) {
				((JSONArray) jsonObj).add(obj);
			} else if (index < 0 || index >= ((JSONArray) jsonObj).size()) {
				return;
			} else
				((JSONArray) jsonObj).add(index, obj);
		}
	}

	/**
	 * Narrowing follows Java casts: Long and BigInteger keep their low 32 bits, and floating
	 * values truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	static int intForObject(Object obj, int defaultValue) {
		if (obj instanceof Byte) {
			return ((Byte) obj).byteValue();
		} else if (obj instanceof Short) {
			return ((Short) obj).shortValue();
		} else if (obj instanceof Boolean) {
			return (((Boolean) obj).booleanValue() ? 1 : 0);
		} else if (obj instanceof Integer)
			return ((Integer) obj).intValue();
		else if (obj instanceof Long)
			return (int) ((Long) obj).longValue();
		else if (obj instanceof BigInteger)
			return (int) ((BigInteger) obj).longValue();
		else if (obj instanceof Float)
			return (int) ((Float) obj).floatValue();
		else if (obj instanceof Double)
			return (int) ((Double) obj).doubleValue();
		else if (obj instanceof BigDecimal)
			return (int) ((BigDecimal) obj).doubleValue();
		else if (obj instanceof String)
			return utils.getint((String) obj);

		return defaultValue;
	}

	/**
	 * Passes the value through with no type check, so getJsonForKey can return a String or a
	 * number as well as a JSONObject or JSONArray.
	 */
	static Object jsonForObject(Object obj) {
		return obj;
	}

	/**
	 * Uses the same conversions as intForObject, but to 64 bits. Floating and BigDecimal values
	 * truncate toward zero, and BigInteger keeps its low 64 bits.
	 */
	static long longForObject(Object obj, long defaultValue) {
		if (obj instanceof Byte) {
			return ((Byte) obj).byteValue();
		} else if (obj instanceof Short) {
			return ((Short) obj).shortValue();
		} else if (obj instanceof Boolean) {
			return (((Boolean) obj).booleanValue() ? 1 : 0);
		} else if (obj instanceof Integer)
			return ((Integer) obj).intValue();
		else if (obj instanceof Long)
			return ((Long) obj);
		else if (obj instanceof BigInteger)
			return ((BigInteger) obj).longValue();
		else if (obj instanceof Float)
			return (long) ((Float) obj).floatValue();
		else if (obj instanceof Double)
			return (long) ((Double) obj).doubleValue();
		else if (obj instanceof BigDecimal)
			return (long) ((BigDecimal) obj).doubleValue();
		else if (obj instanceof String)
			return utils.getlong(((String) obj));
		return defaultValue;
	}

	/**
	 * A range-checked lookup: a bad index, a null root, or a container other than JSONArray or
	 * ArrayList yields null instead of an exception. The typed getters then turn that null into
	 * their defaults.
	 */
	static Object objectForIndex(Object jsonObj, int index) {
		if (jsonObj != null) {
			if (jsonObj instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray) jsonObj).size()) {
					return ((JSONArray) jsonObj).get(index);
				}
			} else if (jsonObj instanceof ArrayList) {
				if (index >= 0 && index < ((ArrayList) jsonObj).size()) {
					return ((ArrayList) jsonObj).get(index);
				}
			}
		}
		return null;
	}

	/**
	 * Looks up JSONObject and HashMap only. A null stored under the key cannot be told apart from
	 * a missing key.
	 */
	static Object objectForKey(Object jsonObj, String key) {
		if (jsonObj != null && key != null) {
			if (jsonObj instanceof JSONObject) {
				return ((JSONObject) jsonObj).get(key);
			} else if (jsonObj instanceof HashMap) {
				return ((HashMap) jsonObj).get(key);
			}
		}
		return null;
	}

	static int objectType(Object obj) {
		if (obj != null) {
			if (obj instanceof JSONObject || obj instanceof JSONArray) {
				return JSON_TYPE_JSON;
			} else if (obj instanceof Byte || obj instanceof Short
					|| obj instanceof Boolean || obj instanceof Integer
					|| obj instanceof Long || obj instanceof BigInteger) {
				return JSON_TYPE_LONGLONG;
			} else if (obj instanceof Float || obj instanceof Double
					|| obj instanceof BigDecimal) {
				return JSON_TYPE_DOUBLE;
			} else if (obj instanceof String) {
				return JSON_TYPE_STRING;
			}
		}
		return JSON_TYPE_UNKNOW;
	}

	/**
	 * Returns null both for null input and for text that fastjson rejects; a rejection is logged
	 * together with the input text.
	 */
	public static Object parse(String result) {
		if (result != null)
			try {
				return JSON.parse(result);
			} catch (Exception e) {
				if(result != null){
					LogUtil.e(e, "Error"+result);
				}
				e.printStackTrace();
			}
		return null;
	}

	// 采用utf8 格式来解析
	public static Object parse(byte[] result) {
		if (result != null) {
			try {
				// The whole array is decoded from offset 0, using a new UTF-8 decoder on each
				// call.
				return JSON.parse(result, 0, result.length, Charset.forName("UTF-8").newDecoder());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	

	/**
	 * Unlike the set methods, removal also works on any List; out-of-range indexes are ignored.
	 */
	public static void removeForIndex(Object container, int index) {
		if (container != null) {
			if (container instanceof JSONArray) {

				if (index >= 0 && index < ((JSONArray) container).size()) {
					((JSONArray) container).remove(index);
				}

			} else if (container instanceof List) {
				if (index >= 0 && index < ((List) container).size()) {
					((List) container).remove(index);
				}
			}
		}
	}

	/**
	 * Only a JSONObject is changed; a HashMap root is left as it is.
	 */
	public static void removeForKey(Object json_root, String key) {
		if (json_root != null && key != null) {
			if (json_root instanceof JSONObject) {
				((JSONObject) json_root).remove(key);
			}
		}
	}

	/**
	 * Like the other set…ForIndex methods, this only replaces an existing slot and never grows the
	 * array, so appending needs insertObjectToIndex.
	 */
	public static void setDoubleForIndex(Object container, int index,
			double value) {

		if (container != null) {
			if (container instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray) container).size()) {
					((JSONArray) container).set(index, value);
				}

			}
		}
	}

	public static void setDoubleForKey(Object json_root, String key,
			double value) {
		if (json_root != null && key != null) {
			if (json_root instanceof JSONObject) {
				((JSONObject) json_root).put(key, value);
			}
		}
	}

	public static void setIntForIndex(Object container, int index, int value) {
		if (container != null) {
			if (container instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray) container).size()) {
					((JSONArray) container).set(index, value);
				}

			}
		}
	}

	public static void setIntForKey(Object json_root, String key, int value) {
		if (json_root != null && key != null) {
			if (json_root instanceof JSONObject) {
				((JSONObject) json_root).put(key, value);
			}
		}
	}

	public static void setJsonForIndex(Object json_root, int index, Object obj) {
		if (json_root != null) {
			if (obj != null && json_root instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray) json_root).size()) {
					((JSONArray) json_root).set(index, obj);
				}
			}
		}

	}

	/**
	 * A null obj removes the key rather than storing null. Each call on a JSONObject also prints
	 * "json object" to standard output.
	 */
	public static void setJsonForKey(Object json_root, String key, Object obj) {
		if (json_root != null && key != null) {
			if (json_root instanceof JSONObject) {
				System.out.println("json object");
				if (obj == null) {
					((JSONObject) json_root).remove(key);
				} else
					((JSONObject) json_root).put(key, obj);
			}
		}
	}

	public static void setLongForIndex(Object container, int index, long value) {
		if (container != null) {
			if (container instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray) container).size()) {
					((JSONArray) container).set(index, value);
				}
			}
		}

	}

	public static void setLongForKey(Object json_root, String key, long value) {
		if (json_root != null && key != null) {
			if (json_root instanceof JSONObject) {
				((JSONObject) json_root).put(key, value);
			}
		}
	}

	/**
	 * A null value is ignored here, whereas setStrForKey treats null as removal.
	 */
	public static void setStrForIndex(Object container, int index, String value) {
		if (container != null) {
			if (value != null) {
				if (container instanceof JSONArray) {
					if (index >= 0 && index < ((JSONArray) container).size()) {
						((JSONArray) container).set(index, value);
					}
				}
			}
		}

	}

	public static void setStrForKey(Object json_root, String key, String value) {
		if (json_root != null && key != null) {
			if (json_root instanceof JSONObject) {
				if (value == null) {
					((JSONObject) json_root).remove(key);
				} else
					((JSONObject) json_root).put(key, value);
			}
		}

	}

	/**
	 * No conversion is done: a number under the key, as in {"id":5}, returns defaultValue rather
	 * than "5".
	 */
	static String strForObject(Object obj, String defaultValue) {
		if (obj instanceof String)
			return (String) obj;
		return defaultValue;
	}

	/**
	 * Serializes with fastjson; null input or an exception during serialization gives null.
	 */
	public static String toString(Object obj) {
		if (obj != null) {
			try {
				return JSON.toJSONString(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;		
	}
}
