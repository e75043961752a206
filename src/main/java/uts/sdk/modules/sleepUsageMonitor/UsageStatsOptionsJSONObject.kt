package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
  * UsageStatsOptions 的 JSON DTO 版本。
  */
internal open class UsageStatsOptionsJSONObject : UTSJSONObject() {

  // 统计区间起始毫秒时间戳。
  lateinit open var startTime: Number;

  // 统计区间结束毫秒时间戳。
  lateinit open var endTime: Number;

  // true 时只返回事件统计，不执行 UsageStats 差值统计。
  open var eventOnly: Boolean? = null;

  // 成功回调；返回前台 APP 时长排行榜和事件统计。
  open var success: UTSCallback? = null;

  // 失败回调。
  open var fail: UTSCallback? = null;

  // 完成回调；无论成功失败都会触发。
  open var complete: UTSCallback? = null;
}
