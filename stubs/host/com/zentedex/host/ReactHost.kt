/*
 * Stand-in for React Native's native host, whose JS runtime and bridge (libreactnativejni) are
 * Android-only native code. It plays what a JS call goes through: a React context whose
 * CatalystInstance stand-in records the events emitted to JS (RCTDeviceEventEmitter) and hands out
 * the native modules (the app's own, from ZenteDexPackage, and a real UIManagerModule); promises
 * that record how they settle; and the OS's part for the app's services and the VPN consent
 * dialog, which Robolectric records but does not carry out.
 */
package com.zentedex.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Looper
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.uimanager.UIManagerModule
import com.zentedex.app.ZenteDexPackage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.lang.reflect.InvocationHandler
import java.time.Duration
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class ReactHost(private val app: Application) {
    /** Every event emitted to JS, in order: (event name, payload). */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val context = ReactApplicationContext(app)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val uiManager: UIManagerModule
    private val modules = LinkedHashMap<String, NativeModule>()
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    init {
        AndroidKeyStoreStandIn.install()
        ReactChoreographer.initialize()
        // Frames run only when the clock moves: React Native's frame callbacks post themselves again.
        ShadowChoreographer.setPaused(true)
        // Both the JS queue and the native modules queue run on the main thread here, so module
        // code and promise settling happen when the test idles the main looper. React Native gives
        // each queue its own background thread.
        val queues = ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.Builder()
                .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
                .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
                .build(),
            QueueThreadExceptionHandler { throw it },
        )
        val emitter = object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                // Events are only recorded and reach no JS listener, unlike the real emitter,
                // which hands them to the JS runtime.
                events.add(eventName to data)
            }
        }
        val instance = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(CatalystInstance::class.java),
            InvocationHandler { _, method, args ->
                when (method.name) {
                    "getReactQueueConfiguration" -> queues
                    "getJSModule" -> emitter
                    "getNativeModule" -> modules.values.firstOrNull { it.javaClass == args[0] || it.name == args[0] }
                    "getNativeModules" -> modules.values
                    else -> if (method.returnType == java.lang.Boolean.TYPE) false else null
                }
            },
        ) as CatalystInstance
        context.initializeWithInstance(instance)
        uiManager = UIManagerModule(context, emptyList(), -1)
        (ZenteDexPackage().createNativeModules(context) + uiManager).forEach { modules[it.name] = it }
        context.onHostResume(activity)
    }

    @Suppress("UNCHECKED_CAST")
    fun <M : NativeModule> module(name: String): M = modules.getValue(name) as M

    /** Calls a module method as a JS call would reach it, then lets the app run; returns its promise. */
    fun call(method: (Promise) -> Unit): RecordedPromise {
        val promise = RecordedPromise()
        method(promise.promise)
        // The bridge ends the batch; the UI work it queued runs on the next frame.
        uiManager.onBatchComplete()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        settle()
        return promise
    }

    /** Runs what is due on the main thread and delivers service commands, without moving the clock. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (deliverServices())
    }

    /** Settles until [done] holds, for work on the services' own threads; false after 10 s. */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** A root view that the UIManager knows, shown in the Activity; returns its React tag. */
    fun addRootView(): Int {
        val root = ReactRootView(activity)
        activity.setContentView(root)
        return uiManager.addRootView(root)
    }

    /** The user's answer to the VPN consent dialog that the app launched. */
    fun answerConsent(granted: Boolean) {
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No consent dialog was shown" }
        if (granted) ShadowVpnService.setPrepareResult(null)
        context.onActivityResult(activity, request.requestCode, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
    }

    fun events(name: String): List<Any?> = events.filter { it.first == name }.map { it.second }

    /** The device signals that the share gate reads, reported as the OS would, with their broadcasts. */
    fun device(wifi: Boolean, charging: Boolean, batteryPct: Int, screenOn: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, batteryPct)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsInteractive(screenOn)
        val status = if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
        // This battery broadcast carries only the status extra. The system's also carries level,
        // scale and plug type, so code reading those from it gets defaults here.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))
        app.sendBroadcast(Intent(if (screenOn) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
        settle()
    }

    /** The service of that class that the OS is running, if any. */
    @Suppress("UNCHECKED_CAST")
    fun <S : Service> service(cls: Class<S>): S? = services[cls.name]?.get() as S?

    /** The app's process ends: the OS destroys its running services. */
    fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        settle()
    }

    /** The OS's part: starts each requested service once, hands it each command, ends it when it stops itself. */
    @Suppress("UNCHECKED_CAST")
    private fun deliverServices(): Boolean {
        var delivered = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            delivered = true
        }
        services.values.removeAll { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        return delivered
    }

    /** What the native side settled a JS promise with. */
    class RecordedPromise {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        /** The reject code, when rejected. */
        @Volatile var code: String? = null

        val promise = Proxy.newProxyInstance(
            Promise::class.java.classLoader, arrayOf(Promise::class.java),
            InvocationHandler { _, method, args ->
                settled = true
                // Only the first argument is kept, so a reject's message and error are dropped. A
                // reject whose first argument is a Throwable records no code.
                if (method.name == "resolve") value = args[0] else code = args[0] as? String
                null
            },
        ) as Promise

        override fun toString(): String = if (code != null) "rejected $code" else "resolved $value"
    }
}
