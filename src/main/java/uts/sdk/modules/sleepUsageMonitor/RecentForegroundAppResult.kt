/*
 * Recent-foreground result: supported defaults to false, but packageName, appName, eventTime and
 * source have no defaults and must be passed.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecentForegroundAppResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var packageName: String,
    @JsonNotNull
    open var appName: String,
    @JsonNotNull
    open var eventTime: Number,
    @JsonNotNull
    open var source: String,
) : UTSObject()
