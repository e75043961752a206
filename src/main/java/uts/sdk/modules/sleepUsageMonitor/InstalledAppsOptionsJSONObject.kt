/*
 * JSON-object form of the installed-apps options, holding the same three callbacks as nullable
 * UTSCallback values.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InstalledAppsOptionsJSONObject : UTSJSONObject() {
    open var complete: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var success: UTSCallback? = null
}
