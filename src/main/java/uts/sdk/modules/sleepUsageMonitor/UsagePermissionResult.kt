/*
 * Wraps a single usage-access grant flag, which is false unless set.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UsagePermissionResult(
  // 当前包名是否已经拥有系统 Usage Access 权限。
  @JsonNotNull
  var granted: Boolean = false
) : UTSObject()
