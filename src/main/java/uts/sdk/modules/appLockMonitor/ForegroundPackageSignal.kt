package uts.sdk.modules.appLockMonitor

private data class ForegroundPackageSignal(
	val packageName: String,
	val at: Long = 0
)
