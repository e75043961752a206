/*
 * Holds one app's lock rule, with every setting required and non-null.
 */
package uts.sdk.modules.appLockMonitor

data class AppLockRule(
	val packageName: String,
	val appName: String,
	val lockMode: String,
	val lockStartMinute: Int,
	val lockEndMinute: Int,
	val dailyLimitMinutes: Int,
)
