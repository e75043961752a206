// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the script
// side's number and string operations that the plug-in imports, with script semantics.
package io.dcloud.uts

object Math {
	// Halves round up, as in script: 2.5 gives 3, -2.5 gives -2.
	fun round(value: Number): Number {
		return kotlin.math.floor(value.toDouble() + 0.5)
	}
}

operator fun Number.compareTo(other: Number): Int {
	return toDouble().compareTo(other.toDouble())
}

// A whole number prints without a fraction, as in script: 1320.0 gives "1320".
fun Number.toString(radix: Int): String {
	val value = toDouble()
	if (value == kotlin.math.floor(value) && !value.isInfinite()) {
		return java.lang.Long.toString(value.toLong(), radix)
	}
	return value.toString()
}

fun String.split(separator: String): UTSArray<String> {
	val parts = UTSArray<String>()
	parts.addAll(split(separator, ignoreCase = false))
	return parts
}
