/*
 * Stand-in for the React Native host, whose JavaScript bridge (native code built for 32-bit
 * Android only) can't run here: a React context whose device event emitter hands every event to
 * onEmit, and, for Arguments, React Native's maps and arrays kept in Kotlin collections.
 */
package com.brentvatne.stubs

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.MemoryPressure
import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

fun hostReactContext(context: Context, onEmit: (String, Any?) -> Unit): ReactApplicationContext =
    ReactApplicationContext(context).apply { initializeWithInstance(HostCatalystInstance(onEmit)) }

class HostCatalystInstance(private val onEmit: (String, Any?) -> Unit) : CatalystInstance {
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = onEmit(eventName, data)
    }

    /**
     * Every requested JavaScript module gets the one device event emitter. React Native instead
     * gives a module for the interface asked for, so asking for any other interface here throws
     * ClassCastException.
     */
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

    /**
     * All three queue threads are null here, whereas React Native returns its running message
     * queue threads.
     */
    override fun getReactQueueConfiguration() = object : ReactQueueConfiguration {
        override fun getUIQueueThread() = null
        override fun getNativeModulesQueueThread() = null
        override fun getJSQueueThread() = null
    }

    override fun runJSBundle() = unsupported()
    override fun invokeCallback(callbackId: Int, arguments: NativeArray) = unsupported()
    override fun destroy() = unsupported()
    /**
     * Always false here, whereas React Native reports true once the instance is destroyed.
     */
    override fun isDestroyed() = false
    override fun initialize() = unsupported()
    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T = unsupported()
    override fun getNativeModules(): Collection<NativeModule> = unsupported()
    override fun handleMemoryPressure(level: MemoryPressure) = unsupported()
    override fun addBridgeIdleDebugListener(listener: NotThreadSafeBridgeIdleDebugListener) = unsupported()
    override fun removeBridgeIdleDebugListener(listener: NotThreadSafeBridgeIdleDebugListener) = unsupported()
    override fun supportsProfiling() = false
    override fun startProfiler(title: String) = unsupported()
    override fun stopProfiler(title: String, filename: String) = unsupported()
    override fun setGlobalVariable(propName: String, jsonValue: String) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("no JavaScript bridge here")
}

/** What JavaScript gets back through a method's promise: the resolved value, or "rejected: ...". */
class HostPromise : Promise {
    val result = CompletableFuture<Any?>()

    override fun resolve(value: Any?) { result.complete(value) }
    override fun reject(code: String?, message: String?) = reject("$code $message")
    override fun reject(code: String?, e: Throwable?) = reject("$code $e")
    override fun reject(code: String?, message: String?, e: Throwable?) = reject("$code $message $e")
    override fun reject(reason: Throwable?) = reject("$reason")
    override fun reject(message: String?) { result.complete("rejected: $message") }
}

/** put and get by key for maps, push and get by index for arrays; toString shows the content. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * createMap and createArray return proxies over Kotlin collections instead of React
         * Native's native maps and arrays, and these proxies compare by identity.
         */
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = collection(WritableMap::class.java, LinkedHashMap<String, Any?>())

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = collection(WritableArray::class.java, ArrayList<Any?>())

        @Suppress("UNCHECKED_CAST")
        private fun <T> collection(type: Class<T>, values: Any): T =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                val map = values as? MutableMap<String, Any?>
                val list = values as? MutableList<Any?>
                when {
                    method.name == "toString" -> values.toString()
                    method.name == "hashCode" -> System.identityHashCode(proxy)
                    method.name == "equals" -> proxy === args[0]
                    method.name.startsWith("put") -> map!!.put(args[0] as String, args.getOrNull(1)).let { null }
                    method.name.startsWith("push") -> list!!.add(args.getOrNull(0)).let { null }
                    method.name == "hasKey" -> map!!.containsKey(args[0])
                    method.name == "size" -> list!!.size
                    method.name.startsWith("get") -> map?.get(args[0]) ?: list!![args[0] as Int]
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as T
    }
}
