/*
 * Passes each restart alarm broadcast, intent possibly null, to AppLockNative.handleRestartAlarm;
 * the service tests show it restarts the monitor only while rules are saved.
 */
package uts.sdk.modules.appLockMonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Receives the restart alarm that AppLockNative.scheduleRestartAlarm sets.
class AppLockRestartReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent?) {
		AppLockNative.handleRestartAlarm(context, intent)
	}
}
