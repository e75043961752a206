/*
 * Records a foreground package name with a timestamp that defaults to zero.
 */
package uts.sdk.modules.appLockMonitor

data class ForegroundPackageSignal(
	val packageName: String,
	val at: Long = 0
)
