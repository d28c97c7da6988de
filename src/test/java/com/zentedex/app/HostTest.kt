package com.zentedex.app

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.ReactChoreographer
import com.zentedex.app.share.RootShareBus
import com.zentedex.app.share.ShareConsent
import com.zentedex.host.ReactHost
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each test starts the app as a new process would, with the React Native host stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var host: ReactHost

    @Before
    fun startApp() {
        // The app's singletons outlive a test in Robolectric's sandbox; a new process has none.
        listOf(WgKeys::class.java to "cachedPrefs", ShareConsent::class.java to "usage", ZenteDexService::class.java to "backend")
            .forEach { (cls, field) -> cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        ReactChoreographer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        ZenteDexState.onVpnRevoked()
        RootShareBus.apply {
            enabled = false
            sharing = false
            connected = false
            peerId = null
            reason = null
            activeRelays = 0
            bytesUp.set(0)
            bytesDown.set(0)
        }
        host = ReactHost(app)
    }

    @After
    fun stopApp() = host.close()

    fun map(value: Any?): Map<String, Any?> = (value as ReadableMap).toHashMap()
}
