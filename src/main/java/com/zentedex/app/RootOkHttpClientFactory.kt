package com.zentedex.app

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider

import okhttp3.OkHttpClient

/**
 * Builds React Native's network module client from the default RN builder
 * with RootCertPinning applied.
 */
class RootOkHttpClientFactory : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient {
        // Starting from React Native's default builder keeps its stock settings. Only the pinner
        // is added before build.
        val base = OkHttpClientProvider.createClientBuilder()
        return RootCertPinning.apply(base).build()
    }
}
