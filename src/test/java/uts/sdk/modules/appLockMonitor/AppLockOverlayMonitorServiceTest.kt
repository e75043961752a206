/*
 * Drives AppLockOverlayMonitorService under Robolectric through its intents and checks the
 * overlay, the saved state and the alarm. The cases are: locking a ruled app in front, ignoring
 * others, hiding when rules are gone or usage access is missing, the home button, the restart
 * alarm, settings and home screens, schedule and usage-limit rules, and a single poll chain. One
 * controller serves all calls within a test and is destroyed after it. Helpers read private fields
 * by reflection to count queued polls and to hold the monitor thread inside a tick.
 */
package uts.sdk.modules.appLockMonitor

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppLockOverlayMonitorServiceTest {
	/**
	 * Null until the first runService; later intents go to the same service instance.
	 */
	private var service: ServiceController<AppLockOverlayMonitorService>? = null

	@After
	fun stopService() {
		service?.destroy()
		// The next test starts with no return-home mark in the process.
		AppLockNative.markHostForeground(RuntimeEnvironment.getApplication())
		AppLockNative.markHostBackground()
	}

	/**
	 * The first call builds, creates and starts the service; each later call only delivers a new
	 * start command to it.
	 */
	private fun runService(intent: Intent) {
		val controller = service
		if (controller == null) {
			service = Robolectric.buildService(AppLockOverlayMonitorService::class.java, intent).create().startCommand(0, 1)
		} else {
			controller.withIntent(intent).startCommand(0, 2)
		}
	}

	@Suppress("UNCHECKED_CAST")
	private fun <T> field(target: Any, name: String): T {
		return target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T
	}

	// Counts the polls queued on the monitor thread: one poll chain leaves exactly one.
	private fun queuedPolls(monitor: AppLockOverlayMonitorService): Int {
		// Reads the handler's looper and the exact pollRunnable instance, so only that runnable is
		// counted.
		val queue = field<Handler>(monitor, "handler").looper.queue
		val poll = field<Runnable>(monitor, "pollRunnable")
		var count = 0
		// Holds the queue's monitor while walking mMessages through each next link.
		synchronized(queue) {
			var message = field<Message?>(queue, "mMessages")
			while (message != null) {
				if (message.callback === poll) count++
				message = field<Message?>(message, "next")
			}
		}
		return count
	}

	// Holds the monitor thread inside a poll tick until the returned latch is released.
	private fun holdTick(monitor: AppLockOverlayMonitorService): CountDownLatch {
		// inTick tells the test the monitor thread has entered the block; release lets that thread
		// go on.
		val inTick = CountDownLatch(1)
		val release = CountDownLatch(1)
		field<Handler>(monitor, "handler").post {
			inTick.countDown()
			release.await()
			// After release it runs one real poll, so the held block stands for a tick in
			// progress.
			field<Runnable>(monitor, "pollRunnable").run()
		}
		// Returns only once the monitor thread is parked, so whatever the test does next happens
		// during the tick.
		inTick.await()
		return release
	}

	/**
	 * Saves one rule with no mode for the game, puts the game in front, starts the service from
	 * the sync intent and waits for the lock.
	 */
	private fun lockGameAndShowOverlay(app: Application): ViewGroup {
		syncRulesByJs(rule("com.example.game", "Game"))
		bringToFront(app, "com.example.game")
		runService(shadowOf(app).nextStartedService)
		awaitMonitorReason(app, "matched_rule")
		return lockView(app)!!
	}

	@Test
	fun lockedAppInFrontGetsTheOverlay() {
		val app = startHostApp()
		lockGameAndShowOverlay(app)
		// The reason is the text for a rule with no mode, and the last entry is the button label.
		assertEquals(listOf("Game", "监督员已限制你使用这个应用。", "返回桌面"), lockScreenTexts(app))
		// Two windows are up while locked, and noRulesLeftHidesEveryOverlay expects both gone.
		assertEquals(2, windows(app).size)
		assertEquals("com.example.game", getAppLockServiceStatusByJs().lastLockedPackage)
		assertEquals("com.example.game", getAppLockServiceStatusByJs().foregroundSelectedPackage)
	}

	@Test
	fun appWithoutARuleGetsNoOverlay() {
		val app = startHostApp()
		syncRulesByJs(rule("com.example.game"))
		bringToFront(app, "com.example.notes")
		runService(shadowOf(app).nextStartedService)
		// Rules exist but none matches the app in front, which is reported apart from no_rules.
		awaitMonitorReason(app, "no_matching_rule")
		assertNull(lockView(app))
		assertEquals("", getAppLockServiceStatusByJs().lastLockedPackage)
	}

	@Test
	fun noRulesLeftHidesEveryOverlay() {
		val app = startHostApp()
		lockGameAndShowOverlay(app)
		// Syncing nothing saves zero rules and stops the service, so
		// startAppLockOverlayMonitorByJs queues the intent that runService then delivers.
		syncRulesByJs()
		startAppLockOverlayMonitorByJs()
		runService(shadowOf(app).nextStartedService)
		awaitMonitorReason(app, "no_rules")
		// The empty list shows that the second window is gone as well as the lock view.
		assertEquals(emptyList<View>(), windows(app))
	}

	@Test
	fun missingUsageAccessShowsNothing() {
		// Overlay access is granted but usage access is not, so no window appears at all.
		val app = startHostApp(grantUsage = false)
		syncRulesByJs(rule("com.example.game"))
		bringToFront(app, "com.example.game")
		runService(shadowOf(app).nextStartedService)
		awaitMonitorReason(app, "missing_permission")
		assertEquals(emptyList<View>(), windows(app))
	}

	@Test
	fun homeButtonReturnsHomeAndHidesTheOverlay() {
		val app = startHostApp()
		val view = lockGameAndShowOverlay(app)
		(view.getChildAt(2) as Button).performClick()
		val home = shadowOf(app).nextStartedActivity
		assertEquals(Intent.ACTION_MAIN, home.action)
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
		assertTrue(home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
		assertEquals("com.example.game", AppLockNative.getStringState(app, AppLockNative.KEY_RETURNED_HOME_PACKAGE))
		// The overlay's click handler hides it at once, with no new poll.
		assertNull(lockView(app))
		// The mark stays until the host goes to the foreground and back, as stopService does.
		assertTrue(AppLockNative.isReturningHomeFrom(app, "com.example.game"))
	}

	@Test
	fun restartAlarmRestartsTheMonitorWhileRulesExist() {
		val app = startHostApp()
		syncRulesByJs(rule("com.example.game"))
		runService(shadowOf(app).nextStartedService)
		// Starting with rules schedules a restart alarm, whose PendingIntent the test fires by
		// hand.
		val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
		val alarm = alarms.peekNextScheduledAlarm()
		assertNotNull(alarm)
		alarm!!.operation!!.send()
		// The broadcast runs only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle()
		val restarted = shadowOf(app).nextStartedService
		assertEquals(AppLockOverlayMonitorService::class.java.name, restarted.component!!.className)
		// The receiver records why the restart happened.
		assertEquals("service_start", AppLockNative.getStringState(app, AppLockNative.KEY_RESTART_RECEIVED_REASON))

		// With the rules cleared straight in storage, the same alarm starts nothing and leaves no
		// new alarm.
		AppLockNative.saveRules(app, "", 0)
		alarm.operation!!.send()
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(shadowOf(app).nextStartedService)
		assertNull(alarms.peekNextScheduledAlarm())
	}

	@Test
	fun settingsOrHomeInFrontHidesTheOverlay() {
		val app = startHostApp()
		// Makes com.example.launcher the home app, so it is treated like settings.
		addHomeScreen(app)
		for (safePackage in listOf("com.android.settings", "com.example.launcher")) {
			// Each pass locks the game afresh, since the previous pass hid the overlay.
			lockGameAndShowOverlay(app)
			// An event 0 ms ago puts the safe package in front now.
			addEvent(app, safePackage, 0L)
			val check = Intent(app, AppLockOverlayMonitorService::class.java).putExtra(AppLockNative.EXTRA_FORCE_CHECK, true)
			runService(check)
			// The first check only marks the safe package as pending and keeps the overlay.
			awaitMonitorReason(app, "never_lock_package_pending")
			assertNotNull(lockView(app))
			// The sleep lets the pending state age, and a second forced check then reports
			// never_lock_package and the overlay goes.
			Thread.sleep(950)
			runService(check)
			awaitMonitorReason(app, "never_lock_package")
			assertNull(lockView(app))
		}
	}

	@Test
	fun scheduleRulesLockOnlyInsideTheirWindow() {
		val app = startHostApp()
		val calendar = Calendar.getInstance()
		// Minutes since local midnight; minute() wraps offsets into 0..1439, so now 3 with offset
		// -5 gives 1438.
		val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
		fun minute(offset: Int) = (now + offset + 1440) % 1440
		// Tab-separated lines of package, name, mode, start, end and limit; the count 5 matches
		// the five lines.
		AppLockNative.saveRules(
			app,
			"com.example.inside\tIn\tschedule\t${minute(-5)}\t${minute(5)}\t0\n" +
				"com.example.outside\tOut\tschedule\t${minute(5)}\t${minute(10)}\t0\n" +
				"com.example.overnight\tNight\tschedule\t${minute(10)}\t${minute(5)}\t0\n" +
				"com.example.daytime\tDay\tschedule\t${minute(5)}\t${minute(-5)}\t0\n" +
				"com.example.allday\tAll\tschedule\t600\t600\t0",
			5,
		)
		// inside runs from now-5 to now+5 and holds now; the wrap in minute() keeps this true near
		// midnight.
		val inside = AppLockNative.findLockedApp(app, "com.example.inside")
		assertEquals(LockedApp("com.example.inside", "In", "当前处于监督员设置的限制时段。"), inside)
		// outside starts 5 minutes from now, so now falls before it.
		assertNull(AppLockNative.findLockedApp(app, "com.example.outside"))
		// overnight runs from now+10 round past midnight to now+5, which covers now.
		assertNotNull(AppLockNative.findLockedApp(app, "com.example.overnight"))
		// daytime runs from now+5 round to now-5, which covers every minute but the ten around
		// now.
		assertNull(AppLockNative.findLockedApp(app, "com.example.daytime"))
		// Equal start and end, 600 to 600, locks all day.
		assertNotNull(AppLockNative.findLockedApp(app, "com.example.allday"))
	}

	@Test
	fun usageLimitRulesLockOnceTodaysUseReachesTheLimit() {
		val app = startHostApp()
		val defaultZone = TimeZone.getDefault()
		// Local noon now, so the last hour all falls within today.
		val noonOffset = 43_200_000L - System.currentTimeMillis() % 86_400_000L
		TimeZone.setDefault(SimpleTimeZone(noonOffset.toInt(), "noon"))
		try {
			// Reader came to the front 40 minutes ago and left 35 minutes ago, so 5 minutes of
			// use, under the 10-minute limit; video came to the front 20 minutes ago and is still
			// there, so about 20 minutes, over the limit.
			addEvent(app, "com.example.reader", 40 * 60_000L)
			addEvent(app, "com.example.reader", 35 * 60_000L, AppLockNative.USAGE_EVENT_MOVE_TO_BACKGROUND)
			addEvent(app, "com.example.video", 20 * 60_000L)
			AppLockNative.saveRules(
				app,
				"com.example.video\tVideo\tusage_limit\t0\t0\t10\n" +
					"com.example.reader\tReader\tusage_limit\t0\t0\t10",
				2,
			)
			val video = AppLockNative.findLockedApp(app, "com.example.video")
			assertEquals("今日已使用约 20 分钟，达到监督员设置的 10 分钟上限。", video!!.lockReason)
			assertNull(AppLockNative.findLockedApp(app, "com.example.reader"))
		} finally {
			// Restores the process-wide default zone even when an assert fails.
			TimeZone.setDefault(defaultZone)
		}
	}

	@Test
	fun aStartDuringATickOrAWatchdogRestartDuringATickLeavesOnePollChain() {
		val app = startHostApp()
		runService(Intent(app, AppLockOverlayMonitorService::class.java))
		val monitor = service!!.get()
		// The forced start arrives while the monitor thread is inside a tick, yet exactly one
		// pollRunnable must be left queued afterwards.
		val release = holdTick(monitor)
		runService(Intent(app, AppLockOverlayMonitorService::class.java).putExtra(AppLockNative.EXTRA_FORCE_CHECK, true))
		release.countDown()
		shadowOf(field<Handler>(monitor, "handler").looper).idle()
		assertEquals(1, queuedPolls(monitor))

		// Keeps the old thread: restartMonitorLoop, called by reflection, runs while that thread
		// is held mid-tick, and the handler is read afresh afterwards.
		val oldThread = field<HandlerThread>(monitor, "monitorThread")
		val releaseOld = holdTick(monitor)
		monitor.javaClass.getDeclaredMethod("restartMonitorLoop", String::class.java).apply { isAccessible = true }
			.invoke(monitor, "poll_stale")
		releaseOld.countDown()
		// Waits up to 5 s for the old thread to finish its held tick before the polls are counted.
		oldThread.join(5_000L)
		shadowOf(field<Handler>(monitor, "handler").looper).idle()
		assertEquals(1, queuedPolls(monitor))
	}
}
