/*
 * Result with a single flag, opened, which defaults to false.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenAppLockOverlaySettingsResult(
    @JsonNotNull
    open var opened: Boolean = false,
) : UTSObject()
