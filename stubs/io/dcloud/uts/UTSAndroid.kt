// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the host app
// sets its context and activity here when it starts.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	var appContext: Context? = null
	var uniActivity: Activity? = null
}
