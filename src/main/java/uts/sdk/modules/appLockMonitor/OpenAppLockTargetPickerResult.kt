/*
 * Result with supported and opened flags, each false unless the caller sets it.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenAppLockTargetPickerResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var opened: Boolean = false,
) : UTSObject()
