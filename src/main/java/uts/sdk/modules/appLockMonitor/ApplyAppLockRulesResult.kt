/*
 * Result of applying lock rules: two flags, each defaulting to false.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ApplyAppLockRulesResult (
	@JsonNotNull
	open var supported: Boolean = false,
	@JsonNotNull
	open var applied: Boolean = false,
) : UTSObject() {
}
