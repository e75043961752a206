/*
 * Runs the whole flow once and prints each stage instead of asserting. The stages are the grants,
 * a rule sync, the first service start, a forced check that locks the game, the status, the host
 * foreground and background notices, and the home button.
 */
package uts.sdk.modules.appLockMonitor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: does the uni-app host app's part, with Robolectric as Android. The host
 * sets its context and activity, the user grants overlay and usage access, and the app's script
 * side calls the ...ByJs functions; the service intents they start are handed to Android.
 */
@RunWith(RobolectricTestRunner::class)
class AppLockMonitorExample {
	@Test
	fun run() {
		val app = startHostApp()
		UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
		println("permission: granted=${hasAppLockServicePermissionByJs().granted} overlay=${hasAppLockOverlayPermissionByJs().granted}")

		// The video rule's window runs from minute 1320 (22:00) to 420 (07:00), across midnight.
		val synced = syncRulesByJs(
			rule("com.example.game", "Game", "immediate"),
			rule("com.example.video", "Video", "schedule", start = 22 * 60, end = 7 * 60),
		)
		println("sync: saved=${synced.saved} count=${synced.count}")
		// syncRulesByJs starts the service, and the intent taken from the shadow creates it here.
		val service = Robolectric.buildService(AppLockOverlayMonitorService::class.java, shadowOf(app).nextStartedService)
			.create()
			.startCommand(0, 1)

		bringToFront(app, "com.example.game")
		// A forced check is asked for after the game event was added, so the game in front is
		// checked.
		service.withIntent(Intent(app, AppLockOverlayMonitorService::class.java).putExtra(AppLockNative.EXTRA_FORCE_CHECK, true))
			.startCommand(0, 2)
		// The check runs on the service's own thread, so the example waits for its reason.
		awaitMonitorReason(app, "matched_rule")
		println("overlay: ${lockScreenTexts(app)}")

		val status = getAppLockServiceStatusByJs()
		println(
			"status: granted=${status.granted} declared=${status.serviceDeclared} rules=${status.lockedCount} " +
				"packages=${status.rulePackages} lastLocked=${status.lastLockedPackage} reason=${status.lastMonitorReason}"
		)

		println("host foreground: notified=${notifyAppLockHostForegroundByJs().notified}")
		// Each notify call queues a start intent, and delivering it is how the service learns of
		// the host change.
		service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
		println("host background: notified=${notifyAppLockHostBackgroundByJs().notified}")
		service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
		// The background intent also forces a check, as IndexTest shows, so the game still in
		// front is locked again.
		awaitMonitorReason(app, "matched_rule")

		(lockView(app)!!.getChildAt(2) as Button).performClick()
		// Runs what the click queued on the main looper before the windows are read.
		shadowOf(Looper.getMainLooper()).idle()
		println("home pressed: started=${shadowOf(app).nextStartedActivity.categories} overlay shown=${lockView(app) != null}")
		service.destroy()
	}
}
