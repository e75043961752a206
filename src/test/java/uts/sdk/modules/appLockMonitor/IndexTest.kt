/*
 * Checks the script-side functions: the permission results, opening the overlay settings screen,
 * how a sync cleans, saves and hands rules to the monitor service, start and apply, the host
 * foreground and background notices, the status report, the two unsupported calls, the parsing of
 * saved rule text, and the packages that are never saved. Each test reads what was started or
 * stopped from the Robolectric shadow of the application.
 */
package uts.sdk.modules.appLockMonitor

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexTest {
	/**
	 * The host's package with the service class, which every monitor intent must name.
	 */
	private val monitorComponent = "uni.app.UNIAISUPERVISOR/uts.sdk.modules.appLockMonitor.AppLockOverlayMonitorService"

	/**
	 * The raw rule text in shared preferences, empty when none is saved.
	 */
	private fun savedRules(app: Application): String {
		return app.getSharedPreferences(AppLockNative.PREF_NAME, Context.MODE_PRIVATE)
			.getString(AppLockNative.KEY_LOCKED_APPS, "")!!
	}

	/**
	 * Pops the next started service and fails unless it targets monitorComponent.
	 */
	private fun nextMonitorIntent(app: Application): Intent {
		val intent = shadowOf(app).nextStartedService
		assertEquals(monitorComponent, intent.component!!.flattenToString())
		return intent
	}

	@Test
	fun permissionChecksNeedOverlayAndUsageAccess() {
		startHostApp(grantOverlay = false, grantUsage = false)
		assertFalse(hasAppLockOverlayPermissionByJs().granted)
		assertFalse(hasAppLockServicePermissionByJs().granted)

		// Overlay access alone is not enough, because the service permission also needs usage
		// access.
		startHostApp(grantOverlay = true, grantUsage = false)
		assertTrue(hasAppLockOverlayPermissionByJs().granted)
		assertFalse(hasAppLockServicePermissionByJs().granted)

		startHostApp()
		val result = hasAppLockServicePermissionByJs()
		assertTrue(result.supported)
		assertTrue(result.granted)
	}

	@Test
	fun settingsCallsOpenTheOverlayPermissionScreen() {
		val app = startHostApp()
		// This call opens the overlay permission screen for the host's package, not a service
		// screen.
		val result = openAppLockServiceSettingsByJs()
		assertTrue(result.opened)
		assertTrue(result.serviceDeclared)
		assertEquals(monitorComponent, result.componentName)
		val started = shadowOf(app).nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
		assertEquals(Uri.parse("package:uni.app.UNIAISUPERVISOR"), started.data)
		assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

		assertTrue(openAppLockOverlaySettingsByJs().opened)
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
		// Opening that screen records a time that the status then reports.
		assertTrue(getAppLockServiceStatusByJs().overlayPermissionOpenedAt.toLong() > 0)
	}

	@Test
	fun syncSavesCleanedRulesAndStartsTheMonitor() {
		val app = startHostApp()
		// Traced: the disabled rule and the blank package are dropped, and " com.example.game " is
		// trimmed. The tab in its name becomes a space, start 1320.4 rounds to 1320, end 2000
		// clamps to 1439 and limit -5 to 0. The video rule's empty name becomes its package, and
		// limit 90.6 rounds to 91.
		val result = syncRulesByJs(
			rule("com.example.off", enabled = false),
			rule("   ", "Nameless"),
			rule(" com.example.game ", "Game\tTime", "schedule", 1320.4, 2000, -5),
			rule("com.example.video", "", "usage_limit", limit = 90.6),
		)
		assertTrue(result.saved)
		// The count is of kept rules: 2 of the 4.
		assertEquals(2, result.count)
		val expected = "com.example.game\tGame Time\tschedule\t1320\t1439\t0\n" +
			"com.example.video\tcom.example.video\tusage_limit\t0\t0\t91"
		assertEquals(expected, savedRules(app))
		val intent = nextMonitorIntent(app)
		assertEquals(expected, intent.getStringExtra(AppLockNative.EXTRA_RULES_TEXT))
		assertEquals(2, intent.getIntExtra(AppLockNative.EXTRA_RULES_COUNT, 0))
		// The sync intent carries the text and count and forces a check.
		assertTrue(intent.getBooleanExtra(AppLockNative.EXTRA_FORCE_CHECK, false))
	}

	@Test
	fun syncWithNoRulesLeftStopsTheMonitor() {
		val app = startHostApp()
		syncRulesByJs(rule("com.example.game"))
		nextMonitorIntent(app)
		// Disabling the only rule leaves zero, so the sync stops the service instead of starting
		// it.
		val result = syncRulesByJs(rule("com.example.game", enabled = false))
		assertTrue(result.saved)
		assertEquals(0, result.count)
		assertNull(shadowOf(app).nextStartedService)
		assertEquals(monitorComponent, shadowOf(app).nextStoppedService.component!!.flattenToString())
		assertEquals("", getAppLockServiceStatusByJs().rulePackages)
	}

	@Test
	fun syncWithoutAHostContextSavesNothing() {
		// With no host context nothing is saved, and the status does not see the service either.
		UTSAndroid.appContext = null
		val result = syncRulesByJs(rule("com.example.game"))
		assertFalse(result.saved)
		assertEquals(0, result.count)
		assertFalse(getAppLockServiceStatusByJs().serviceDeclared)
	}

	@Test
	fun startAndApplyStartTheMonitorWithAForcedCheck() {
		// started is true even without usage access, and each grant is reported apart.
		val app = startHostApp(grantUsage = false)
		val started = startAppLockOverlayMonitorByJs()
		assertTrue(started.started)
		assertTrue(started.overlayGranted)
		assertFalse(started.usageGranted)
		assertTrue(nextMonitorIntent(app).getBooleanExtra(AppLockNative.EXTRA_FORCE_CHECK, false))

		assertTrue(applyAppLockRulesByJs().applied)
		assertTrue(nextMonitorIntent(app).getBooleanExtra(AppLockNative.EXTRA_FORCE_CHECK, false))
	}

	@Test
	fun hostForegroundAndBackgroundReachTheMonitorOnlyWithRules() {
		val app = startHostApp()
		// With no rules both notices report success but start nothing.
		assertTrue(notifyAppLockHostForegroundByJs().notified)
		assertTrue(notifyAppLockHostBackgroundByJs().notified)
		assertNull(shadowOf(app).nextStartedService)

		syncRulesByJs(rule("com.example.game"))
		nextMonitorIntent(app)
		assertTrue(notifyAppLockHostForegroundByJs().notified)
		assertTrue(nextMonitorIntent(app).getBooleanExtra(AppLockNative.EXTRA_HOST_FOREGROUND, false))
		assertTrue(notifyAppLockHostBackgroundByJs().notified)
		val background = nextMonitorIntent(app)
		// The background notice also forces a check.
		assertTrue(background.getBooleanExtra(AppLockNative.EXTRA_HOST_BACKGROUND, false))
		assertTrue(background.getBooleanExtra(AppLockNative.EXTRA_FORCE_CHECK, false))
	}

	@Test
	fun statusReportsGrantsDeclaredServiceAndRules() {
		startHostApp()
		// With the game listed twice, lockedCount counts 3 entries while rulePackages names each
		// package once.
		syncRulesByJs(rule("com.example.game"), rule("com.example.video"), rule("com.example.game", "Again"))
		val status = getAppLockServiceStatusByJs()
		assertTrue(status.granted)
		assertTrue(status.overlayGranted)
		assertTrue(status.usageGranted)
		assertTrue(status.serviceDeclared)
		assertTrue(status.overlayMonitorDeclared)
		assertEquals(monitorComponent, status.componentName)
		assertEquals(3, status.lockedCount)
		assertEquals("com.example.game,com.example.video", status.rulePackages)
		assertTrue(status.updatedAt.toLong() > 0)
		assertTrue(status.overlayMonitorStartedAt.toLong() > 0)
	}

	@Test
	fun targetPickerAndClearAreNotSupported() {
		startHostApp()
		// Both unsupported calls report false on every flag.
		val picker = openAppLockTargetPickerByJs()
		assertFalse(picker.supported)
		assertFalse(picker.opened)
		val clear = clearAppLockRulesByJs()
		assertFalse(clear.supported)
		assertFalse(clear.cleared)
	}

	@Test
	fun savedRulesParseWithDefaultsAndClamps() {
		val app = startHostApp()
		// Traced: a bare "com.example.a" gets its package as name, mode immediate and zeros, and
		// the empty and blank lines are skipped. b's empty name becomes its package, the unknown
		// mode "weekly" becomes immediate, "noon" and -3 both give 0, and limit 5000 clamps to
		// 1440. c is kept as written, and 3 lines are counted.
		val count = AppLockNative.saveRules(
			app,
			"com.example.a\n\n  \ncom.example.b\t\tweekly\tnoon\t-3\t5000\ncom.example.c\tC\tschedule\t60\t120\t0",
			3,
		)
		assertEquals(3, count)
		assertEquals(
			"com.example.a\tcom.example.a\timmediate\t0\t0\t0\n" +
				"com.example.b\tcom.example.b\timmediate\t0\t0\t1440\n" +
				"com.example.c\tC\tschedule\t60\t120\t0",
			savedRules(app),
		)
	}

	@Test
	fun neverLockPackagesAreNotSaved() {
		val app = startHostApp()
		addHomeScreen(app)
		// The host package, settings, the launcher set as home above and system UI are all
		// dropped, leaving only the game.
		val result = syncRulesByJs(
			rule("uni.app.UNIAISUPERVISOR"),
			rule("com.android.settings"),
			rule("com.example.launcher"),
			rule("com.android.systemui"),
			rule("com.example.game"),
		)
		assertEquals(1, result.count)
		assertEquals("com.example.game", getAppLockServiceStatusByJs().rulePackages)
	}
}
