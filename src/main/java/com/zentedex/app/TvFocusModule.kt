/*
 * React Native module that lets JS register a native view by its tag. Afterwards it sends a
 * "RootTvFocus" event carrying the tag and a focused flag each time that view gains or loses
 * focus. watch queues its work on the UI manager, and emit delivers events through the device
 * event emitter.
 */
package com.zentedex.app

import android.view.View
import app.zentedex.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule

/**
 * Notifica o RN quando um nó nativo (dpad/android-tv) ganha/perde foco.
 */
class TvFocusModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "RootTvFocus"

  /**
   * These no-op methods exist so the JS event emitter can call addListener and removeListeners on
   * this module.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun watch(tag: Int) {
    // If UIManagerModule is unavailable, the call does nothing.
    reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock { manager ->
      val view: View = try {
        manager.resolveView(tag) ?: return@addUIBlock
      } catch (_: Exception) {
        return@addUIBlock
      }
      // The view-tag marker stops a second watch on the same view from wrapping the listener again
      // and sending duplicate events.
      if (view.getTag(R.id.rv_tv_focus_watched) == true) return@addUIBlock
      view.setTag(R.id.rv_tv_focus_watched, true)

      // Any existing listener is kept and called first.
      val previous = view.onFocusChangeListener
      view.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        previous?.onFocusChange(v, hasFocus)
        emit(tag, hasFocus)
      }
      // A view that is already focused reports at once, because no focus change would follow.
      if (view.isFocused) emit(tag, true)
    }
  }

  private fun emit(tag: Int, focused: Boolean) {
    // Events are dropped while no React instance is active.
    if (!reactContext.hasActiveReactInstance()) return
    val payload = Arguments.createMap().apply {
      putInt("tag", tag)
      putBoolean("focused", focused)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("RootTvFocus", payload)
  }
}
