/*
 * Pairs a package name with the time it was resumed.
 */
package uts.sdk.modules.appLockMonitor

data class ForegroundActivityState(
	val packageName: String,
	val resumedAt: Long
)
