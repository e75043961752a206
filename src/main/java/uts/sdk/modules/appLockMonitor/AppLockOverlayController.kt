package uts.sdk.modules.appLockMonitor

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.View
import android.view.WindowManager

/**
 * The service's windows, used on the main looper: the full-screen lock view over a locked app,
 * and a tiny keep-alive window that takes no touch or focus. The service also reads isShowing and
 * isShowingFor from its monitor thread.
 */
class AppLockOverlayController(private val context: Context) {
	private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
	// Built on first show, on the main looper: the service creates this controller on its monitor thread.
	private val lockView by lazy { AppLockScreenView(context) { hide() } }
	private var keepAliveView: View? = null
	@Volatile
	private var shownPackage = ""

	val isShowing: Boolean
		get() = shownPackage.isNotEmpty()

	fun isShowingFor(packageName: String): Boolean {
		return isShowing && shownPackage == packageName
	}

	// Showing again for another app updates the view that is already up.
	fun show(lockedApp: LockedApp, windowType: Int): Boolean {
		lockView.bind(lockedApp.packageName, lockedApp.appName, lockedApp.lockReason)
		if (!isShowing) {
			val params = WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				windowType,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.OPAQUE
			)
			try {
				windowManager.addView(lockView, params)
			} catch (error: Throwable) {
				Log.e(AppLockNative.TAG, "add lock overlay failed", error)
				return false
			}
		}
		shownPackage = lockedApp.packageName
		return true
	}

	fun hide() {
		if (!isShowing) {
			return
		}
		shownPackage = ""
		windowManager.removeViewImmediate(lockView)
	}

	fun showKeepAlive(windowType: Int): Boolean {
		if (keepAliveView != null) {
			return true
		}
		val view = View(context)
		val params = WindowManager.LayoutParams(
			1,
			1,
			windowType,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			PixelFormat.TRANSLUCENT
		)
		return try {
			windowManager.addView(view, params)
			keepAliveView = view
			true
		} catch (error: Throwable) {
			Log.e(AppLockNative.TAG, "add keep-alive overlay failed", error)
			false
		}
	}

	fun hideKeepAlive() {
		val view = keepAliveView ?: return
		keepAliveView = null
		windowManager.removeViewImmediate(view)
	}
}
