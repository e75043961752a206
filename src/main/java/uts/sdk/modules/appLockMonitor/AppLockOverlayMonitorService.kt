/*
 * Runs a foreground service that keeps checking which app is in front and covers apps that match a
 * saved rule with a lock overlay. Each poll tick runs on a dedicated handler thread and returns
 * the delay until the next tick. Overlay show and hide calls are posted to the main looper, where
 * the overlay controller is used. Two watchdogs, one on the main looper and one on a daemon
 * executor thread, compare the last tick time with a stale threshold and rebuild the monitor
 * thread when polling stops. Restart alarms are scheduled on create, on each start command, every
 * 5000 ms while polling, and on task removal.
 */
package uts.sdk.modules.appLockMonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.min

class AppLockOverlayMonitorService : Service() {
	private val uiHandler = Handler(Looper.getMainLooper())
	private val overlayController by lazy { AppLockOverlayController(this) }
	private lateinit var monitorThread: HandlerThread
	private lateinit var handler: Handler
	/**
	 * Stays null until startWatchdog creates the executor, and is set back to null when it is
	 * stopped.
	 */
	private var watchdogExecutor: ScheduledExecutorService? = null
	/**
	 * Last foreground package a tick acted on. checkForegroundApp compares against it so it does
	 * not show the overlay again for an app that is already covered.
	 */
	private var lastPackageName = ""
	/**
	 * These three fields time how long one safe package, for one reason, has stayed in front.
	 * resetSafeForeground clears them to "", "" and 0.
	 */
	private var safeForegroundPackage = ""
	private var safeForegroundReason = ""
	private var safeForegroundSince = 0L
	/**
	 * Wall-clock time of the last restart-alarm request. It throttles
	 * scheduleRestartAlarmIfNeeded.
	 */
	private var lastRestartAlarmScheduledAt = 0L
	/**
	 * Throttles the shared-preferences writes in recordPollTick. At 0, the first tick always
	 * writes.
	 */
	private var lastRecordedPollAt = 0L
	/**
	 * Written by the monitor thread and read by both watchdog threads, hence volatile. A value of
	 * 0 counts as stale.
	 */
	@Volatile
	private var lastPollTickAt = 0L
	@Volatile
	private var lastWatchdogRestartAt = 0L
	/**
	 * Checked by the poll chain, both watchdogs and schedulePoll, so that none of them keeps
	 * running after onDestroy.
	 */
	@Volatile
	private var destroyed = false
	/**
	 * One poll step: stamp the tick, refresh the heartbeat alarm, check the foreground app, then
	 * queue the next tick. A throwing check falls back to 2500 ms so the chain keeps going.
	 */
	private val pollRunnable = object : Runnable {
		override fun run() {
			val now = System.currentTimeMillis()
			lastPollTickAt = now
			recordPollTick(now)
			scheduleRestartAlarmIfNeeded(now)

			val delayMs = try {
				checkForegroundApp()
			} catch (error: Throwable) {
				Log.e(AppLockNative.TAG, "overlay monitor tick failed", error)
				FOREGROUND_POLL_SLOW_MS
			}
			// A tick that outlived a watchdog restart leaves the polling to the new thread.
			synchronized(this@AppLockOverlayMonitorService) {
				// The lock is the service instance, the same monitor that the @Synchronized
				// ensureMonitorThread and restartMonitorLoop take. The handler therefore cannot be
				// swapped between this check and the post.
				if (Looper.myLooper() == handler.looper) {
					schedulePoll(delayMs)
				}
			}
		}
	}

	// Runs on the main looper and restarts the monitor thread if its polling has stalled.
	private val watchdogRunnable = object : Runnable {
		override fun run() {
			if (destroyed) {
				return
			}

			try {
				recoverPollIfStale()
			} catch (error: Throwable) {
				Log.e(AppLockNative.TAG, "overlay monitor watchdog failed", error)
			} finally {
				// Reposting in finally keeps the watchdog cycle going even when a recovery attempt
				// throws.
				if (!destroyed) {
					uiHandler.postDelayed(this, OVERLAY_WATCHDOG_INTERVAL_MS)
				}
			}
		}
	}

	override fun onCreate() {
		super.onCreate()
		// The service object can be reused for a new create, so the flag is cleared before any
		// scheduling checks it.
		destroyed = false
		ensureMonitorThread()
		startForeground(NOTIFICATION_ID, createNotification())
		val now = System.currentTimeMillis()
		// Seeding the tick time avoids a value of 0, which the watchdogs would treat as stale and
		// answer with an immediate restart.
		lastPollTickAt = now
		recordPollTick(now)
		AppLockNative.scheduleRestartAlarm(
			applicationContext,
			AppLockNative.RESTART_ALARM_DELAY_MS,
			"service_create"
		)
		lastRestartAlarmScheduledAt = now
		schedulePoll(0L, replace = true)
		startWatchdog()
		getSharedPreferences(
			AppLockNative.PREF_NAME,
			Context.MODE_PRIVATE
		).edit()
			.putLong(AppLockNative.KEY_OVERLAY_MONITOR_STARTED_AT, System.currentTimeMillis())
			.apply()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// The monitor thread may have died since onCreate, so it is rebuilt before the handler is
		// used below.
		ensureMonitorThread()
		applyRulesFromIntent(intent)
		AppLockNative.scheduleRestartAlarm(
			applicationContext,
			AppLockNative.RESTART_ALARM_DELAY_MS,
			"service_start"
		)
		lastRestartAlarmScheduledAt = System.currentTimeMillis()
		// With rules present and the last tick 7000 ms ago, this exceeds the 6500 ms threshold and
		// rebuilds the thread, unless a restart happened within the last 10000 ms.
		recoverPollIfStale("service_start_stale")

		// Only one flag takes effect, in this order: host foreground, then host background, then
		// force check.
		val hostForeground = intent?.getBooleanExtra(
			AppLockNative.EXTRA_HOST_FOREGROUND,
			false
		) ?: false
		val hostBackground = intent?.getBooleanExtra(
			AppLockNative.EXTRA_HOST_BACKGROUND,
			false
		) ?: false
		val forceCheck = intent?.getBooleanExtra(
			AppLockNative.EXTRA_FORCE_CHECK,
			false
		) ?: false

		// Clears the pending poll so only one poll chain runs. Each posted block below reschedules
		// it, capped at 1500 ms, replacing the poll that a tick running meanwhile has queued.
		handler.removeCallbacks(pollRunnable)
		if (hostForeground) {
			handler.post {
				AppLockNative.markHostForeground(applicationContext)
				AppLockNative.recordMonitorState(applicationContext, packageName, "host_foreground")
				// Records the host's own package as the last one seen, so a later rule match for
				// another app is treated as new.
				lastPackageName = packageName
				resetSafeForeground()
				val delayMs = try {
					checkForegroundApp(forceWideLookback = true)
				} catch (error: Throwable) {
					Log.e(AppLockNative.TAG, "overlay monitor host foreground check failed", error)
					AppLockNative.OVERLAY_FORCE_FOLLOWUP_MS
				}
				schedulePoll(min(delayMs, AppLockNative.OVERLAY_FORCE_FOLLOWUP_MS), replace = true)
			}
		} else if (hostBackground) {
			handler.post {
				AppLockNative.markHostBackground()
				AppLockNative.recordMonitorState(applicationContext, packageName, "host_background")
				resetSafeForeground()
				val delayMs = try {
					checkForegroundApp(forceWideLookback = true)
				} catch (error: Throwable) {
					Log.e(AppLockNative.TAG, "overlay monitor host background check failed", error)
					AppLockNative.OVERLAY_FORCE_FOLLOWUP_MS
				}
				schedulePoll(min(delayMs, AppLockNative.OVERLAY_FORCE_FOLLOWUP_MS), replace = true)
			}
		} else if (forceCheck) {
			handler.post {
				val delayMs = try {
					checkForegroundApp(forceWideLookback = true)
				} catch (error: Throwable) {
					Log.e(AppLockNative.TAG, "overlay monitor force check failed", error)
					AppLockNative.OVERLAY_FORCE_FOLLOWUP_MS
				}
				schedulePoll(min(delayMs, AppLockNative.OVERLAY_FORCE_FOLLOWUP_MS), replace = true)
			}
		} else {
			// With no flags, an immediate tick replaces whatever was pending.
			schedulePoll(0L, replace = true)
		}
		// With START_STICKY the system can restart the service with a null intent.
		// applyRulesFromIntent and the flag reads above all accept null.
		return START_STICKY
	}

	override fun onDestroy() {
		// Set first so that ticks and watchdog runs still in flight stop rescheduling during
		// teardown.
		destroyed = true
		uiHandler.removeCallbacks(watchdogRunnable)
		stopWatchdogExecutor()
		// Only touches the handler and thread if they were created.
		if (::handler.isInitialized) {
			handler.removeCallbacks(pollRunnable)
			// These hide calls are posted to the main looper, so they run after onDestroy has
			// returned.
			hideKeepAliveOverlay()
			hideOverlay()
			if (::monitorThread.isInitialized) {
				monitorThread.quit()
			}
		}
		super.onDestroy()
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		AppLockNative.scheduleRestartAlarm(
			applicationContext,
			AppLockNative.TASK_REMOVED_RESTART_MS,
			"task_removed"
		)
		super.onTaskRemoved(rootIntent)
	}

	private fun applyRulesFromIntent(intent: Intent?) {
		// Rules are overwritten only when the extra is present. A present but null text is saved
		// as "".
		if (intent == null || !intent.hasExtra(AppLockNative.EXTRA_RULES_TEXT)) {
			return
		}

		val rulesText = intent.getStringExtra(AppLockNative.EXTRA_RULES_TEXT) ?: ""
		val rulesCount = intent.getIntExtra(AppLockNative.EXTRA_RULES_COUNT, 0)
		AppLockNative.saveRules(
			applicationContext,
			rulesText,
			rulesCount
		)
	}

	/**
	 * Writes at most once per 5000 ms. With 1000 ms ticks from t=0, it writes at 0 and 5000 and
	 * skips 1000 through 4000.
	 */
	private fun recordPollTick(now: Long) {
		if (now - lastRecordedPollAt < POLL_RECORD_INTERVAL_MS) {
			return
		}
		lastRecordedPollAt = now
		getSharedPreferences(
			AppLockNative.PREF_NAME,
			Context.MODE_PRIVATE
		).edit()
			.putLong(AppLockNative.KEY_LAST_POLL_AT, now)
			.apply()
	}

	/**
	 * Keeps pushing the restart alarm forward while polling is alive, at most once per 5000 ms.
	 */
	private fun scheduleRestartAlarmIfNeeded(now: Long) {
		if (now - lastRestartAlarmScheduledAt < RESTART_ALARM_HEARTBEAT_MS) {
			return
		}
		lastRestartAlarmScheduledAt = now
		AppLockNative.scheduleRestartAlarm(
			applicationContext,
			AppLockNative.RESTART_ALARM_DELAY_MS,
			"poll_heartbeat"
		)
	}

	@Synchronized
	private fun ensureMonitorThread() {
		// Keeps the existing thread when it is alive and the handler exists; otherwise it builds a
		// new pair.
		if (::monitorThread.isInitialized && monitorThread.isAlive && ::handler.isInitialized) {
			return
		}

		monitorThread = HandlerThread("MooranAppLockMonitor")
		monitorThread.start()
		handler = Handler(monitorThread.looper)
	}

	/**
	 * With replace, any queued tick is removed first, so only one tick is pending. Ticks
	 * reschedule without replace because the running tick is no longer queued.
	 */
	private fun schedulePoll(delayMs: Long = 0L, replace: Boolean = false) {
		if (destroyed) {
			return
		}

		ensureMonitorThread()
		try {
			if (replace) {
				handler.removeCallbacks(pollRunnable)
			}

			if (delayMs <= 0L) {
				handler.post(pollRunnable)
			} else {
				handler.postDelayed(pollRunnable, delayMs)
			}
		} catch (error: Throwable) {
			Log.e(AppLockNative.TAG, "schedule overlay monitor poll failed", error)
			// Any failure while posting rebuilds the monitor thread, which then posts a fresh tick
			// itself.
			restartMonitorLoop("schedule_failed")
		}
	}

	private fun startWatchdog() {
		// Removing before posting keeps a single main-looper watchdog pending, even if
		// startWatchdog runs again.
		uiHandler.removeCallbacks(watchdogRunnable)
		uiHandler.postDelayed(watchdogRunnable, OVERLAY_WATCHDOG_INTERVAL_MS)

		// An executor that is still running is reused, so repeated calls never create a second
		// one.
		if (watchdogExecutor != null && !(watchdogExecutor?.isShutdown ?: true)) {
			return
		}

		// A second watchdog on its own thread, in case the main looper is blocked too.
		val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
			Thread(runnable, "MooranAppLockWatchdog").apply {
				// The daemon flag means this thread does not keep the JVM alive on its own.
				isDaemon = true
			}
		}
		// The first run comes 3000 ms after start, and each later run 3000 ms after the previous
		// one finishes.
		executor.scheduleWithFixedDelay(
			Runnable {
				if (destroyed) {
					return@Runnable
				}
				try {
					recoverPollIfStale("poll_stale_executor")
				} catch (error: Throwable) {
					Log.e(AppLockNative.TAG, "overlay monitor executor watchdog failed", error)
				}
			},
			OVERLAY_WATCHDOG_INTERVAL_MS,
			OVERLAY_WATCHDOG_INTERVAL_MS,
			TimeUnit.MILLISECONDS
		)
		watchdogExecutor = executor
	}

	private fun stopWatchdogExecutor() {
		try {
			watchdogExecutor?.shutdownNow()
		} catch (error: Throwable) {
			watchdogExecutor = null
		} finally {
			watchdogExecutor = null
		}
	}

	/**
	 * The threshold is 36500 ms when no rules are locked and 6500 ms otherwise. Example: with
	 * rules and the last tick at t=0, a check at 6000 returns, while a check at 9000 restarts.
	 */
	private fun recoverPollIfStale(reason: String = "poll_stale") {
		val now = System.currentTimeMillis()
		val threshold = if (AppLockNative.getLockedCount(this) <= 0) {
			NO_RULE_POLL_STALE_MS
		} else {
			ACTIVE_POLL_STALE_MS
		}

		if (lastPollTickAt > 0L && now - lastPollTickAt <= threshold) {
			return
		}
		// The cooldown keeps both watchdogs, and repeated start commands, from rebuilding the
		// thread more than once per 10000 ms.
		if (now - lastWatchdogRestartAt < WATCHDOG_RESTART_COOLDOWN_MS) {
			return
		}

		restartMonitorLoop(reason)
	}

	@Synchronized
	private fun restartMonitorLoop(reason: String) {
		if (destroyed) {
			return
		}

		val restartAt = System.currentTimeMillis()
		// Stamped before the rebuild, so watchdog runs that check the cooldown see this restart.
		lastWatchdogRestartAt = restartAt

		try {
			if (::handler.isInitialized) {
				handler.removeCallbacks(pollRunnable)
			}
		} catch (_: Throwable) {}
		try {
			if (::monitorThread.isInitialized) {
				// quit discards queued messages. A tick already running finishes, finds its looper
				// is no longer the handler's, and does not reschedule.
				monitorThread.quit()
			}
		} catch (_: Throwable) {}

		monitorThread = HandlerThread("MooranAppLockMonitor")
		monitorThread.start()
		handler = Handler(monitorThread.looper)

		getSharedPreferences(
			AppLockNative.PREF_NAME,
			Context.MODE_PRIVATE
		).edit()
			.putLong(AppLockNative.KEY_WATCHDOG_RESTART_AT, restartAt)
			.putString(AppLockNative.KEY_WATCHDOG_RESTART_REASON, reason)
			.apply()

		Log.w(AppLockNative.TAG, "overlay monitor watchdog restart reason=$reason")
		// Starts the new chain with an immediate tick.
		schedulePoll(0L, replace = true)
	}

	// Returns the delay in milliseconds until the next poll.
	private fun checkForegroundApp(forceWideLookback: Boolean = false): Long {
		// Each branch returns its own delay: no rules 30000, missing permission 1000, blank 1000,
		// returning home 1500, never-lock 1000, no match 2500, matched 1000.
		val lockedCount = AppLockNative.getLockedCount(this)
		if (lockedCount <= 0) {
			AppLockNative.recordMonitorState(this, "", "no_rules")
			hideKeepAliveOverlay()
			hideOverlay()
			return NO_RULE_POLL_MS
		}

		if (!AppLockNative.hasOverlayPermission(this) ||
			!AppLockNative.hasUsagePermission(this)
		) {
			AppLockNative.recordMonitorState(this, "", "missing_permission")
			hideKeepAliveOverlay()
			hideOverlay()
			return FOREGROUND_POLL_IDLE_MS
		}

		// Posted on every tick that has rules and both permissions. The timestamp is saved only
		// when the controller reports that it showed the keep-alive window.
		ensureKeepAliveOverlay(overlayWindowType())

		// Forced checks from start commands use the wider lookback; normal ticks use the normal
		// one.
		val lookbackMs = if (forceWideLookback) {
			AppLockNative.getForceForegroundLookbackMs()
		} else {
			AppLockNative.FOREGROUND_NORMAL_LOOKBACK_MS
		}
		val packageName = AppLockNative.getRecentForegroundPackage(this, lookbackMs)
		if (packageName.isBlank()) {
			AppLockNative.recordMonitorState(this, "", "blank_foreground")
			resetSafeForeground()
			return FOREGROUND_POLL_IDLE_MS
		}

		// Going home hides the overlay right away, with no grace period.
		if (AppLockNative.isReturningHomeFrom(this, packageName)) {
			AppLockNative.recordMonitorState(this, packageName, "returning_home")
			resetSafeForeground()
			hideOverlay()
			return 1500L
		}

		// A never-lock app hides the overlay only through the grace-period path, and only when
		// shouldHideOverlayForForeground agrees.
		if (AppLockNative.isNeverLockPackage(this, packageName)) {
			if (AppLockNative.shouldHideOverlayForForeground(this, packageName)) {
				hideOverlayForStableSafeForeground(packageName, "never_lock_package")
			} else {
				AppLockNative.recordMonitorState(this, packageName, "never_lock_package")
				resetSafeForeground()
			}
			lastPackageName = packageName
			return FOREGROUND_POLL_IDLE_MS
		}

		AppLockNative.recordEvent(this, packageName)
		val lockedApp = AppLockNative.findLockedApp(this, packageName)
		if (lockedApp == null) {
			AppLockNative.recordMonitorState(this, packageName, "no_matching_rule")
			resetSafeForeground()
			// Hides only an overlay that belongs to this package; an overlay shown for a different
			// package is left in place.
			if (overlayController.isShowingFor(packageName)) {
				hideOverlay()
			}
			lastPackageName = packageName
			return FOREGROUND_POLL_SLOW_MS
		}

		AppLockNative.recordMonitorState(this, packageName, "matched_rule")
		resetSafeForeground()
		// The same package still covered needs no new show call, so the tick just keeps the fast
		// rate.
		if (packageName == lastPackageName &&
			overlayController.isShowingFor(packageName)
		) {
			return FOREGROUND_POLL_FAST_MS
		}

		lastPackageName = packageName
		showOverlay(
			lockedApp,
			overlayWindowType()
		)
		return FOREGROUND_POLL_FAST_MS
	}

	private fun hideOverlay() {
		uiHandler.post {
			overlayController.hide()
		}
	}

	private fun ensureKeepAliveOverlay(windowType: Int) {
		uiHandler.post {
			if (overlayController.showKeepAlive(windowType)) {
				getSharedPreferences(
					AppLockNative.PREF_NAME,
					Context.MODE_PRIVATE
				).edit()
					.putLong(AppLockNative.KEY_KEEPALIVE_OVERLAY_AT, System.currentTimeMillis())
					.apply()
			}
		}
	}

	private fun hideKeepAliveOverlay() {
		uiHandler.post {
			overlayController.hideKeepAlive()
		}
	}

	// Hides the overlay only after the same safe package has stayed in front for the grace period.
	private fun hideOverlayForStableSafeForeground(packageName: String, reason: String) {
		val now = System.currentTimeMillis()
		// With nothing showing there is nothing to hide, so timing restarts from scratch.
		if (!overlayController.isShowing) {
			resetSafeForeground()
			AppLockNative.recordMonitorState(this, packageName, reason)
			return
		}

		// A new package or reason restarts the timer. Example: a first tick at t=0 marks it
		// pending, and a tick at 1000 hides the overlay because 1000 ≥ 900.
		if (packageName != safeForegroundPackage || reason != safeForegroundReason) {
			safeForegroundPackage = packageName
			safeForegroundReason = reason
			safeForegroundSince = now
			AppLockNative.recordMonitorState(this, packageName, "${reason}_pending")
			return
		}

		if (now - safeForegroundSince < SAFE_FOREGROUND_GRACE_MS) {
			AppLockNative.recordMonitorState(this, packageName, "${reason}_pending")
			return
		}

		AppLockNative.recordMonitorState(this, packageName, reason)
		resetSafeForeground()
		hideOverlay()
	}

	private fun resetSafeForeground() {
		safeForegroundPackage = ""
		safeForegroundReason = ""
		safeForegroundSince = 0L
	}

	private fun showOverlay(
		lockedApp: LockedApp,
		windowType: Int
	) {
		uiHandler.post {
			// Lock activity is recorded only when the controller reports that the overlay was
			// shown.
			if (overlayController.show(lockedApp, windowType)) {
				AppLockNative.recordLockActivity(applicationContext, lockedApp.packageName)
			} else {
				Log.e(AppLockNative.TAG, "show lock overlay failed package=${lockedApp.packageName}")
			}
		}
	}

	/**
	 * API 26 and later require the application-overlay window type; older levels use the phone
	 * type.
	 */
	private fun overlayWindowType(): Int {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
		} else {
			@Suppress("DEPRECATION")
			WindowManager.LayoutParams.TYPE_PHONE
		}
	}

	/**
	 * Returns null, so the service is only started, never bound.
	 */
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	/**
	 * Creates a low-importance channel on API 26 and later. Tapping the notification opens the
	 * app's launch intent when one exists, with FLAG_IMMUTABLE on API 23 and later.
	 */
	private fun createNotification(): Notification {
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				CHANNEL_ID,
				"限制 App 使用",
				NotificationManager.IMPORTANCE_LOW
			)
			channel.setShowBadge(false)
			notificationManager.createNotificationChannel(channel)
		}

		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		val pendingIntent = launchIntent?.let {
			val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			} else {
				PendingIntent.FLAG_UPDATE_CURRENT
			}
			PendingIntent.getActivity(this, 0, it, flags)
		}

		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(this, CHANNEL_ID)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(this)
		}

		builder.setContentTitle("限制 App 使用正在保护")
			.setContentText("用于在受限 App 打开时显示拦截页")
			.setSmallIcon(applicationInfo.icon)
			.setOngoing(true)

		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent)
		}

		return builder.build()
	}

	companion object {
		private const val NOTIFICATION_ID = 24017
		private const val CHANNEL_ID = "app_lock_overlay_monitor"
		private const val FOREGROUND_POLL_FAST_MS = 1000L
		private const val FOREGROUND_POLL_SLOW_MS = 2500L
		private const val FOREGROUND_POLL_IDLE_MS = 1000L
		private const val NO_RULE_POLL_MS = 30000L
		private const val OVERLAY_WATCHDOG_INTERVAL_MS = 3000L
		/**
		 * 2500 × 2 + 1500 = 6500 ms, which is more than two slow ticks.
		 */
		private const val ACTIVE_POLL_STALE_MS = FOREGROUND_POLL_SLOW_MS * 2 + 1500L
		/**
		 * 30000 + 6500 = 36500 ms, so the 30000 ms no-rule interval is not taken as a stall.
		 */
		private const val NO_RULE_POLL_STALE_MS = NO_RULE_POLL_MS + ACTIVE_POLL_STALE_MS
		private const val RESTART_ALARM_HEARTBEAT_MS = 5000L
		private const val POLL_RECORD_INTERVAL_MS = 5000L
		private const val SAFE_FOREGROUND_GRACE_MS = 900L
		private const val WATCHDOG_RESTART_COOLDOWN_MS = 10000L
	}
}
