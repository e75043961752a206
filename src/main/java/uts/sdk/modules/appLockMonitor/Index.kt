/*
 * Exposes the app lock operations as function values. Each one first reads the application
 * context. When the context is missing, it returns a result with its success flags false;
 * otherwise it delegates to AppLockNative for permission checks, settings screens, rule storage
 * and the overlay monitor. syncAppLockRules turns the caller's rules into tab-separated rows
 * joined by newlines. It saves them, then starts the monitor with those rows, or stops it when the
 * saved count is zero or less. getAppLockServiceStatus collects the permission flags and the
 * stored timestamps and package names into one status object. The ByJs functions at the end call
 * the matching function values.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.split
import io.dcloud.uts.toString

/**
 * Granted requires both the overlay and the usage permission, so holding either one alone still
 * reports false.
 */
val hasAppLockServicePermission: () -> AppLockPermissionResult = fun() : AppLockPermissionResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return AppLockPermissionResult(supported = true, granted = false)
	}
	return AppLockPermissionResult(
		supported = true,
		granted = AppLockNative.hasOverlayPermission(context) && AppLockNative.hasUsagePermission(context)
	)
}

/**
 * Checks only the overlay permission and ignores the usage permission.
 */
val hasAppLockOverlayPermission: () -> AppLockOverlayPermissionResult = fun() : AppLockOverlayPermissionResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return AppLockOverlayPermissionResult(supported = true, granted = false)
	}
	return AppLockOverlayPermissionResult(
		supported = true,
		granted = AppLockNative.hasOverlayPermission(context)
	)
}

/**
 * Opens the same overlay settings screen as openAppLockOverlaySettings. It also reports whether
 * the monitor service is declared and its component name, while direct is fixed to false.
 */
val openAppLockServiceSettings: () -> OpenAppLockSettingsResult = fun() : OpenAppLockSettingsResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return OpenAppLockSettingsResult(opened = false, direct = false, serviceDeclared = false, componentName = "")
	}
	val opened = AppLockNative.openOverlaySettings(context, UTSAndroid.uniActivity)
	return OpenAppLockSettingsResult(
		opened = opened,
		direct = false,
		serviceDeclared = AppLockNative.isOverlayMonitorServiceDeclared(context),
		componentName = AppLockNative.getOverlayMonitorComponentName(context)
	)
}

val openAppLockOverlaySettings: () -> OpenAppLockOverlaySettingsResult = fun() : OpenAppLockOverlaySettingsResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return OpenAppLockOverlaySettingsResult(opened = false)
	}
	val opened = AppLockNative.openOverlaySettings(context, UTSAndroid.uniActivity)
	return OpenAppLockOverlaySettingsResult(opened = opened)
}

/**
 * A missing context returns saved false and count 0 without touching stored rules or the monitor.
 */
val syncAppLockRules: (options: SyncAppLockRulesOptions) -> SyncAppLockRulesResult = fun(options) : SyncAppLockRulesResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return SyncAppLockRulesResult(supported = true, saved = false, count = 0)
	}
	val rows = UTSArray<String>()
	// If rules is not an array, the list is treated as empty. Zero rows are then saved, and the
	// monitor is stopped.
	val ruleList = if (UTSArray.isArray(options.rules)) options.rules else UTSArray<AppLockRuleItem>()
	for (idx in 0 until ruleList.length.toInt()) {
		val item = ruleList[idx]
		// Disabled rules are dropped rather than stored with a flag, so the saved rows contain
		// only active rules.
		if (item.enabled == false) {
			continue
		}
		// A package name that is blank after cleaning and trimming skips the whole rule.
		val packageName = sanitizeRuleText(item.packageName)
		if (packageName.length == 0) {
			continue
		}
		// An empty app name falls back to the cleaned package name; for example, an appName of ""
		// with package "com.x" stores "com.x" in both columns.
		val appName = sanitizeRuleText(if (item.appName.length > 0) item.appName else packageName)
		// Missing fields get defaults: lock mode "immediate", both minutes 0 and daily limit 0.
		val lockMode = sanitizeRuleText(item.lockMode ?: "immediate")
		// Minutes are clamped to one day; for example, a start of 1500 becomes 1439, and -5
		// becomes 0.
		val lockStartMinute = normalizeMinute(item.lockStartMinute ?: 0)
		val lockEndMinute = normalizeMinute(item.lockEndMinute ?: 0)
		val dailyLimitMinutes = normalizeLimit(item.dailyLimitMinutes ?: 0)
		// One tab-separated row per enabled rule
		rows.push(
			packageName + "\t" +
			appName + "\t" +
			lockMode + "\t" +
			lockStartMinute.toString(10) + "\t" +
			lockEndMinute.toString(10) + "\t" +
			dailyLimitMinutes.toString(10)
		)
	}
	// Rows are newline-separated and columns are tab-separated, which is why every text field goes
	// through sanitizeRuleText first.
	val serialized = rows.join("\n")
	// The count used afterwards is the one saveRules returns, not rows.length. Saved stays true
	// even when that count is 0.
	val count = AppLockNative.saveRules(context, serialized, rows.length)
	if (count > 0) {
		// The serialized rows and the count are passed to the monitor, so it receives the same
		// rule text that was saved.
		AppLockNative.startOverlayMonitor(context, serialized, count)
	} else {
		AppLockNative.stopOverlayMonitor(context)
	}
	return SyncAppLockRulesResult(
		supported = true,
		saved = true,
		count = count
	)
}

/**
 * Starts the monitor without passing rule text. It also reports both permissions, so a caller can
 * see why the start may not have taken effect.
 */
val startAppLockOverlayMonitor: () -> StartAppLockMonitorResult = fun() : StartAppLockMonitorResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return StartAppLockMonitorResult(supported = true, started = false, overlayGranted = false, usageGranted = false)
	}
	return StartAppLockMonitorResult(
		supported = true,
		started = AppLockNative.startOverlayMonitor(context),
		overlayGranted = AppLockNative.hasOverlayPermission(context),
		usageGranted = AppLockNative.hasUsagePermission(context)
	)
}

/**
 * The notified flag is whatever notifyHostForeground returns; a missing context gives false.
 */
val notifyAppLockHostForeground: () -> NotifyAppLockHostForegroundResult = fun() : NotifyAppLockHostForegroundResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return NotifyAppLockHostForegroundResult(supported = true, notified = false)
	}
	return NotifyAppLockHostForegroundResult(
		supported = true,
		notified = AppLockNative.notifyHostForeground(context)
	)
}

/**
 * Mirror of the foreground notification, using notifyHostBackground.
 */
val notifyAppLockHostBackground: () -> NotifyAppLockHostBackgroundResult = fun() : NotifyAppLockHostBackgroundResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return NotifyAppLockHostBackgroundResult(supported = true, notified = false)
	}
	return NotifyAppLockHostBackgroundResult(
		supported = true,
		notified = AppLockNative.notifyHostBackground(context)
	)
}

/**
 * A missing context returns a fully populated object with every flag false, every time 0 and every
 * text empty, so callers never see absent fields.
 */
val getAppLockServiceStatus: () -> AppLockServiceStatusResult = fun() : AppLockServiceStatusResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return AppLockServiceStatusResult(
			supported = true,
			granted = false,
			serviceDeclared = false,
			componentName = "",
			lockedCount = 0,
			updatedAt = 0,
			selectionUpdatedAt = 0,
			enabledSetting = false,
			managerEnabled = false,
			serviceConnectedAt = 0,
			serviceDisconnectedAt = 0,
			lastEventAt = 0,
			lastEventPackage = "",
			lastLockedPackage = "",
			lastLockActivityAt = 0,
			overlayGranted = false,
			usageGranted = false,
			overlayMonitorDeclared = false,
			overlayMonitorStartedAt = 0,
			overlayPermissionOpenedAt = 0,
			lastMonitorAt = 0,
			lastMonitorPackage = "",
			lastMonitorReason = "",
			foregroundRecentPackage = "",
			foregroundWidePackage = "",
			foregroundProcessPackage = "",
			foregroundStatsPackage = "",
			foregroundTopTaskPackage = "",
			foregroundSelectedPackage = "",
			foregroundSelectedSource = "",
			rulePackages = ""
		)
	}
	// Each permission is read once and reused for several fields. For example, usageGranted also
	// fills enabledSetting, and overlayGranted also fills managerEnabled.
	val overlayGranted = AppLockNative.hasOverlayPermission(context)
	val usageGranted = AppLockNative.hasUsagePermission(context)
	val monitorDeclared = AppLockNative.isOverlayMonitorServiceDeclared(context)
	// The monitor start time fills both serviceConnectedAt and overlayMonitorStartedAt.
	// SelectionUpdatedAt and serviceDisconnectedAt are always 0 here.
	val monitorStartedAt = AppLockNative.getLongState(context, AppLockNative.KEY_OVERLAY_MONITOR_STARTED_AT)
	return AppLockServiceStatusResult(
		supported = true,
		granted = overlayGranted && usageGranted,
		serviceDeclared = monitorDeclared,
		componentName = AppLockNative.getOverlayMonitorComponentName(context),
		lockedCount = AppLockNative.getLockedCount(context),
		updatedAt = AppLockNative.getRulesUpdatedAt(context),
		selectionUpdatedAt = 0,
		enabledSetting = usageGranted,
		managerEnabled = overlayGranted,
		serviceConnectedAt = monitorStartedAt,
		serviceDisconnectedAt = 0,
		lastEventAt = AppLockNative.getLongState(context, AppLockNative.KEY_LAST_EVENT_AT),
		lastEventPackage = AppLockNative.getStringState(context, AppLockNative.KEY_LAST_EVENT_PACKAGE),
		lastLockedPackage = AppLockNative.getStringState(context, AppLockNative.KEY_LAST_LOCKED_PACKAGE),
		lastLockActivityAt = AppLockNative.getLongState(context, AppLockNative.KEY_LAST_LOCK_ACTIVITY_AT),
		overlayGranted = overlayGranted,
		usageGranted = usageGranted,
		overlayMonitorDeclared = monitorDeclared,
		overlayMonitorStartedAt = monitorStartedAt,
		overlayPermissionOpenedAt = AppLockNative.getLongState(context, AppLockNative.KEY_OVERLAY_PERMISSION_OPENED_AT),
		lastMonitorAt = AppLockNative.getLongState(context, AppLockNative.KEY_LAST_MONITOR_AT),
		lastMonitorPackage = AppLockNative.getStringState(
			context,
			AppLockNative.KEY_LAST_MONITOR_PACKAGE
		),
		lastMonitorReason = AppLockNative.getStringState(
			context,
			AppLockNative.KEY_LAST_MONITOR_REASON
		),
		foregroundRecentPackage = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_RECENT_PACKAGE),
		foregroundWidePackage = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_WIDE_PACKAGE),
		foregroundProcessPackage = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_PROCESS_PACKAGE),
		foregroundStatsPackage = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_STATS_PACKAGE),
		foregroundTopTaskPackage = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_TOP_TASK_PACKAGE),
		foregroundSelectedPackage = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_SELECTED_PACKAGE),
		foregroundSelectedSource = AppLockNative.getStringState(context, AppLockNative.KEY_FOREGROUND_SELECTED_SOURCE),
		rulePackages = AppLockNative.getRulePackages(context)
	)
}

/**
 * Makes no native call and always reports opened false and supported false.
 */
val openAppLockTargetPicker: () -> OpenAppLockTargetPickerResult = fun() : OpenAppLockTargetPickerResult {
	return OpenAppLockTargetPickerResult(opened = false, supported = false)
}

/**
 * Uses the same start call as startAppLockOverlayMonitor but returns only its result, without
 * permission flags.
 */
val applyAppLockRules: () -> ApplyAppLockRulesResult = fun() : ApplyAppLockRulesResult {
	val context = UTSAndroid.appContext
	if (context == null) {
		return ApplyAppLockRulesResult(supported = true, applied = false)
	}
	return ApplyAppLockRulesResult(
		supported = true,
		applied = AppLockNative.startOverlayMonitor(context)
	)
}

/**
 * Always reports unsupported and calls nothing, so saved rules stay as they are; an empty sync is
 * what stops the monitor.
 */
val clearAppLockRules: () -> ClearAppLockRulesResult = fun() : ClearAppLockRulesResult {
	return ClearAppLockRulesResult(supported = false, cleared = false)
}

// Replaces tabs and line breaks, which delimit the serialized rule rows
fun sanitizeRuleText(value: String): String {
	// Example: "a\tb\r\n" becomes "a b\r\n", then "a b\r ", then "a b  ", and trimming yields "a
	// b".
	return value
		.split("\t").join(" ")
		.split("\n").join(" ")
		.split("\r").join(" ")
		.trim()
}

/**
 * Keeps a time of day within 0 to 1439 minutes. In-range values are rounded, so 90.6 becomes 91,
 * while out-of-range values return the bound directly.
 */
fun normalizeMinute(value: Number): Number {
	if (value < 0) {
		return 0
	}
	if (value > 1439) {
		return 1439
	}
	return Math.round(value)
}

/**
 * Keeps a daily limit within 0 to 1440 minutes, a full day. For example, 2000 becomes 1440, and
 * 30.4 rounds to 30.
 */
fun normalizeLimit(value: Number): Number {
	if (value < 0) {
		return 0
	}
	if (value > 1440) {
		return 1440
	}
	return Math.round(value)
}

/**
 * Plain function form of the function value, like the other ByJs wrappers below.
 */
fun hasAppLockServicePermissionByJs(): AppLockPermissionResult {
	return hasAppLockServicePermission()
}

fun hasAppLockOverlayPermissionByJs(): AppLockOverlayPermissionResult {
	return hasAppLockOverlayPermission()
}

fun openAppLockServiceSettingsByJs(): OpenAppLockSettingsResult {
	return openAppLockServiceSettings()
}

fun openAppLockOverlaySettingsByJs(): OpenAppLockOverlaySettingsResult {
	return openAppLockOverlaySettings()
}

/**
 * Rebuilds the typed options from the JSON object, copying only the rules field.
 */
fun syncAppLockRulesByJs(options: SyncAppLockRulesOptionsJSONObject): SyncAppLockRulesResult {
	return syncAppLockRules(SyncAppLockRulesOptions(rules = options.rules))
}

fun startAppLockOverlayMonitorByJs(): StartAppLockMonitorResult {
	return startAppLockOverlayMonitor()
}

fun notifyAppLockHostForegroundByJs(): NotifyAppLockHostForegroundResult {
	return notifyAppLockHostForeground()
}

fun notifyAppLockHostBackgroundByJs(): NotifyAppLockHostBackgroundResult {
	return notifyAppLockHostBackground()
}

fun getAppLockServiceStatusByJs(): AppLockServiceStatusResult {
	return getAppLockServiceStatus()
}

fun openAppLockTargetPickerByJs(): OpenAppLockTargetPickerResult {
	return openAppLockTargetPicker()
}

fun applyAppLockRulesByJs(): ApplyAppLockRulesResult {
	return applyAppLockRules()
}

fun clearAppLockRulesByJs(): ClearAppLockRulesResult {
	return clearAppLockRules()
}
