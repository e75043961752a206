/*
 * Carries one screen-lock summary for the window from startTime to endTime: the locked duration,
 * the first lock and last unlock times, the current device flags and a source string.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * All four Boolean flags default to false, while every other field must be passed in.
 */
open class ScreenLockSummaryResult(
  // 当前 Android 权限/版本是否支持息屏锁定采集。
  @JsonNotNull
  var supported: Boolean = false,

  @JsonNotNull
  var startTime: Number,
  @JsonNotNull
  var endTime: Number,

  @JsonNotNull
  var lockedMs: Number,
  @JsonNotNull
  var firstLockedAt: Number,
  @JsonNotNull
  var lastUnlockedAt: Number,

  // 当前窗口是否命中真实锁屏事件，与长屏灭态时长无关。
  @JsonNotNull
  var hasScreenLockEvent: Boolean = false,
  // Android PowerManager.isInteractive() 的当前值。
  @JsonNotNull
  var isScreenInteractive: Boolean = false,
  // Android KeyguardManager.isKeyguardLocked() 的当前值。
  @JsonNotNull
  var isKeyguardLocked: Boolean = false,
  @JsonNotNull
  var source: String
) : UTSObject()
