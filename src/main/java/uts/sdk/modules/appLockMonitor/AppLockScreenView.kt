package uts.sdk.modules.appLockMonitor

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The lock screen that the overlay and AppLockActivity both show: the app's user-facing name, the
 * lock reason, and a button that marks the return home, starts the home screen and then calls
 * onReturnedHome.
 */
class AppLockScreenView(context: Context, onReturnedHome: () -> Unit) : LinearLayout(context) {
	private val nameView = TextView(context)
	private val reasonView = TextView(context)
	private var packageName = ""

	init {
		orientation = VERTICAL
		gravity = Gravity.CENTER
		setBackgroundColor(Color.rgb(30, 41, 59))
		setPadding(64, 64, 64, 64)
		nameView.setTextColor(Color.WHITE)
		nameView.textSize = 26f
		nameView.gravity = Gravity.CENTER
		reasonView.setTextColor(Color.rgb(226, 232, 240))
		reasonView.textSize = 16f
		reasonView.gravity = Gravity.CENTER
		reasonView.setPadding(0, 32, 0, 64)
		val homeButton = Button(context)
		homeButton.text = "返回桌面"
		homeButton.setOnClickListener {
			AppLockNative.markReturningHome(context, packageName)
			context.startActivity(
				Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			)
			onReturnedHome()
		}
		addView(nameView)
		addView(reasonView)
		addView(homeButton)
	}

	fun bind(packageName: String, appName: String, lockReason: String) {
		this.packageName = packageName
		nameView.text = AppLockNative.userFacingAppName(appName, packageName)
		reasonView.text = lockReason
	}
}
