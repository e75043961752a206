/*
 * Window-state result with four flags, all false by default, so building it with no arguments
 * reports supported as false.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FocusWindowStateResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var isInMultiWindowMode: Boolean = false,
    @JsonNotNull
    open var isInPictureInPictureMode: Boolean = false,
    @JsonNotNull
    open var hasWindowFocus: Boolean = false,
) : UTSObject()
