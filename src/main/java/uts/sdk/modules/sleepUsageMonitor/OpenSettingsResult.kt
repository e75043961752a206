/*
 * Settings-open result: opened defaults to false, while direct and targetPackage may stay null.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenSettingsResult(
    @JsonNotNull
    open var opened: Boolean = false,
    open var direct: Boolean? = null,
    open var targetPackage: String? = null,
) : UTSObject()
