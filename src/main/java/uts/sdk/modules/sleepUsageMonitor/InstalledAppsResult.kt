/*
 * Installed-apps result pairing a source string with the apps array; neither has a default.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class InstalledAppsResult(
    @JsonNotNull
    open var source: String,
    @JsonNotNull
    open var apps: UTSArray<InstalledAppItem>
) : UTSObject()
