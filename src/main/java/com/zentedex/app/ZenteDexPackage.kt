package com.zentedex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.zentedex.app.share.RootShareModule

/** The app's native modules for React Native: ZenteDex, RootTvFocus and RootShare. */
class ZenteDexPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ZenteDexModule(reactContext), TvFocusModule(reactContext), RootShareModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
