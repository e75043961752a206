/*
 * Result of opening the settings: three flags default to false, but componentName has no default
 * and must be given.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenAppLockSettingsResult(
    @JsonNotNull
    open var opened: Boolean = false,
    @JsonNotNull
    open var direct: Boolean = false,
    @JsonNotNull
    open var serviceDeclared: Boolean = false,
    @JsonNotNull
    open var componentName: String,
) : UTSObject()
