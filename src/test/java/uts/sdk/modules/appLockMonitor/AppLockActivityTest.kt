/*
 * Checks the lock activity under Robolectric. openLockActivity starts it with SINGLE_TOP and the
 * plug-in's theme and records the last locked package. A new intent rebinds the same screen, and
 * the home button records the return, starts home and finishes the activity. A second test checks
 * that the host app never gets a lock screen for itself.
 */
package uts.sdk.modules.appLockMonitor

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLockActivityTest {
	/**
	 * The lock screen is the only child that AppLockActivity puts in the content frame.
	 */
	private fun lockView(activity: AppLockActivity): ViewGroup {
		return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
	}

	private fun texts(activity: AppLockActivity): List<String> {
		val view = lockView(activity)
		// Every child is read as a TextView, and the button counts because Button extends
		// TextView, so the list ends with its label.
		return (0 until view.childCount).map { (view.getChildAt(it) as TextView).text.toString() }
	}

	@Test
	fun lockActivityShowsTheAppAndReturnsHome() {
		val app = startHostApp()
		AppLockNative.openLockActivity(app, LockedApp("com.tencent.mm", "com.tencent.mm", "已锁定"))
		val started = shadowOf(app).nextStartedActivity
		assertEquals(AppLockActivity::class.java.name, started.component!!.className)
		assertTrue(started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
		assertEquals(R.style.AppLockMonitorTheme, app.packageManager.getActivityInfo(started.component!!, 0).theme)
		assertEquals("com.tencent.mm", getAppLockServiceStatusByJs().lastLockedPackage)

		val controller = Robolectric.buildActivity(AppLockActivity::class.java, started).setup()
		val activity = controller.get()
		// The first text comes from AppLockNative.userFacingAppName, which here shows a name other
		// than the package passed as appName.
		assertEquals(listOf("微信", "已锁定", "返回桌面"), texts(activity))

		// The same activity gets the next app through onNewIntent, so its texts change without a
		// new activity.
		controller.newIntent(
			Intent(started)
				.putExtra(AppLockNative.EXTRA_PACKAGE_NAME, "com.example.game")
				.putExtra(AppLockNative.EXTRA_APP_NAME, "Game")
				.putExtra(AppLockNative.EXTRA_LOCK_REASON, "Later")
		)
		assertEquals(listOf("Game", "Later", "返回桌面"), texts(activity))

		(lockView(activity).getChildAt(2) as Button).performClick()
		assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
		// The recorded package is the one from the latest intent, not the first.
		assertEquals("com.example.game", AppLockNative.getStringState(app, AppLockNative.KEY_RETURNED_HOME_PACKAGE))
		assertTrue(activity.isFinishing)
		// Foreground then background clears the return-home mark for the tests that follow.
		AppLockNative.markHostForeground(app)
		AppLockNative.markHostBackground()
	}

	@Test
	fun lockActivityNeverOpensForTheAppItself() {
		val app = startHostApp()
		// The host's own package starts no activity at all.
		AppLockNative.openLockActivity(app, LockedApp(app.packageName, "Host"))
		assertNull(shadowOf(app).nextStartedActivity)
	}
}
