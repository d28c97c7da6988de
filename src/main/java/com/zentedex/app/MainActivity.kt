package com.zentedex.app

import com.facebook.react.ReactActivity

/** Hosts the JS app; its views are the ones RootTvFocus watches. */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "ZenteDex"
}
