/*
 * Result of the service permission check, with both flags false unless set.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppLockPermissionResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var granted: Boolean = false,
) : UTSObject()
