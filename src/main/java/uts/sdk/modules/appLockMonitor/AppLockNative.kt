/*
 * Runs the decision side of an app-lock monitor. Lock rules are kept as tab-separated lines in one
 * private preferences file, and findLockedApp reads them back, applying schedule and daily-limit
 * checks. getRecentForegroundPackage gathers several foreground readings (usage events over a
 * narrow and a wide window, running processes, daily usage stats and the top task), and
 * chooseForegroundPackage ranks them into one package plus a source tag. The overlay monitor
 * service is started, notified and restarted from here, and a restart alarm re-launches it while
 * the stored rule count is above zero. Short-lived windows for returning home and for the host app
 * being in front live in private fields; the home-return part is also persisted so it survives a
 * process restart.
 */
package uts.sdk.modules.appLockMonitor

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import java.util.Calendar
import java.util.Locale

/**
 * Singleton whose private fields live only as long as the process; anything that must outlive it
 * goes through the preference keys below.
 */
object AppLockNative {
    /**
     * Every state value below is read and written in this one private preferences file;
     * getLongState and getStringState expose any key by name and return 0 or an empty string when
     * it is absent.
     */
    const val PREF_NAME = "mooran_app_lock_monitor"
    const val KEY_LOCKED_APPS = "locked_apps"
    /**
     * Written by saveRules as the number of cleaned rules; scheduleRestartAlarm,
     * handleRestartAlarm and both host notify methods treat a value of zero or less as having
     * nothing to monitor.
     */
    const val KEY_LOCKED_COUNT = "locked_count"
    const val KEY_RULES_UPDATED_AT = "rules_updated_at"
    /**
     * Written by recordEvent; hasFreshLockedForegroundSignal compares this time against now to
     * decide whether the wide recovery probe is worth running.
     */
    const val KEY_LAST_EVENT_AT = "last_event_at"
    const val KEY_LAST_EVENT_PACKAGE = "last_event_package"
    const val KEY_RESTART_ALARM_AT = "restart_alarm_at"
    const val KEY_RESTART_ALARM_REASON = "restart_alarm_reason"
    const val KEY_RESTART_RECEIVED_AT = "restart_received_at"
    const val KEY_RESTART_RECEIVED_REASON = "restart_received_reason"
    const val KEY_WATCHDOG_RESTART_AT = "watchdog_restart_at"
    const val KEY_WATCHDOG_RESTART_REASON = "watchdog_restart_reason"
    const val KEY_KEEPALIVE_OVERLAY_AT = "keepalive_overlay_at"
    const val KEY_LAST_POLL_AT = "last_poll_at"
    const val KEY_LAST_LOCK_ACTIVITY_AT = "last_lock_activity_at"
    const val KEY_LAST_LOCKED_PACKAGE = "last_locked_package"
    const val KEY_LAST_MONITOR_AT = "last_monitor_at"
    const val KEY_LAST_MONITOR_PACKAGE = "last_monitor_package"
    const val KEY_LAST_MONITOR_REASON = "last_monitor_reason"
    /**
     * Persisted copies of returnedHomePackage and returnedHomeAt. Readers take the later of the
     * in-memory and stored times, so the suppression window still holds after the process
     * restarts.
     */
    const val KEY_RETURNED_HOME_PACKAGE = "returned_home_package"
    const val KEY_RETURNED_HOME_AT = "returned_home_at"
    const val KEY_OVERLAY_MONITOR_STARTED_AT = "overlay_monitor_started_at"
    const val KEY_OVERLAY_PERMISSION_OPENED_AT = "overlay_permission_opened_at"
    /**
     * Snapshot of the last foreground probe; recordForegroundProbe compares a new probe against
     * these fields so it can skip rewriting and logging an identical one.
     */
    const val KEY_FOREGROUND_PROBE_AT = "foreground_probe_at"
    const val KEY_FOREGROUND_RECENT_PACKAGE = "foreground_recent_package"
    const val KEY_FOREGROUND_WIDE_PACKAGE = "foreground_wide_package"
    const val KEY_FOREGROUND_PROCESS_PACKAGE = "foreground_process_package"
    const val KEY_FOREGROUND_STATS_PACKAGE = "foreground_stats_package"
    const val KEY_FOREGROUND_TOP_TASK_PACKAGE = "foreground_top_task_package"
    const val KEY_FOREGROUND_RECENT_AT = "foreground_recent_at"
    const val KEY_FOREGROUND_WIDE_AT = "foreground_wide_at"
    const val KEY_FOREGROUND_STATS_AT = "foreground_stats_at"
    const val KEY_FOREGROUND_SELECTED_PACKAGE = "foreground_selected_package"
    const val KEY_FOREGROUND_SELECTED_SOURCE = "foreground_selected_source"

    /**
     * Extras carried to AppLockActivity by openLockActivity and to the overlay service by the
     * start and notify methods.
     */
    const val EXTRA_PACKAGE_NAME = "app_lock_package_name"
    const val EXTRA_APP_NAME = "app_lock_app_name"
    const val EXTRA_LOCK_REASON = "app_lock_reason"
    const val EXTRA_HOST_FOREGROUND = "app_lock_host_foreground"
    const val EXTRA_HOST_BACKGROUND = "app_lock_host_background"
    const val EXTRA_FORCE_CHECK = "app_lock_force_check"
    const val EXTRA_RESTART_REASON = "app_lock_restart_reason"
    const val EXTRA_RULES_COUNT = "app_lock_rules_count"
    const val EXTRA_RULES_TEXT = "app_lock_rules_text"
    const val ACTION_RESTART_OVERLAY_MONITOR = "uts.sdk.modules.appLockMonitor.RESTART_OVERLAY_MONITOR"
    const val ACTION_MANAGE_APP_OVERLAY_PERMISSION = "android.settings.MANAGE_APP_OVERLAY_PERMISSION"
    const val SETTINGS_PACKAGE = "com.android.settings"
    const val SETTINGS_APP_DRAW_OVERLAY_ACTIVITY = "com.android.settings.Settings\$AppDrawOverlaySettingsActivity"
    const val SETTINGS_MANAGE_OVERLAY_ACTIVITY = "com.android.settings.Settings\$ManageOverlaySettingsActivity"

    /**
     * Integer event types matching UsageEvents.Event, compared directly against eventType in the
     * classifier helpers near the end of the object.
     */
    const val USAGE_EVENT_MOVE_TO_FOREGROUND = 1
    const val USAGE_EVENT_MOVE_TO_BACKGROUND = 2
    const val USAGE_EVENT_END_OF_DAY = 3
    const val USAGE_EVENT_CONTINUE_PREVIOUS_DAY = 4
    const val USAGE_EVENT_ACTIVITY_STOPPED = 23
    const val USAGE_EVENT_ACTIVITY_DESTROYED = 24
    /**
     * isCloseAllUsageEvent treats these types, together with END_OF_DAY and USER_STOPPED, as
     * ending every open foreground period.
     */
    const val USAGE_EVENT_SCREEN_NON_INTERACTIVE = 16
    const val USAGE_EVENT_KEYGUARD_SHOWN = 17
    const val USAGE_EVENT_DEVICE_SHUTDOWN = 26
    const val USAGE_EVENT_USER_STOPPED = 29

    /**
     * Throttle shared by recordMonitorState and recordForegroundProbe: an unchanged record is
     * rewritten and logged at most once every 60 s.
     */
    const val MONITOR_STATE_LOG_INTERVAL_MS = 60_000L
    const val POLL_WATCHDOG_INTERVAL_MS = 3_000L
    const val POLL_WATCHDOG_STALE_MS = 6_500L
    const val POLL_WATCHDOG_RESTART_MIN_INTERVAL_MS = 10_000L
    const val POLL_TICK_RECORD_INTERVAL_MS = 5_000L
    const val RESTART_ALARM_DELAY_MS = 12_000L
    const val RESTART_ALARM_RESCHEDULE_MS = 5_000L
    const val TASK_REMOVED_RESTART_MS = 1_200L
    const val OVERLAY_NOTIFICATION_ID = 24_017
    const val OVERLAY_CHANNEL_ID = "app_lock_overlay_monitor"
    const val OVERLAY_ACTIVE_POLL_MS = 1_000L
    const val OVERLAY_IDLE_POLL_MS = 2_500L
    const val OVERLAY_NO_RULES_POLL_MS = 30_000L
    /**
     * For 8 s after markReturningHome, foreground readings for the package just left that date
     * from before the return (plus the 500 ms margin) are ignored.
     */
    const val RETURNED_HOME_SUPPRESS_MS = 8_000L
    /**
     * markHostForeground opens a 6 s window in which the host's own package counts as really in
     * front for top-task readings and for hiding the overlay.
     */
    const val HOST_FOREGROUND_GRACE_MS = 6_000L
    const val HOME_FALSE_FOREGROUND_RECENT_LOCK_MS = 3_500L
    /**
     * Width of the narrow event scan in getFreshLockedForegroundEventPackage.
     */
    const val FRESH_LOCKED_FOREGROUND_EVENT_MS = 8_000L
    /**
     * A usage-stats reading must be at most 6 s old before freshStatsLockedForegroundPair will
     * accept it as a locked foreground app.
     */
    const val STATS_LOCKED_FOREGROUND_FRESH_MS = 6_000L
    const val LOCKED_FOREGROUND_SIGNAL_MAX_AGE_MS = 30_000L
    /**
     * Normal event lookback. The 10-minute recovery lookback below is used for the wide probe, and
     * getForceForegroundLookbackMs hands it to callers.
     */
    const val FOREGROUND_NORMAL_LOOKBACK_MS = 30_000L
    const val FOREGROUND_RECOVERY_LOOKBACK_MS = 10L * 60L * 1000L
    const val OVERLAY_BLANK_POLL_MS = 1_000L
    const val OVERLAY_HOME_POLL_MS = 1_000L
    const val OVERLAY_FORCE_FOLLOWUP_MS = 1_500L
    /**
     * Tolerance used both for timestamps slightly ahead of now and for comparing two readings
     * against each other.
     */
    const val FOREGROUND_TIME_MARGIN_MS = 500L
    const val SAFE_FOREGROUND_HIDE_GRACE_MS = 900L
    /**
     * Age limit for settings, own-package and home readings, and for the plain recent and stats
     * fallbacks in chooseForegroundPackage.
     */
    const val SAFE_FOREGROUND_SIGNAL_MAX_AGE_MS = 3_000L
    /**
     * getTodayForegroundMinutes reuses its last result for the same package for up to 15 s, so it
     * does not query usage events on every poll.
     */
    const val USAGE_LIMIT_CACHE_TTL_MS = 15_000L
    const val TAG = "MooranAppLock"

    /**
     * Compared after trim and lowercase in isNeverLockPackage, which also adds the host package
     * and every home launcher at run time. Settings is the only entry not in the usage-event
     * ignore list, so settings can still be picked as the foreground app.
     */
    private val NEVER_LOCK_PACKAGES = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    )

    /**
     * Home launcher packages, stored lowercase, reloaded by isHomePackage when the set is empty or
     * older than 60 s.
     */
    private var cachedHomePackages: Set<String> = emptySet()
    private var cachedHomePackagesAt = 0L
    /**
     * A 1.5 s one-shot window set by markReturningHome; isReturningHomeFrom consumes it on the
     * first match and clears it once expired.
     */
    private var returningHomePackage = ""
    private var returningHomeUntil = 0L
    /**
     * Longer-lived record of the package the user returned home from, mirrored in preferences and
     * used by the returned-home suppression checks.
     */
    private var returnedHomePackage = ""
    private var returnedHomeAt = 0L
    /**
     * End of the host-foreground grace window. Zero means closed; isHostForegroundActive resets it
     * to zero once it has passed.
     */
    private var hostForegroundUntil = 0L
    /**
     * Single-entry cache for getTodayForegroundMinutes. A lookup for a different package
     * overwrites it, so two packages checked in turn evict each other.
     */
    private var cachedUsageLimitPackage = ""
    private var cachedUsageLimitAt = 0L
    private var cachedUsageLimitMinutes = 0

    private fun overlayMonitorComponent(context: Context): ComponentName {
        return ComponentName(context, AppLockOverlayMonitorService::class.java)
    }

    private fun restartReceiverComponent(context: Context): ComponentName {
        return ComponentName(context, AppLockRestartReceiver::class.java)
    }

    /**
     * Exposes the monitor service component in its flattened string form, for callers that only
     * handle strings.
     */
    @JvmStatic
    fun getOverlayMonitorComponentName(context: Context): String {
        return overlayMonitorComponent(context).flattenToString()
    }

    @JvmStatic
    fun hasOverlayPermission(context: Context): Boolean {
        // Below M the overlay permission is granted at install time, so no runtime check is
        // needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    @JvmStatic
    fun openOverlaySettings(context: Context, activity: Activity?): Boolean {
        return try {
            val packageName = context.packageName
            val intents = mutableListOf<Intent>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intents.add(overlaySettingsIntent(packageName))
            }
            // The path string only tags the log line; the first intent that starts without
            // throwing wins.
            if (openFirstAvailableSettingsIntent(context, intents, "overlay_public")) {
                markOverlayPermissionOpened(context)
                true
            } else if (openOverlaySettingsByXXPermissions(activity)) {
                Log.i(TAG, "open overlay settings path=xxpermissions")
                markOverlayPermissionOpened(context)
                true
            } else {
                // Broadest fallbacks come last: app details, then the overlay list without a
                // package URI, then the settings home screen.
                val fallbacks = mutableListOf<Intent>()
                fallbacks.add(appDetailsSettingsIntent(packageName))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fallbacks.add(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).addCategory(Intent.CATEGORY_DEFAULT).apply {
                        putPackageHints(packageName)
                    })
                }
                fallbacks.add(Intent(Settings.ACTION_SETTINGS).apply {
                    putPackageHints(packageName)
                })
                openFirstAvailableSettingsIntent(context, fallbacks, "overlay_fallback").also { opened ->
                    if (opened) {
                        markOverlayPermissionOpened(context)
                    }
                }
            }
        } catch (error: Throwable) {
            false
        }
    }

    /**
     * NEW_TASK is added because the context may not be an activity. Each intent is tried in list
     * order until startSettingsIntent returns true; if none starts, the result is false.
     */
    private fun openFirstAvailableSettingsIntent(context: Context, intents: List<Intent>, path: String): Boolean {
        for (intent in intents) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (startSettingsIntent(context, intent)) {
                Log.i(TAG, "open settings path=$path action=${intent.action} data=${intent.data} component=${intent.component}")
                return true
            }
        }
        return false
    }

    /**
     * Stores the time the settings screen was opened, so other code can read it back through
     * getLongState.
     */
    private fun markOverlayPermissionOpened(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_OVERLAY_PERMISSION_OPENED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Both library entry points need an Activity, so a null activity skips this stage entirely.
     */
    private fun openOverlaySettingsByXXPermissions(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        return openOverlaySettingsByXXPermissionsV28(activity) || openOverlaySettingsByXXPermissionsLegacy(activity)
    }

    /**
     * Looks up the newer library API by reflection. If any class or method is missing, the throw
     * is caught and logged, and openOverlaySettingsByXXPermissions moves on to the legacy API. The
     * callback is passed as null, so no result is reported back here.
     */
    private fun openOverlaySettingsByXXPermissionsV28(activity: Activity): Boolean {
        return try {
            val permissionClass = Class.forName("com.hjq.permissions.permission.PermissionLists")
            val permission = permissionClass.getMethod("getSystemAlertWindowPermission").invoke(null) ?: return false
            val xxPermissionsClass = Class.forName("com.hjq.permissions.XXPermissions")
            val iPermissionClass = Class.forName("com.hjq.permissions.permission.base.IPermission")
            val callbackClass = Class.forName("com.hjq.permissions.OnPermissionCallback")
            xxPermissionsClass
                .getMethod("startPermissionActivity", Activity::class.java, iPermissionClass, callbackClass)
                .invoke(null, activity, permission, null)
            true
        } catch (error: Throwable) {
            Log.w(TAG, "open overlay settings by XXPermissions v28 failed", error)
            false
        }
    }

    /**
     * Legacy builder chain done by reflection:
     * with(activity).permission(SYSTEM_ALERT_WINDOW).request(null). A missing or non-String
     * constant returns false without a throw.
     */
    private fun openOverlaySettingsByXXPermissionsLegacy(activity: Activity): Boolean {
        return try {
            val permissionClass = Class.forName("com.hjq.permissions.Permission")
            val constant = permissionClass.getField("SYSTEM_ALERT_WINDOW").get(null) as? String ?: return false
            val xxPermissionsClass = Class.forName("com.hjq.permissions.XXPermissions")
            val request = xxPermissionsClass
                .getMethod("with", Context::class.java)
                .invoke(null, activity)
            request.javaClass.getMethod("permission", String::class.java).invoke(request, constant)
            val callbackClass = Class.forName("com.hjq.permissions.OnPermissionCallback")
            request.javaClass.getMethod("request", callbackClass).invoke(request, null)
            true
        } catch (error: Throwable) {
            Log.w(TAG, "open overlay settings by XXPermissions legacy failed", error)
            false
        }
    }

    private fun appOverlaySettingsIntent(packageName: String): Intent {
        return Intent(ACTION_MANAGE_APP_OVERLAY_PERMISSION, Uri.parse("package:$packageName")).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            putPackageHints(packageName)
        }
    }

    /**
     * The package: URI asks the system to open this app's own overlay toggle rather than the full
     * list.
     */
    private fun overlaySettingsIntent(packageName: String): Intent {
        return Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            putPackageHints(packageName)
        }
    }

    private fun appDetailsSettingsIntent(packageName: String): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            putPackageHints(packageName)
        }
    }

    /**
     * Puts the package under both the settings-specific extra and the generic intent extra, so
     * screens that read either key can pick it up.
     */
    private fun Intent.putPackageHints(packageName: String) {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
    }

    @JvmStatic
    fun hasUsagePermission(context: Context): Boolean {
        return try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
            val mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName,
            )
            if (mode == AppOpsManager.MODE_ALLOWED) {
                return true
            }
            val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return false
            val now = System.currentTimeMillis()
            val stats = usageManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                now - 5L * 60L * 1000L,
                now,
            )
            stats != null && stats.isNotEmpty()
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun startOverlayMonitor(context: Context): Boolean {
        val intent = Intent(context, AppLockOverlayMonitorService::class.java)
            .putExtra(EXTRA_FORCE_CHECK, true)
        return startOverlayMonitorIntent(context, intent)
    }

    @JvmStatic
    fun startOverlayMonitor(context: Context, rulesText: String, count: Number): Boolean {
        val intent = Intent(context, AppLockOverlayMonitorService::class.java)
            .putExtra(EXTRA_FORCE_CHECK, true)
            .putExtra(EXTRA_RULES_TEXT, rulesText)
            .putExtra(EXTRA_RULES_COUNT, count.toInt())
        return startOverlayMonitorIntent(context, intent)
    }

    /**
     * On O and later a background start must go through startForegroundService, and the service
     * then has to call startForeground promptly. The start time is stored only when no exception
     * was thrown.
     */
    private fun startOverlayMonitorIntent(context: Context, intent: Intent): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_OVERLAY_MONITOR_STARTED_AT, System.currentTimeMillis())
                .apply()
            true
        } catch (error: Throwable) {
            Log.e(TAG, "start overlay monitor failed", error)
            false
        }
    }

    /**
     * Does nothing but cancel when no rules are stored. The delay is floored at 1 s, so a delayMs
     * of 0 fires 1,000 ms later. If exact alarms are refused with a SecurityException, the inexact
     * variant is used instead. The trigger time and reason are stored afterwards.
     */
    fun scheduleRestartAlarm(context: Context, delayMs: Long, reason: String) {
        if (getLockedCount(context) <= 0) {
            cancelRestartAlarm(context)
            return
        }

        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val triggerAt = System.currentTimeMillis() + delayMs.coerceAtLeast(1_000L)
            // The fixed request code and identical intent, combined with FLAG_UPDATE_CURRENT, make
            // each call replace the pending alarm instead of adding one, while the reason extra is
            // refreshed.
            val pendingIntent = restartPendingIntent(
                context,
                reason,
                PendingIntent.FLAG_UPDATE_CURRENT,
            )
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                }
            } catch (_: SecurityException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                }
            }

            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_RESTART_ALARM_AT, triggerAt)
                .putString(KEY_RESTART_ALARM_REASON, reason)
                .apply()
        } catch (error: Throwable) {
            Log.e(TAG, "schedule restart alarm failed", error)
        }
    }

    /**
     * Pending intents match on action, component and request code, not on extras, so building one
     * with an empty reason still finds and cancels the alarm set by scheduleRestartAlarm.
     */
    fun cancelRestartAlarm(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            alarmManager.cancel(
                restartPendingIntent(
                    context,
                    "",
                    PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        } catch (error: Throwable) {
            Log.e(TAG, "cancel restart alarm failed", error)
        }
    }

    /**
     * The receipt time and reason are recorded before the rule check, so a restart that finds no
     * rules and only cancels is still visible in preferences.
     */
    fun handleRestartAlarm(context: Context, intent: Intent?) {
        val reason = intent?.getStringExtra(EXTRA_RESTART_REASON) ?: ""
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_RESTART_RECEIVED_AT, System.currentTimeMillis())
            .putString(KEY_RESTART_RECEIVED_REASON, reason)
            .apply()

        if (getLockedCount(context) <= 0) {
            cancelRestartAlarm(context)
            return
        }

        Log.w(TAG, "restart alarm received reason=$reason")
        startOverlayMonitor(context)
    }

    /**
     * FLAG_IMMUTABLE is added on M and later, where it exists. The explicit component and package
     * restrict the broadcast to this app's restart receiver.
     */
    private fun restartPendingIntent(context: Context, reason: String, flags: Int): PendingIntent {
        val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val intent = Intent(ACTION_RESTART_OVERLAY_MONITOR)
            .setComponent(restartReceiverComponent(context))
            .setPackage(context.packageName)
            .putExtra(EXTRA_RESTART_REASON, reason)
        return PendingIntent.getBroadcast(context, 24_018, intent, flags or immutableFlag)
    }

    @JvmStatic
    fun notifyHostForeground(context: Context): Boolean {
        markHostForeground(context)
        if (getLockedCount(context) <= 0) {
            return true
        }

        return try {
            val intent = Intent(context, AppLockOverlayMonitorService::class.java)
                .putExtra(EXTRA_HOST_FOREGROUND, true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            true
        } catch (error: Throwable) {
            Log.e(TAG, "notify host foreground failed", error)
            false
        }
    }

    @JvmStatic
    fun notifyHostBackground(context: Context): Boolean {
        markHostBackground()
        if (getLockedCount(context) <= 0) {
            return true
        }

        return try {
            val intent = Intent(context, AppLockOverlayMonitorService::class.java)
                .putExtra(EXTRA_HOST_BACKGROUND, true)
                .putExtra(EXTRA_FORCE_CHECK, true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            true
        } catch (error: Throwable) {
            Log.e(TAG, "notify host background failed", error)
            false
        }
    }

    @JvmStatic
    fun stopOverlayMonitor(context: Context): Boolean {
        return try {
            cancelRestartAlarm(context)
            context.stopService(Intent(context, AppLockOverlayMonitorService::class.java))
            true
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun isOverlayMonitorServiceDeclared(context: Context): Boolean {
        return try {
            context.packageManager.getServiceInfo(overlayMonitorComponent(context), 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun startSettingsIntent(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun saveRules(context: Context, rulesText: String, count: Number): Int {
        val cleanRules = rulesText
            .lineSequence()
            .mapNotNull { parseRule(it) }
            .filterNot { isNeverLockPackage(context, it.packageName) }
            .map { serializeRule(it) }
            .toList()
        val serialized = cleanRules.joinToString("\n")

        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOCKED_APPS, serialized)
            .putInt(KEY_LOCKED_COUNT, cleanRules.size)
            .putLong(KEY_RULES_UPDATED_AT, System.currentTimeMillis())
            .apply()

        // The log re-parses the serialized lines only to list their package names.
        Log.i(TAG, "save rules count=${cleanRules.size} packages=${cleanRules.mapNotNull { parseRule(it)?.packageName }.joinToString(",")}")
        return cleanRules.size
    }

    @JvmStatic
    fun getLockedCount(context: Context): Int {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LOCKED_COUNT, 0)
    }

    @JvmStatic
    fun getRulesUpdatedAt(context: Context): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_RULES_UPDATED_AT, 0)
    }

    @JvmStatic
    fun getLongState(context: Context, key: String): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(key, 0)
    }

    @JvmStatic
    fun getStringState(context: Context, key: String): String {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(key, "") ?: ""
    }

    @JvmStatic
    fun getRulePackages(context: Context): String {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LOCKED_APPS, "")
            .orEmpty()
            .lineSequence()
            .mapNotNull { parseRule(it) }
            .map { it.packageName }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(",")
    }

    fun recordEvent(context: Context, packageName: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_EVENT_AT, System.currentTimeMillis())
            .putString(KEY_LAST_EVENT_PACKAGE, packageName)
            .apply()
    }

    fun recordLockActivity(context: Context, packageName: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_LOCK_ACTIVITY_AT, System.currentTimeMillis())
            .putString(KEY_LAST_LOCKED_PACKAGE, packageName)
            .apply()
    }

    /**
     * Returns the first stored rule for this package whose mode currently locks. An earlier rule
     * for the same package that is outside its window does not block a later one that applies. The
     * package is checked against the never-lock list before the rules are read.
     */
    fun findLockedApp(context: Context, packageName: String): LockedApp? {
        if (isNeverLockPackage(context, packageName)) {
            return null
        }

        val rawRules = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LOCKED_APPS, "")
            .orEmpty()

        return rawRules
            .lineSequence()
            .mapNotNull { parseRule(it) }
            .filterNot { isNeverLockPackage(context, it.packageName) }
            .firstOrNull { it.packageName == packageName && shouldLockApp(context, it) }
            ?.let {
                LockedApp(
                    packageName = packageName,
                    appName = it.appName,
                    lockReason = lockReasonText(context, it),
                )
            }
    }

    /**
     * Skips the write and the log when both the package and the reason match the last record and
     * that record is under 60 s old; any change is written at once.
     */
    fun recordMonitorState(context: Context, packageName: String, reason: String) {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAt = preferences.getLong(KEY_LAST_MONITOR_AT, 0)
        val lastPackage = preferences.getString(KEY_LAST_MONITOR_PACKAGE, "").orEmpty()
        val lastReason = preferences.getString(KEY_LAST_MONITOR_REASON, "").orEmpty()
        if (packageName == lastPackage &&
            reason == lastReason &&
            now - lastAt < MONITOR_STATE_LOG_INTERVAL_MS
        ) {
            return
        }

        preferences
            .edit()
            .putLong(KEY_LAST_MONITOR_AT, now)
            .putString(KEY_LAST_MONITOR_PACKAGE, packageName)
            .putString(KEY_LAST_MONITOR_REASON, reason)
            .apply()
        Log.i(TAG, "overlay monitor package=$packageName reason=$reason lockedCount=${getLockedCount(context)}")
    }

    /**
     * Opens the 1.5 s one-shot returning window and also records the package and time for the 8 s
     * suppression checks, both in memory and in preferences.
     */
    fun markReturningHome(context: Context, packageName: String) {
        val now = System.currentTimeMillis()
        returningHomePackage = packageName
        returningHomeUntil = now + 1_500L
        returnedHomePackage = packageName
        returnedHomeAt = now
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RETURNED_HOME_PACKAGE, packageName)
            .putLong(KEY_RETURNED_HOME_AT, now)
            .apply()
    }

    /**
     * Returning to the host ends any home-return suppression, both in memory and in preferences,
     * then opens the 6 s grace window.
     */
    fun markHostForeground(context: Context) {
        returningHomePackage = ""
        returningHomeUntil = 0L
        returnedHomePackage = ""
        returnedHomeAt = 0L
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_RETURNED_HOME_PACKAGE)
            .remove(KEY_RETURNED_HOME_AT)
            .apply()
        hostForegroundUntil = System.currentTimeMillis() + HOST_FOREGROUND_GRACE_MS
    }

    fun markHostBackground() {
        hostForegroundUntil = 0L
    }

    /**
     * One-shot check: a match on the recorded package, or on any home launcher, returns true and
     * clears the window, so a second call within the same 1.5 s returns false. An expired window
     * is cleared as well.
     */
    fun isReturningHomeFrom(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) {
            return false
        }

        val now = System.currentTimeMillis()
        if (now > returningHomeUntil) {
            returningHomePackage = ""
            returningHomeUntil = 0L
            return false
        }

        if (packageName == returningHomePackage || isHomePackage(context, packageName)) {
            returningHomePackage = ""
            returningHomeUntil = 0L
            return true
        }

        return false
    }

    /**
     * The top task is read outside the try block, so it is the answer both when the usage service
     * is unavailable and when any later step throws. Every reading is recorded through
     * recordForegroundProbe before the choice is returned.
     */
    fun getRecentForegroundPackage(context: Context, lookbackMs: Long = FOREGROUND_NORMAL_LOOKBACK_MS): String {
        val now = System.currentTimeMillis()
        val topTaskPackage = getTopTaskPackage(context)
        return try {
            val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return topTaskPackage
            val freshLockedEventPackage = getFreshLockedForegroundEventPackage(context, usageManager, now)
            val recentForegroundSignal = getForegroundSignalFromEvents(context, usageManager, now, lookbackMs)
            val recentForegroundPackage = recentForegroundSignal.packageName
            // The wide scan runs only when the normal scan found nothing, or found a home launcher
            // while a locked-app event was logged within 15 s. Its window is at least 10 minutes.
            val wideForegroundSignal = if (shouldRunRecoveryForegroundProbe(context, recentForegroundPackage, lookbackMs)) {
                getForegroundSignalFromEvents(context, usageManager, now, kotlin.math.max(lookbackMs, FOREGROUND_RECOVERY_LOOKBACK_MS))
            } else {
                ForegroundPackageSignal("", 0L)
            }
            val wideForegroundPackage = wideForegroundSignal.packageName
            val processForegroundPackage = getForegroundPackageFromRunningProcesses(context)
            // Usage stats are looked at over at least 12 s, even when a shorter lookback was
            // passed in.
            val statsForegroundSignal = getLatestUsageStatsSignal(
                context,
                usageManager,
                now,
                kotlin.math.max(lookbackMs, 12_000L),
            )
            val statsForegroundPackage = statsForegroundSignal.packageName
            val selectedForegroundResult = chooseForegroundPackage(
                context,
                now,
                freshLockedEventPackage,
                recentForegroundPackage,
                recentForegroundSignal.at,
                wideForegroundPackage,
                wideForegroundSignal.at,
                processForegroundPackage,
                statsForegroundPackage,
                statsForegroundSignal.at,
                topTaskPackage,
            )
            val selectedForegroundPackage = selectedForegroundResult.first
            val selectedForegroundSource = selectedForegroundResult.second
            recordForegroundProbe(
                context,
                now,
                recentForegroundPackage,
                recentForegroundSignal.at,
                wideForegroundPackage,
                wideForegroundSignal.at,
                processForegroundPackage,
                statsForegroundPackage,
                statsForegroundSignal.at,
                topTaskPackage,
                selectedForegroundPackage,
                selectedForegroundSource,
            )
            selectedForegroundPackage
        } catch (_: Throwable) {
            topTaskPackage
        }
    }

    /**
     * A caller that already asked for the recovery lookback or more gains nothing from a second
     * wide scan.
     */
    private fun shouldRunRecoveryForegroundProbe(context: Context, recentPackage: String, lookbackMs: Long): Boolean {
        if (lookbackMs >= FOREGROUND_RECOVERY_LOOKBACK_MS) {
            return false
        }
        if (recentPackage.isBlank()) {
            return true
        }
        return isHomePackage(context, recentPackage) &&
            hasFreshLockedForegroundSignal(context, 15_000L)
    }

    private fun hasFreshLockedForegroundSignal(context: Context, maxAgeMs: Long): Boolean {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastEventAt = preferences.getLong(KEY_LAST_EVENT_AT, 0)
        return lastEventAt > 0 && now - lastEventAt <= maxAgeMs
    }

    /**
     * Looks for a locked app whose foreground event is newer than every other non-ignored
     * foreground event in the last 8 s. The window start moves to 1 ms after a home return that
     * happened within 8 s. For example, with now at 100,000 and a return at 97,000, the scan
     * starts at 97,001; with a return at 90,000 it starts at 92,000.
     */
    private fun getFreshLockedForegroundEventPackage(
        context: Context,
        usageManager: UsageStatsManager,
        now: Long,
    ): String {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val restoredReturnedHomeAt = kotlin.math.max(returnedHomeAt, preferences.getLong(KEY_RETURNED_HOME_AT, 0))
        val returnedHomeSuppressSince = if (now - restoredReturnedHomeAt <= RETURNED_HOME_SUPPRESS_MS) {
            restoredReturnedHomeAt + 1L
        } else {
            0L
        }
        val queryStart = kotlin.math.max(now - FRESH_LOCKED_FOREGROUND_EVENT_MS, returnedHomeSuppressSince)
        if (queryStart >= now) {
            return ""
        }

        return try {
            val usageEvents = usageManager.queryEvents(queryStart, now) ?: return ""
            val usageEvent = UsageEvents.Event()
            var latestForegroundPackage = ""
            var latestForegroundAt = 0L
            var latestOtherForegroundAt = 0L

            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(usageEvent)
                val eventPackage = usageEvent.packageName ?: continue
                // Timestamps ahead of now are clamped to now, so they cannot start before the
                // window or beat every later reading.
                val eventAt = usageEvent.timeStamp.coerceAtMost(now)
                if (eventAt < queryStart || !isForegroundUsageEvent(usageEvent.eventType)) {
                    continue
                }
                if (isIgnoredUsageForegroundPackage(context, eventPackage)) {
                    continue
                }
                if (findLockedApp(context, eventPackage) != null) {
                    if (eventAt >= latestForegroundAt) {
                        latestForegroundAt = eventAt
                        latestForegroundPackage = eventPackage
                    }
                } else if (eventAt >= latestOtherForegroundAt) {
                    latestOtherForegroundAt = eventAt
                }
            }

            // The comparison is strict, so a tie with another app's event gives no package.
            if (latestForegroundAt > latestOtherForegroundAt) latestForegroundPackage else ""
        } catch (_: Throwable) {
            ""
        }
    }

    // Priority: settings, then locked apps, then safe (own/home) packages, then any lockable package.
    private fun chooseForegroundPackage(
        context: Context,
        now: Long,
        freshLockedEventPackage: String,
        recentPackage: String,
        recentAt: Long,
        widePackage: String,
        wideAt: Long,
        processPackage: String,
        statsPackage: String,
        statsAt: Long,
        topTaskPackage: String,
    ): Pair<String, String> {
        // A fresh settings reading outranks even a locked app. The top task carries no timestamp,
        // so it is taken without a freshness check.
        freshSettingsForegroundPair(now, recentPackage, recentAt, "recent")?.let { return it }
        settingsForegroundPair(topTaskPackage, "top_task")?.let { return it }
        freshSettingsForegroundPair(now, statsPackage, statsAt, "stats")?.let { return it }
        // The narrow event scan already limited itself to the last 8 s, so its package only has to
        // still be locked.
        activeLockedForegroundPair(context, freshLockedEventPackage, "locked_event")?.let { return it }
        freshLockedForegroundPair(context, now, recentPackage, recentAt, "recent")?.let { return it }
        freshLockedForegroundPair(context, now, widePackage, wideAt, "wide")?.let { return it }
        activeLockedForegroundPair(context, processPackage, "process")?.let { return it }
        activeLockedForegroundPair(context, topTaskPackage, "top_task")?.let { return it }
        // Stats are consulted for a locked app only after every event, process and top-task
        // reading failed to produce one.
        freshStatsLockedForegroundPair(context, now, statsPackage, statsAt, recentPackage, recentAt, widePackage, wideAt)?.let { return it }
        freshSafeForegroundPair(context, now, recentPackage, recentAt, "recent")?.let { return it }
        freshSafeForegroundPair(context, now, statsPackage, statsAt, "stats")?.let { return it }
        // Final fallbacks take any lockable reading without a freshness check, in the order
        // recent, process, top task.
        if (isLockableForegroundPackage(context, recentPackage)) {
            return recentPackage to "recent"
        }
        if (isLockableForegroundPackage(context, processPackage)) {
            return processPackage to "process"
        }
        if (isLockableForegroundPackage(context, topTaskPackage)) {
            return topTaskPackage to "top_task"
        }
        if (recentPackage.isNotBlank() && !isNeverLockPackage(context, recentPackage) && isFreshSignal(now, recentAt, SAFE_FOREGROUND_SIGNAL_MAX_AGE_MS)) {
            return recentPackage to "recent"
        }
        if (statsPackage.isNotBlank() && !isNeverLockPackage(context, statsPackage) && isFreshSignal(now, statsAt, SAFE_FOREGROUND_SIGNAL_MAX_AGE_MS)) {
            return statsPackage to "stats"
        }
        if (topTaskPackage.isNotBlank() && !isNeverLockPackage(context, topTaskPackage)) {
            return topTaskPackage to "top_task"
        }
        // Nothing usable was found; callers get an empty package and the source tag none.
        return "" to "none"
    }

    /**
     * A reading older than 3 s is not trusted to mean the user is in settings, the host app or a
     * launcher. Source tags end in _safe for settings and own package, and in _home for launchers.
     */
    private fun freshSafeForegroundPair(
        context: Context,
        now: Long,
        packageName: String,
        at: Long,
        source: String,
    ): Pair<String, String>? {
        if (!isFreshSignal(now, at, SAFE_FOREGROUND_SIGNAL_MAX_AGE_MS)) {
            return null
        }
        settingsForegroundPair(packageName, source)?.let { return it }
        ownForegroundPair(context, packageName, source)?.let { return it }
        homeForegroundPair(context, packageName, source)?.let { return it }
        return null
    }

    private fun freshSettingsForegroundPair(
        now: Long,
        packageName: String,
        at: Long,
        source: String,
    ): Pair<String, String>? {
        if (!isFreshSignal(now, at, SAFE_FOREGROUND_SIGNAL_MAX_AGE_MS)) {
            return null
        }
        return settingsForegroundPair(packageName, source)
    }

    /**
     * Matches settings after trimming and ignoring case, but returns the package exactly as it was
     * passed in.
     */
    private fun settingsForegroundPair(packageName: String, source: String): Pair<String, String>? {
        if (packageName.isBlank()) {
            return null
        }
        if (packageName.trim().equals(SETTINGS_PACKAGE, ignoreCase = true)) {
            return packageName to "${source}_safe"
        }
        return null
    }

    /**
     * Event and process readings of the host package count as the host being in front. A top-task
     * reading counts only inside the host grace window. Any other source, including stats, returns
     * null.
     */
    private fun ownForegroundPair(context: Context, packageName: String, source: String): Pair<String, String>? {
        if (packageName.isBlank() || !isOwnPackage(context, packageName)) {
            return null
        }
        if (source == "recent" || source == "process" || source == "wide") {
            return packageName to "${source}_safe"
        }
        if (source == "top_task" && isHostForegroundActive()) {
            return packageName to "${source}_safe"
        }
        return null
    }

    /**
     * The package is lowercased before lookup because the home cache holds lowercase names only.
     */
    private fun homeForegroundPair(context: Context, packageName: String, source: String): Pair<String, String>? {
        if (packageName.isBlank()) {
            return null
        }
        val normalizedPackage = packageName.trim().lowercase(Locale.ROOT)
        if (isHomePackage(context, normalizedPackage)) {
            return packageName to "${source}_home"
        }
        return null
    }

    /**
     * Resets an expired window to zero, so later checks do not keep comparing against a stale end
     * time.
     */
    private fun isHostForegroundActive(): Boolean {
        val now = System.currentTimeMillis()
        if (now <= hostForegroundUntil) {
            return true
        }
        hostForegroundUntil = 0L
        return false
    }

    /**
     * Tags the source with _locked when the package currently has an applying lock rule.
     */
    private fun activeLockedForegroundPair(context: Context, packageName: String, source: String): Pair<String, String>? {
        if (packageName.isBlank()) {
            return null
        }
        if (findLockedApp(context, packageName) != null) {
            return packageName to "${source}_locked"
        }
        return null
    }

    /**
     * A reading must be at most 30 s old and must not be the package the user just went home from,
     * dated before that return.
     */
    private fun freshLockedForegroundPair(
        context: Context,
        now: Long,
        packageName: String,
        at: Long,
        source: String,
    ): Pair<String, String>? {
        if (!isFreshSignal(now, at, LOCKED_FOREGROUND_SIGNAL_MAX_AGE_MS)) {
            return null
        }
        if (isSuppressedReturnedHomePackage(context, packageName, at, now)) {
            return null
        }
        return activeLockedForegroundPair(context, packageName, source)
    }

    /**
     * The in-memory package is preferred and the stored one is used when it is blank; the return
     * time is the later of the two. Example: returned home from an app at 50,000 with now at
     * 55,000. A reading at 50,300 is suppressed (300 ≤ 500 margin); a reading at 51,000 is treated
     * as a new launch and kept.
     */
    private fun isSuppressedReturnedHomePackage(context: Context, packageName: String, signalAt: Long, now: Long): Boolean {
        if (packageName.isBlank()) {
            return false
        }
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val suppressedPackage = returnedHomePackage.ifBlank {
            preferences.getString(KEY_RETURNED_HOME_PACKAGE, "").orEmpty()
        }
        val restoredReturnedHomeAt = kotlin.math.max(returnedHomeAt, preferences.getLong(KEY_RETURNED_HOME_AT, 0))
        return suppressedPackage == packageName &&
            now - restoredReturnedHomeAt <= RETURNED_HOME_SUPPRESS_MS &&
            signalAt <= restoredReturnedHomeAt + FOREGROUND_TIME_MARGIN_MS
    }

    /**
     * Accepts a locked stats reading only when it is at most 6 s old and no home reading from the
     * recent or wide scans is more than 500 ms newer. For example, with stats at 10,000, a home
     * event at 10,400 keeps the reading and one at 10,600 rejects it. The same returned-home
     * suppression as above then applies.
     */
    private fun freshStatsLockedForegroundPair(
        context: Context,
        now: Long,
        statsPackage: String,
        statsAt: Long,
        recentPackage: String,
        recentAt: Long,
        widePackage: String,
        wideAt: Long,
    ): Pair<String, String>? {
        if (statsAt <= 0 || now - statsAt > STATS_LOCKED_FOREGROUND_FRESH_MS) {
            return null
        }
        val lockedPair = activeLockedForegroundPair(context, statsPackage, "stats") ?: return null
        val freshestEventAt = kotlin.math.max(
            if (homeForegroundPair(context, recentPackage, "recent") != null) recentAt else 0L,
            if (homeForegroundPair(context, widePackage, "wide") != null) wideAt else 0L,
        )
        if (freshestEventAt > 0 && freshestEventAt > statsAt + FOREGROUND_TIME_MARGIN_MS) {
            return null
        }
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val suppressedPackage = returnedHomePackage.ifBlank {
            preferences.getString(KEY_RETURNED_HOME_PACKAGE, "").orEmpty()
        }
        val restoredReturnedHomeAt = kotlin.math.max(returnedHomeAt, preferences.getLong(KEY_RETURNED_HOME_AT, 0))
        if (
            suppressedPackage == statsPackage &&
            now - restoredReturnedHomeAt <= RETURNED_HOME_SUPPRESS_MS &&
            statsAt <= restoredReturnedHomeAt + FOREGROUND_TIME_MARGIN_MS
        ) {
            return null
        }
        return lockedPair
    }

    /**
     * Compares every package, time and selection with the stored snapshot. An identical probe less
     * than 60 s after the last one is neither rewritten nor logged; any difference is written and
     * logged at once.
     */
    private fun recordForegroundProbe(
        context: Context,
        now: Long,
        recentPackage: String,
        recentAt: Long,
        widePackage: String,
        wideAt: Long,
        processPackage: String,
        statsPackage: String,
        statsAt: Long,
        topTaskPackage: String,
        selectedPackage: String,
        selectedSource: String,
    ) {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastProbeAt = preferences.getLong(KEY_FOREGROUND_PROBE_AT, 0)
        val sameProbeSignal =
            preferences.getString(KEY_FOREGROUND_RECENT_PACKAGE, "") == recentPackage &&
                preferences.getString(KEY_FOREGROUND_WIDE_PACKAGE, "") == widePackage &&
                preferences.getString(KEY_FOREGROUND_PROCESS_PACKAGE, "") == processPackage &&
                preferences.getString(KEY_FOREGROUND_STATS_PACKAGE, "") == statsPackage &&
                preferences.getString(KEY_FOREGROUND_TOP_TASK_PACKAGE, "") == topTaskPackage &&
                preferences.getLong(KEY_FOREGROUND_RECENT_AT, 0) == recentAt &&
                preferences.getLong(KEY_FOREGROUND_WIDE_AT, 0) == wideAt &&
                preferences.getLong(KEY_FOREGROUND_STATS_AT, 0) == statsAt &&
                preferences.getString(KEY_FOREGROUND_SELECTED_PACKAGE, "") == selectedPackage &&
                preferences.getString(KEY_FOREGROUND_SELECTED_SOURCE, "") == selectedSource
        if (sameProbeSignal && now - lastProbeAt < MONITOR_STATE_LOG_INTERVAL_MS) {
            return
        }

        preferences
            .edit()
            .putLong(KEY_FOREGROUND_PROBE_AT, now)
            .putString(KEY_FOREGROUND_RECENT_PACKAGE, recentPackage)
            .putString(KEY_FOREGROUND_WIDE_PACKAGE, widePackage)
            .putString(KEY_FOREGROUND_PROCESS_PACKAGE, processPackage)
            .putString(KEY_FOREGROUND_STATS_PACKAGE, statsPackage)
            .putString(KEY_FOREGROUND_TOP_TASK_PACKAGE, topTaskPackage)
            .putLong(KEY_FOREGROUND_RECENT_AT, recentAt)
            .putLong(KEY_FOREGROUND_WIDE_AT, wideAt)
            .putLong(KEY_FOREGROUND_STATS_AT, statsAt)
            .putString(KEY_FOREGROUND_SELECTED_PACKAGE, selectedPackage)
            .putString(KEY_FOREGROUND_SELECTED_SOURCE, selectedSource)
            .apply()
        Log.i(
            TAG,
            "foreground probe selected=$selectedPackage source=$selectedSource recent=$recentPackage@$recentAt " +
                "wide=$widePackage@$wideAt process=$processPackage stats=$statsPackage@$statsAt top=$topTaskPackage",
        )
    }

    private fun isLockableForegroundPackage(context: Context, packageName: String): Boolean {
        return packageName.isNotBlank() && !isNeverLockPackage(context, packageName)
    }

    private fun getForegroundPackageFromEvents(
        context: Context,
        usageManager: UsageStatsManager,
        now: Long,
        lookbackMs: Long,
    ): String {
        return getForegroundSignalFromEvents(context, usageManager, now, lookbackMs).packageName
    }

    /**
     * Replays usage events in order to reconstruct the foreground app. Open activities are tracked
     * by instance id, available on Q and later, alongside the latest foreground package. A
     * close-all event wipes both. At the end, the newest still-open activity wins when it is not
     * older than the latest reading. If the query returns null, an empty signal with time 0 is
     * returned.
     */
    private fun getForegroundSignalFromEvents(
        context: Context,
        usageManager: UsageStatsManager,
        now: Long,
        lookbackMs: Long,
    ): ForegroundPackageSignal {
        val usageEvents = usageManager.queryEvents(now - lookbackMs, now) ?: return ForegroundPackageSignal("", 0L)
        val usageEvent = UsageEvents.Event()
        val activeStates = linkedMapOf<Int, ForegroundActivityState>()
        var latestPackage = ""
        var latestAt = 0L

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(usageEvent)
            val eventPackage = usageEvent.packageName ?: continue
            if (isCloseAllUsageEvent(usageEvent.eventType)) {
                activeStates.clear()
                latestPackage = ""
                latestAt = 0L
                continue
            }
            // Ignored system packages are skipped only after the close-all check, so a screen-off
            // or keyguard event still resets the state while ignored apps never become the answer.
            if (isIgnoredUsageForegroundPackage(context, eventPackage)) {
                continue
            }
            val instanceId = getUsageEventInstanceId(usageEvent)
            val eventAt = usageEvent.timeStamp.coerceAtMost(now)
            when {
                isForegroundUsageEvent(usageEvent.eventType) -> {
                    // An instance id of 0 means none was available (below Q, or the reflection
                    // failed); in that case only the latest-package pair is tracked.
                    if (instanceId != 0) {
                        activeStates[instanceId] = ForegroundActivityState(eventPackage, eventAt)
                    }
                    latestPackage = eventPackage
                    latestAt = eventAt
                }

                isBackgroundUsageEvent(usageEvent.eventType) || isStoppedUsageEvent(usageEvent.eventType) -> {
                    if (instanceId != 0) {
                        activeStates.remove(instanceId)
                    }

                    // Without an id, a background event for the latest package clears it. With an
                    // id, the newest remaining open activity takes its place, so closing one of
                    // two stacked apps falls back to the other.
                    if (eventPackage == latestPackage && instanceId == 0) {
                        latestPackage = ""
                        latestAt = 0L
                    } else if (eventPackage == latestPackage && instanceId != 0) {
                        val fallbackState = activeStates.values
                            .filterNot { isIgnoredUsageForegroundPackage(context, it.packageName) }
                            .maxByOrNull { it.resumedAt }
                        latestPackage = fallbackState?.packageName.orEmpty()
                        latestAt = fallbackState?.resumedAt ?: 0L
                    }
                }
            }
        }

        val fallbackState = activeStates.values
            .filterNot { isIgnoredUsageForegroundPackage(context, it.packageName) }
            .maxByOrNull { it.resumedAt }
        if (fallbackState != null && fallbackState.resumedAt >= latestAt) {
            return ForegroundPackageSignal(fallbackState.packageName, fallbackState.resumedAt)
        }

        return ForegroundPackageSignal(latestPackage, latestAt)
    }

    private fun getLatestUsageStatsPackage(
        context: Context,
        usageManager: UsageStatsManager,
        now: Long,
        freshWindowMs: Long,
    ): String {
        return getLatestUsageStatsSignal(context, usageManager, now, freshWindowMs).packageName
    }

    /**
     * Picks the non-ignored daily-stats entry with the newest last-seen time. Daily buckets can
     * hold entries last used long before the window, so a winner older than the window start is
     * reported as no reading.
     */
    private fun getLatestUsageStatsSignal(
        context: Context,
        usageManager: UsageStatsManager,
        now: Long,
        freshWindowMs: Long,
    ): ForegroundPackageSignal {
        val freshWindowStart = now - freshWindowMs
        val usageStats = usageManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            freshWindowStart,
            now,
        )

        var latestPackage = ""
        var latestTime = 0L

        usageStats?.forEach { stats ->
            val usageTime = getUsageStatLastSeenAt(stats)
            val packageName = stats.packageName
            if (!isIgnoredUsageForegroundPackage(context, packageName) && usageTime > latestTime) {
                latestPackage = stats.packageName
                latestTime = usageTime
            }
        }

        return if (latestTime >= freshWindowStart) ForegroundPackageSignal(latestPackage, latestTime) else ForegroundPackageSignal("", 0L)
    }

    /**
     * On Q and later, the last-visible time is read by reflection and the later of the two times
     * is used; if that call fails, lastTimeUsed stands.
     */
    private fun getUsageStatLastSeenAt(stat: UsageStats): Long {
        var seenAt = stat.lastTimeUsed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val visibleAt = stat.javaClass.getMethod("getLastTimeVisible").invoke(stat) as? Long ?: 0L
                seenAt = kotlin.math.max(seenAt, visibleAt)
            } catch (_: Throwable) {
            }
        }
        return seenAt
    }

    /**
     * Returns the first foreground main process (no ':' in its name) whose package list contains
     * its own process name and is lockable; otherwise, or on any throwable, an empty string.
     */
    private fun getForegroundPackageFromRunningProcesses(context: Context): String {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return ""
            val processes = activityManager.runningAppProcesses ?: return ""
            for (process in processes) {
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    continue
                }
                val processName = process.processName.orEmpty()
                if (processName.contains(':')) {
                    continue
                }
                process.pkgList.orEmpty().firstOrNull { packageName ->
                    packageName == processName && isLockableForegroundPackage(context, packageName)
                }?.let { return it }
            }
            ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Reads the top activity's package of the first running task, and returns an empty string when
     * there is no task or the call fails.
     */
    private fun getTopTaskPackage(context: Context): String {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return ""
            activityManager.getRunningTasks(1)?.firstOrNull()?.topActivity?.packageName.orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Field order is package, name, mode, start minute, end minute, daily limit, separated by
     * tabs; missing fields take defaults. For example, "com.a.b\t\tschedule\t1320\t420" gives the
     * name com.a.b, mode schedule, 22:00 to 07:00 and limit 0.
     */
    private fun parseRule(line: String): AppLockRule? {
        val text = line.trim()
        if (text.isEmpty()) {
            return null
        }

        val parts = text.split('\t')
        val packageName = parts.getOrNull(0)?.trim().orEmpty()
        if (packageName.isBlank()) {
            return null
        }

        return AppLockRule(
            packageName = packageName,
            appName = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: packageName,
            lockMode = normalizeLockMode(parts.getOrNull(2)),
            lockStartMinute = parseMinute(parts.getOrNull(3)),
            lockEndMinute = parseMinute(parts.getOrNull(4)),
            dailyLimitMinutes = parseLimit(parts.getOrNull(5)),
        )
    }

    /**
     * Tabs and line breaks inside each field become spaces, so no field can split the record when
     * parseRule reads it back.
     */
    private fun serializeRule(rule: AppLockRule): String {
        return listOf(
            rule.packageName,
            rule.appName,
            rule.lockMode,
            rule.lockStartMinute.toString(),
            rule.lockEndMinute.toString(),
            rule.dailyLimitMinutes.toString(),
        ).joinToString("\t") { it.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim() }
    }

    /**
     * A blank package counts as never-lock, so empty readings can never reach the lock screen. The
     * host app and every home launcher are excluded on top of the fixed set.
     */
    fun isNeverLockPackage(context: Context, packageName: String): Boolean {
        val normalizedPackage = packageName.trim().lowercase()
        if (normalizedPackage.isBlank()) {
            return true
        }
        if (isOwnPackage(context, normalizedPackage)) {
            return true
        }
        if (isHomePackage(context, normalizedPackage)) {
            return true
        }
        return NEVER_LOCK_PACKAGES.contains(normalizedPackage)
    }

    /**
     * A blank package does not hide the overlay. The host package hides it only inside the grace
     * window, while settings and launchers always do.
     */
    fun shouldHideOverlayForForeground(context: Context, packageName: String): Boolean {
        val normalizedPackage = packageName.trim().lowercase()
        if (normalizedPackage.isBlank()) {
            return false
        }
        if (isOwnPackage(context, normalizedPackage)) {
            return isHostForegroundActive()
        }
        if (normalizedPackage == SETTINGS_PACKAGE) {
            return true
        }
        return isHomePackage(context, normalizedPackage)
    }

    fun isHomeForeground(context: Context, packageName: String): Boolean {
        return isHomePackage(context, packageName.trim().lowercase())
    }

    fun isOwnPackage(context: Context, packageName: String): Boolean {
        return packageName.trim().equals(context.packageName, ignoreCase = true)
    }

    /**
     * Events and stats from these transient system packages are skipped, so a brief system dialog
     * does not replace the real foreground app.
     */
    private fun isIgnoredUsageForegroundPackage(context: Context, packageName: String): Boolean {
        return isTransientSystemForegroundPackage(packageName)
    }

    private fun isTransientSystemForegroundPackage(packageName: String): Boolean {
        return when (packageName.trim().lowercase()) {
            "android",
            "com.android.systemui",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller" -> true

            else -> false
        }
    }

    /**
     * Exact, case-sensitive lookup, so callers must pass a lowercase name. When no launcher was
     * found, the empty cache makes every call reload it.
     */
    private fun isHomePackage(context: Context, packageName: String): Boolean {
        val now = System.currentTimeMillis()
        if (cachedHomePackages.isEmpty() || now - cachedHomePackagesAt > 60_000L) {
            cachedHomePackages = loadHomePackages(context)
            cachedHomePackagesAt = now
        }
        return cachedHomePackages.contains(packageName)
    }

    /**
     * Queries activities for MAIN plus the HOME category and keeps their lowercase package names;
     * on failure returns an empty set.
     */
    private fun loadHomePackages(context: Context): Set<String> {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            context.packageManager.queryIntentActivities(intent, 0)
                .mapNotNull { it.activityInfo?.packageName?.lowercase() }
                .toSet()
        } catch (_: Throwable) {
            emptySet()
        }
    }

    /**
     * Immediate mode (the default for unknown modes) always locks. Schedule locks inside the
     * window. Usage limit locks once today's minutes reach the limit, so a limit of 0 never locks.
     */
    private fun shouldLockApp(context: Context, rule: AppLockRule): Boolean {
        return when (rule.lockMode) {
            "schedule" -> isNowInLockedWindow(rule.lockStartMinute, rule.lockEndMinute)
            "usage_limit" -> {
                rule.dailyLimitMinutes > 0 &&
                    getTodayForegroundMinutes(context, rule.packageName) >= rule.dailyLimitMinutes
            }

            else -> true
        }
    }

    /**
     * The usage-limit text calls getTodayForegroundMinutes again, which the 15 s cache normally
     * answers with the same value that shouldLockApp just used.
     */
    private fun lockReasonText(context: Context, rule: AppLockRule): String {
        return when (rule.lockMode) {
            "schedule" -> "当前处于监督员设置的限制时段。"
            "usage_limit" -> "今日已使用约 ${getTodayForegroundMinutes(context, rule.packageName)} 分钟，达到监督员设置的 ${rule.dailyLimitMinutes} 分钟上限。"
            else -> "监督员已限制你使用这个应用。"
        }
    }

    /**
     * Keeps the given name unless it is blank or looks like a package id; in that case a fixed map
     * of a few package ids supplies a display name, with a generic phrase for any other package.
     */
    fun userFacingAppName(appName: String, packageName: String): String {
        val displayName = appName.trim()
        if (displayName.isNotBlank() && !looksLikePackageName(displayName)) {
            return displayName
        }

        return when (packageName.trim().lowercase()) {
            "com.xingin.xhs" -> "小红书"
            "com.tencent.mm" -> "微信"
            "com.ss.android.ugc.aweme" -> "抖音"
            "com.tencent.mobileqq" -> "QQ"
            "com.smile.gifmaker" -> "快手"
            "tv.danmaku.bili" -> "哔哩哔哩"
            else -> "这个应用"
        }
    }

    /**
     * "com.example.app" counts as a package id, while "My App" (no dot, contains a space) does
     * not.
     */
    private fun looksLikePackageName(value: String): Boolean {
        return value.contains('.') &&
            value.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
    }

    /**
     * A missing or unknown mode becomes immediate, which locks at all times.
     */
    private fun normalizeLockMode(value: String?): String {
        return when (value) {
            "schedule", "usage_limit" -> value
            else -> "immediate"
        }
    }

    /**
     * Minutes of the day are clamped to 0..1439, so "1500" becomes 1439, and an unparsable value
     * becomes 0.
     */
    private fun parseMinute(value: String?): Int {
        return value?.toIntOrNull()?.coerceIn(0, 23 * 60 + 59) ?: 0
    }

    /**
     * A daily limit is clamped to 0..1440 minutes; 0 disables the limit in shouldLockApp.
     */
    private fun parseLimit(value: String?): Int {
        return value?.toIntOrNull()?.coerceIn(0, 24 * 60) ?: 0
    }

    /**
     * Equal start and end lock the whole day. Otherwise the window is half-open, [start, end), and
     * wraps past midnight when start is later than end. For 1320 to 420, 23:30 (1410) and 06:59
     * (419) are locked, while 07:00 (420) is not.
     */
    private fun isNowInLockedWindow(startMinute: Int, endMinute: Int): Boolean {
        if (startMinute == endMinute) {
            return true
        }

        val calendar = Calendar.getInstance()
        val nowMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return if (startMinute < endMinute) {
            nowMinute in startMinute until endMinute
        } else {
            nowMinute >= startMinute || nowMinute < endMinute
        }
    }

    /**
     * Counts from local midnight. Event-based time is preferred, and daily stats are used only
     * when events give 0. The result is rounded down, so 119,999 ms counts as 1 minute. Any
     * throwable gives 0 and leaves the cache unchanged.
     */
    private fun getTodayForegroundMinutes(context: Context, packageName: String): Int {
        return try {
            val now = System.currentTimeMillis()
            if (
                cachedUsageLimitPackage == packageName &&
                cachedUsageLimitAt > 0 &&
                now - cachedUsageLimitAt < USAGE_LIMIT_CACHE_TTL_MS
            ) {
                return cachedUsageLimitMinutes
            }

            val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return 0
            val calendar = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val startTime = calendar.timeInMillis
            val eventForegroundMs = getForegroundMsFromEvents(usageManager, packageName, startTime, now)
            val foregroundMs = if (eventForegroundMs > 0) {
                eventForegroundMs
            } else {
                getForegroundMsFromStats(usageManager, packageName, startTime, now)
            }

            val minutes = (foregroundMs / 60_000L).toInt()
            cachedUsageLimitPackage = packageName
            cachedUsageLimitAt = now
            cachedUsageLimitMinutes = minutes
            minutes
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Adds up totalTimeInForeground across every daily bucket returned for the package.
     */
    private fun getForegroundMsFromStats(
        usageManager: UsageStatsManager,
        packageName: String,
        startTime: Long,
        now: Long,
    ): Long {
        val stats = usageManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            startTime,
            now,
        )

        var foregroundMs = 0L
        stats?.forEach { item ->
            if (item.packageName == packageName) {
                foregroundMs += item.totalTimeInForeground
            }
        }

        return foregroundMs
    }

    /**
     * Opens a period at the package's first foreground event and closes it on its background
     * event, on another package's foreground event or on a close-all event. A period still open at
     * the end counts up to now. For example, foreground at 09:00 and another app at 09:10 add 10
     * minutes.
     */
    private fun getForegroundMsFromEvents(
        usageManager: UsageStatsManager,
        packageName: String,
        startTime: Long,
        now: Long,
    ): Long {
        val usageEvents = usageManager.queryEvents(startTime, now) ?: return 0
        val usageEvent = UsageEvents.Event()
        var foregroundAt = 0L
        var foregroundMs = 0L

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(usageEvent)
            // Clamping to the window means a period that started before midnight only counts from
            // midnight.
            val eventAt = usageEvent.timeStamp.coerceIn(startTime, now)
            val eventPackage = usageEvent.packageName ?: ""
            val eventType = usageEvent.eventType

            when {
                eventPackage == packageName && isForegroundUsageEvent(eventType) -> {
                    // A repeated foreground event while a period is already open keeps the earlier
                    // start, so time is not cut short.
                    if (foregroundAt <= 0) {
                        foregroundAt = eventAt
                    }
                }

                eventPackage == packageName && isBackgroundUsageEvent(eventType) -> {
                    if (foregroundAt > 0) {
                        foregroundMs += (eventAt - foregroundAt).coerceAtLeast(0)
                        foregroundAt = 0L
                    }
                }

                eventPackage != packageName && isForegroundUsageEvent(eventType) -> {
                    if (foregroundAt > 0) {
                        foregroundMs += (eventAt - foregroundAt).coerceAtLeast(0)
                        foregroundAt = 0L
                    }
                }

                isCloseAllUsageEvent(eventType) -> {
                    if (foregroundAt > 0) {
                        foregroundMs += (eventAt - foregroundAt).coerceAtLeast(0)
                        foregroundAt = 0L
                    }
                }
            }
        }

        if (foregroundAt > 0) {
            foregroundMs += (now - foregroundAt).coerceAtLeast(0)
        }

        return foregroundMs
    }

    /**
     * Instance ids are read by reflection on Q and later; below Q, or on any failure, 0 is
     * returned, which callers treat as having no id.
     */
    private fun getUsageEventInstanceId(event: UsageEvents.Event): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0
        }
        return try {
            event.javaClass.getMethod("getInstanceId").invoke(event) as? Int ?: 0
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * CONTINUE_PREVIOUS_DAY counts as a foreground event, so an app already open at midnight
     * starts a new period.
     */
    private fun isForegroundUsageEvent(eventType: Int): Boolean {
        return eventType == USAGE_EVENT_MOVE_TO_FOREGROUND || eventType == USAGE_EVENT_CONTINUE_PREVIOUS_DAY
    }

    private fun isBackgroundUsageEvent(eventType: Int): Boolean {
        return eventType == USAGE_EVENT_MOVE_TO_BACKGROUND
    }

    /**
     * Stopped and destroyed events close an activity the same way a move to background does in
     * getForegroundSignalFromEvents.
     */
    private fun isStoppedUsageEvent(eventType: Int): Boolean {
        return eventType == USAGE_EVENT_ACTIVITY_STOPPED ||
            eventType == USAGE_EVENT_ACTIVITY_DESTROYED
    }

    private fun isCloseAllUsageEvent(eventType: Int): Boolean {
        return eventType == USAGE_EVENT_END_OF_DAY ||
            eventType == USAGE_EVENT_SCREEN_NON_INTERACTIVE ||
            eventType == USAGE_EVENT_KEYGUARD_SHOWN ||
            eventType == USAGE_EVENT_DEVICE_SHUTDOWN ||
            eventType == USAGE_EVENT_USER_STOPPED
    }

    /**
     * A reading is fresh when it is set, at most 500 ms ahead of now, and no older than maxAgeMs.
     * With now at 10,000 and a limit of 3,000, 7,000 is fresh, while 6,999 and 10,600 are not.
     */
    private fun isFreshSignal(now: Long, at: Long, maxAgeMs: Long): Boolean {
        return at > 0 && at <= now + FOREGROUND_TIME_MARGIN_MS && now - at <= maxAgeMs
    }

    /**
     * Never-lock packages are refused before anything is recorded. NEW_TASK allows a start from a
     * service context, and CLEAR_TOP with SINGLE_TOP reuses an existing lock screen, giving it the
     * new extras through onNewIntent.
     */
    fun openLockActivity(context: Context, lockedApp: LockedApp) {
        try {
            if (isNeverLockPackage(context, lockedApp.packageName)) {
                return
            }
            recordLockActivity(context, lockedApp.packageName)
            val intent = Intent(context, AppLockActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_PACKAGE_NAME, lockedApp.packageName)
                .putExtra(EXTRA_APP_NAME, lockedApp.appName)
                .putExtra(EXTRA_LOCK_REASON, lockedApp.lockReason)
            context.startActivity(intent)
        } catch (error: Throwable) {
            Log.e(TAG, "open lock activity failed", error)
        }
    }

    /**
     * Starts the host app's own launch activity and returns false when the package manager gives
     * no launch intent.
     */
    fun openLauncher(context: Context): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
        return true
    }

    /**
     * Lets callers pass the 10-minute recovery window as lookbackMs to getRecentForegroundPackage,
     * which also skips the separate wide probe in that case.
     */
    fun getForceForegroundLookbackMs(): Long {
        return FOREGROUND_RECOVERY_LOOKBACK_MS
    }
}
