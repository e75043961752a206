/*
 * JSON-object form of the rule options; reading rules before it is assigned throws.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class SyncAppLockRulesOptionsJSONObject : UTSJSONObject() {
    open lateinit var rules: UTSArray<AppLockRuleItem>
}
