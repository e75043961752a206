/*
 * Typed options carrying the rules array, which has no default and is required.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class SyncAppLockRulesOptions(
    @JsonNotNull
    open var rules: UTSArray<AppLockRuleItem>
) : UTSObject()
