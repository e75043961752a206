// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the base class
// of the options that the app's script side hands in.
package io.dcloud.uts

open class UTSJSONObject : UTSObject()
