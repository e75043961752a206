/*
 * Describes a locked app by package, display name and optional reason.
 */
package uts.sdk.modules.appLockMonitor

data class LockedApp(
	val packageName: String,
	val appName: String,
	val lockReason: String = ""
)
