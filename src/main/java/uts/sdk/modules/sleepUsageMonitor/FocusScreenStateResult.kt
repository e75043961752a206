/*
 * Screen-state result: supported, isInteractive and isKeyguardLocked are plain flags, each false
 * when not passed to the constructor.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FocusScreenStateResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var isInteractive: Boolean = false,
    @JsonNotNull
    open var isKeyguardLocked: Boolean = false,
) : UTSObject()
