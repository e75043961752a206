package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 统计接口的输入参数。
 * 这里保留 Android USM 需要的时间范围、事件统计开关以及 uni-app 对外习惯使用的回调集合。
 */
open class UsageStatsOptions(
  // 统计区间起始毫秒时间戳。
  @JsonNotNull
  var startTime: Number,

  // 统计区间结束毫秒时间戳。
  @JsonNotNull
  var endTime: Number,

  // true 时只返回事件统计，不执行 UsageStats 差值统计。
  // 不传或传 false 时走 USM 差值链路。
  var eventOnly: Boolean? = null,

  // 成功回调；返回前台 APP 时长排行榜和事件统计。
  var success: ((UsageStatsResult) -> Unit)? = null,

  // 失败回调。
  var fail: ((Any) -> Unit)? = null,

  // 完成回调；无论成功失败都会触发。
  var complete: ((Any) -> Unit)? = null
) : UTSObject()
