/*
 * Result of starting the monitor: four flags, all false by default, report support, start, and the
 * overlay and usage grant states.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartAppLockMonitorResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var started: Boolean = false,
    @JsonNotNull
    open var overlayGranted: Boolean = false,
    @JsonNotNull
    open var usageGranted: Boolean = false,
) : UTSObject()
