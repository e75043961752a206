/*
 * Result of clearing lock rules: a support flag and a cleared flag, both defaulting to false.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ClearAppLockRulesResult(
	@JsonNotNull
	var supported : Boolean = false,
	@JsonNotNull
	var cleared : Boolean = false
) : UTSObject()
