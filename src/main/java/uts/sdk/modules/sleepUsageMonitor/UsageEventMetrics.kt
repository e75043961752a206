/*
 * Groups four event counters as a UTSObject: the raw event total, the accepted count, and how many
 * foreground and background events were counted.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UsageEventMetrics(
  // 原始事件总数，反映 USM 在区间内的原始信号量。
  @JsonNotNull var eventCount: Number,
  // 当前算法真正接受并参与统计的事件数。
  @JsonNotNull var acceptedEventCount: Number,
  // 真正用于统计的前台事件数。
  @JsonNotNull var foregroundEventCount: Number,
  // 参与统计的背景事件数。
  @JsonNotNull var backgroundEventCount: Number
) : UTSObject()
