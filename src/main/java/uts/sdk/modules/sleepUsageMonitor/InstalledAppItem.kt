/*
 * A package name and its app name, both always sent to the script side.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InstalledAppItem(
    @JsonNotNull
    open var packageName: String,
    @JsonNotNull
    open var appName: String,
) : UTSObject()
