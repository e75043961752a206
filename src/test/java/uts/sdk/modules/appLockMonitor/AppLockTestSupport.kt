/*
 * Shared helpers for the plug-in tests. They set the host's context and grants, build and sync
 * rules through the script-side API, add usage events that put an app in front, wait for the
 * monitor thread, and read the windows the window manager holds. Event times count back from the
 * real clock, so each event is placed some milliseconds ago.
 */
package uts.sdk.modules.appLockMonitor

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowWindowManagerImpl
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

// The host app's part: it starts with its context set, and the user grants access in settings.
fun startHostApp(grantOverlay: Boolean = true, grantUsage: Boolean = true): Application {
	// Each call returns the same Application, so a test can call startHostApp again to change
	// grants, as IndexTest does.
	val app = RuntimeEnvironment.getApplication()
	UTSAndroid.appContext = app
	ShadowSettings.setCanDrawOverlays(grantOverlay)
	val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
	val mode = if (grantUsage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
	// Usage access is an app op for this uid and package, and MODE_IGNORED reads as not granted.
	shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
	return app
}

/**
 * Registers a launcher as the resolver of the home intent, so that package is treated as the home
 * screen.
 */
fun addHomeScreen(app: Application) {
	val home = ResolveInfo().apply {
		activityInfo = ActivityInfo().apply {
			packageName = "com.example.launcher"
			name = "com.example.launcher.Home"
		}
	}
	shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
}

fun rule(
	packageName: String,
	appName: String = packageName,
	lockMode: String? = null,
	start: Number? = null,
	end: Number? = null,
	limit: Number? = null,
	enabled: Boolean? = null,
): AppLockRuleItem {
	// AppLockRuleItem takes enabled third, before lockMode, start, end and limit, unlike this
	// helper.
	return AppLockRuleItem(packageName, appName, enabled, lockMode, start, end, limit)
}

fun syncRulesByJs(vararg rules: AppLockRuleItem): SyncAppLockRulesResult {
	val options = SyncAppLockRulesOptionsJSONObject()
	// With no arguments the array is empty, which saves zero rules and stops the service.
	options.rules = UTSArray<AppLockRuleItem>().apply { push(*rules) }
	return syncAppLockRulesByJs(options)
}

fun addEvent(app: Application, packageName: String, agoMs: Long, type: Int = AppLockNative.USAGE_EVENT_MOVE_TO_FOREGROUND) {
	val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
	// The timestamp is now minus agoMs, so 40 * 60_000 means forty minutes ago.
	shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - agoMs, type)
}

// As the phone records it when the user opens the app.
fun bringToFront(app: Application, packageName: String) {
	// A foreground event one second before now.
	addEvent(app, packageName, 1_000L)
}

// The monitor checks on its own thread and shows the overlay through the main looper.
fun awaitMonitorReason(app: Application, reason: String) {
	// Polls the saved reason every 10 ms for up to 5 s, then sleeps 50 ms and idles the main
	// looper so the overlay's posted work has run before the test reads windows.
	val deadline = System.currentTimeMillis() + 5_000L
	while (AppLockNative.getStringState(app, AppLockNative.KEY_LAST_MONITOR_REASON) != reason) {
		assertTrue("monitor never reported $reason", System.currentTimeMillis() < deadline)
		Thread.sleep(10)
	}
	Thread.sleep(50)
	shadowOf(Looper.getMainLooper()).idle()
}

fun windows(app: Application): List<View> {
	val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
	// The views in the order the window manager holds them, keep-alive view included.
	return (shadowOf(windowManager) as ShadowWindowManagerImpl).views
}

fun lockView(app: Application): ViewGroup? {
	// Null when no lock screen is up.
	return windows(app).filterIsInstance<AppLockScreenView>().firstOrNull()
}

fun lockScreenTexts(app: Application): List<String> {
	// The !! fails the test when no lock screen is showing.
	val view = lockView(app)!!
	return (0 until view.childCount).map { (view.getChildAt(it) as TextView).text.toString() }
}
