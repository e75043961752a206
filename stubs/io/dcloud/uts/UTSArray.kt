// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the script
// side's array, with the members the plug-in calls.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	fun join(separator: String): String {
		return joinToString(separator)
	}

	companion object {
		fun isArray(value: Any?): Boolean {
			return value is UTSArray<*>
		}
	}
}
