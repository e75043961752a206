/*
 * Candidate record of a package name, event time and source, all required constructor arguments.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecentForegroundCandidate(
    @JsonNotNull
    open var packageName: String,
    @JsonNotNull
    open var eventTime: Number,
    @JsonNotNull
    open var source: String
) : UTSObject()
