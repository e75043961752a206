package uts.sdk.modules.appLockMonitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle

// The lock screen that AppLockNative.openLockActivity starts for a locked app.
class AppLockActivity : Activity() {
	private lateinit var lockView: AppLockScreenView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		lockView = AppLockScreenView(this) { finish() }
		setContentView(lockView)
		showLock(intent)
	}

	// Started with CLEAR_TOP and SINGLE_TOP, a lock screen on top gets the next locked app here.
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
		showLock(intent)
	}

	private fun showLock(intent: Intent) {
		lockView.bind(
			intent.getStringExtra(AppLockNative.EXTRA_PACKAGE_NAME).orEmpty(),
			intent.getStringExtra(AppLockNative.EXTRA_APP_NAME).orEmpty(),
			intent.getStringExtra(AppLockNative.EXTRA_LOCK_REASON).orEmpty()
		)
	}
}
