/*
 * Holds one usage-statistics result: a time window, total and entertainment usage in both
 * milliseconds and minutes, an app open count, optional event and aggregate counters, and a
 * per-app list.
 */
package uts.sdk.modules.sleepUsageMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Fields marked JsonNotNull are required, while the six nullable counters default to null and can
 * be omitted; the class does not derive minutes from milliseconds.
 */
open class UsageStatsResult (
	@JsonNotNull
	open var source: String,
	@JsonNotNull
	open var startTime: Number,
	@JsonNotNull
	open var endTime: Number,
	@JsonNotNull
	open var totalUsageMs: Number,
	@JsonNotNull
	open var totalUsageMinutes: Number,
	@JsonNotNull
	open var entertainmentUsageMs: Number,
	@JsonNotNull
	open var entertainmentUsageMinutes: Number,
	@JsonNotNull
	open var appOpenCount: Number,
	open var eventCount: Number? = null,
	open var acceptedEventCount: Number? = null,
	open var foregroundEventCount: Number? = null,
	open var backgroundEventCount: Number? = null,
	open var aggregateCount: Number? = null,
	open var broadAggregateCount: Number? = null,
	@JsonNotNull
	open var apps: UTSArray<UsageAppItem>
) : UTSObject() {
}
