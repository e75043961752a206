/*
 * Result with two flags, supported and notified, both defaulting to false.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NotifyAppLockHostForegroundResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var notified: Boolean = false,
) : UTSObject()
