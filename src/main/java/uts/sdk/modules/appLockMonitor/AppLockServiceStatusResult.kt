/*
 * Status snapshot of the app lock service as a UTSObject, grouping permission and support flags,
 * service and overlay monitor timestamps, the last event, locked and monitored packages, and the
 * foreground package as read from several separate sources alongside the selected one and its
 * source.
 */
package uts.sdk.modules.appLockMonitor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppLockServiceStatusResult (
	@JsonNotNull
	open var supported: Boolean = false,
	@JsonNotNull
	open var granted: Boolean = false,
	@JsonNotNull
	open var serviceDeclared: Boolean = false,
	@JsonNotNull
	open var componentName: String,
	@JsonNotNull
	open var lockedCount: Number,
	@JsonNotNull
	open var updatedAt: Number,
	@JsonNotNull
	open var selectionUpdatedAt: Number,
	@JsonNotNull
	open var enabledSetting: Boolean = false,
	@JsonNotNull
	open var managerEnabled: Boolean = false,
	@JsonNotNull
	open var serviceConnectedAt: Number,
	@JsonNotNull
	open var serviceDisconnectedAt: Number,
	@JsonNotNull
	open var lastEventAt: Number,
	@JsonNotNull
	open var lastEventPackage: String,
	@JsonNotNull
	open var lastLockedPackage: String,
	@JsonNotNull
	open var lastLockActivityAt: Number,
	@JsonNotNull
	open var overlayGranted: Boolean = false,
	@JsonNotNull
	open var usageGranted: Boolean = false,
	@JsonNotNull
	open var overlayMonitorDeclared: Boolean = false,
	@JsonNotNull
	open var overlayMonitorStartedAt: Number,
	@JsonNotNull
	open var overlayPermissionOpenedAt: Number,
	@JsonNotNull
	open var lastMonitorAt: Number,
	@JsonNotNull
	open var lastMonitorPackage: String,
	@JsonNotNull
	open var lastMonitorReason: String,
	@JsonNotNull
	open var foregroundRecentPackage: String,
	@JsonNotNull
	open var foregroundWidePackage: String,
	@JsonNotNull
	open var foregroundProcessPackage: String,
	@JsonNotNull
	open var foregroundStatsPackage: String,
	@JsonNotNull
	open var foregroundTopTaskPackage: String,
	@JsonNotNull
	open var foregroundSelectedPackage: String,
	@JsonNotNull
	open var foregroundSelectedSource: String,
	@JsonNotNull
	open var rulePackages: String,
) : UTSObject() {
}
