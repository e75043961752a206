/*
 * Mutable rule entry extending UTSObject in which only packageName and appName are annotated
 * @JsonNotNull, while the remaining settings are nullable and default to null.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppLockRuleItem (
	@JsonNotNull
	open var packageName: String,
	@JsonNotNull
	open var appName: String,
	open var enabled: Boolean? = null,
	open var lockMode: String? = null,
	open var lockStartMinute: Number? = null,
	open var lockEndMinute: Number? = null,
	open var dailyLimitMinutes: Number? = null,
) : UTSObject() {
}
