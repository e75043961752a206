/*
 * Describes one app row: its package, its display name, foreground time in both milliseconds and
 * minutes, its last use, and an entertainment flag that defaults to false.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UsageAppItem(
  @JsonNotNull var packageName: String,
  @JsonNotNull var appName: String,
  @JsonNotNull var foregroundMs: Number,
  // 分钟级前台时长。
  @JsonNotNull var foregroundMinutes: Number,
  @JsonNotNull var lastTimeUsed: Number,
  // 是否为娱乐 APP。
  @JsonNotNull var isEntertainment: Boolean = false
) : UTSObject()
