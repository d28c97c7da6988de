package com.zentedex.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), ZenteDexPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = host

    override fun onCreate() {
        super.onCreate()
        // JS fetch goes through React Native's OkHttp client: build it with the pins.
        OkHttpClientProvider.setOkHttpClientFactory(RootOkHttpClientFactory())
    }
}
