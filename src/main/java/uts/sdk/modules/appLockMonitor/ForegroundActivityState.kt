package uts.sdk.modules.appLockMonitor

private data class ForegroundActivityState(
	val packageName: String,
	val resumedAt: Long
)
