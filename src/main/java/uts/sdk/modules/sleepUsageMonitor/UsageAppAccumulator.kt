/*
 * Holds running per-package totals for one app as a UTSObject: two foreground durations, the open
 * count, the last-use time, an entertainment flag and activeStartTime.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UsageAppAccumulator(
  @JsonNotNull
  var packageName: String,
  @JsonNotNull
  var appName: String,
  @JsonNotNull
  var foregroundMs: Number,
  @JsonNotNull
  var aggregateForegroundMs: Number,
  @JsonNotNull
  var lastTimeUsed: Number,
  @JsonNotNull
  var isEntertainment: Boolean = false,
  @JsonNotNull
  var appOpenCount: Number,
  @JsonNotNull
  var activeStartTime: Number
) : UTSObject()
