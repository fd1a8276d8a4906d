// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): an array, here wrapping a plain Java list.
package com.facebook.react.bridge

class WritableNativeArray : WritableArray {
    private val list = ArrayList<Any?>()

    override fun size() = list.size

    override fun getType(index: Int) = readableTypeOf(list[index])

    override fun getString(index: Int) = list[index] as String?

    override fun getDouble(index: Int) = (list[index] as Number).toDouble()

    override fun getInt(index: Int) = (list[index] as Number).toInt()

    override fun getBoolean(index: Int) = list[index] as Boolean

    override fun getMap(index: Int) = list[index] as ReadableMap?

    override fun getArray(index: Int) = list[index] as ReadableArray?

    override fun toArrayList(): ArrayList<Any?> = list.mapTo(ArrayList()) { toPlainValue(it) }

    override fun pushString(value: String?) {
        list.add(value)
    }

    override fun pushDouble(value: Double) {
        list.add(value)
    }

    override fun pushInt(value: Int) {
        list.add(value)
    }

    override fun pushBoolean(value: Boolean) {
        list.add(value)
    }

    override fun pushNull() {
        list.add(null)
    }

    /**
     * In this stub the array keeps the pushed map itself, so later writes to it show here; React
     * Native's native array takes the map over instead.
     */
    override fun pushMap(value: ReadableMap?) {
        list.add(value)
    }

    override fun pushArray(value: ReadableArray?) {
        list.add(value)
    }

    override fun equals(other: Any?) = other is WritableNativeArray && other.list == list

    override fun hashCode() = list.hashCode()

    override fun toString() = list.toString()
}
