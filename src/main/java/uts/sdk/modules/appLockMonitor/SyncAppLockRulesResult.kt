/*
 * Result of a rule sync: supported and saved default to false, while count must be supplied.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SyncAppLockRulesResult(
    @JsonNotNull
    open var supported: Boolean = false,
    @JsonNotNull
    open var saved: Boolean = false,
    @JsonNotNull
    open var count: Number,
) : UTSObject()
