// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): a map, here a plain Java map.
package com.facebook.react.bridge

/**
 * Unlike React Native's WritableNativeMap, this one is itself a java.util.Map, so Map methods such
 * as put, get and containsKey work on it directly.
 */
class WritableNativeMap : LinkedHashMap<String, Any?>(), WritableMap {
    override fun hasKey(name: String) = containsKey(name)

    override fun isNull(name: String) = get(name) == null

    override fun getString(name: String) = get(name) as String?

    override fun getBoolean(name: String) = get(name) as Boolean

    override fun getDouble(name: String) = (get(name) as Number).toDouble()

    override fun getInt(name: String) = (get(name) as Number).toInt()

    override fun getMap(name: String) = get(name) as ReadableMap?

    override fun getArray(name: String) = get(name) as ReadableArray?

    override fun getType(name: String) = readableTypeOf(get(name))

    override fun toHashMap(): HashMap<String, Any?> = mapValuesTo(LinkedHashMap()) { toPlainValue(it.value) }

    override fun putString(key: String, value: String?) {
        put(key, value)
    }

    override fun putDouble(key: String, value: Double) {
        put(key, value)
    }

    override fun putInt(key: String, value: Int) {
        put(key, value)
    }

    override fun putBoolean(key: String, value: Boolean) {
        put(key, value)
    }

    override fun putNull(key: String) {
        put(key, null)
    }

    override fun putArray(key: String, value: ReadableArray?) {
        put(key, value)
    }

    override fun putMap(key: String, value: ReadableMap?) {
        put(key, value)
    }

    override fun copy(): WritableMap = WritableNativeMap().also { it.putAll(this) }
}

internal fun readableTypeOf(value: Any?): ReadableType = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap, is Map<*, *> -> ReadableType.Map
    else -> ReadableType.Array
}

/** Nested maps and arrays as plain Java maps and lists. */
internal fun toPlainValue(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}
