/*
 * Result of a background notification: a support flag and a notified flag, both false by default.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NotifyAppLockHostBackgroundResult(
	@JsonNotNull
	var supported : Boolean = false,
	@JsonNotNull
	var notified : Boolean = false
) : UTSObject()
