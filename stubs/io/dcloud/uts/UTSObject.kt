// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the base class
// of the plug-in's option and result types.
package io.dcloud.uts

open class UTSObject
