/*
 * Callback-style options; success, fail and complete are each optional and null by default.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.UTSObject

open class InstalledAppsOptions(
    open var success: ((res: InstalledAppsResult) -> Unit)? = null,
    open var fail: ((err: Any) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
