/*
 * Plays React Native's JavaScript for the tests. Its modules map asks the application's host for
 * packages and creates their modules with a context that holds this object. It keys the modules by
 * name. getJSModule on that context returns this object, so every emit is appended to events, and
 * each promise settlement adds one line to results; both also go to the optional log.
 */
package com.cyvoto.profileapp

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.RuntimeEnvironment

/**
 * Plays the JavaScript side for the example and the tests: gets the native modules by name from
 * MainApplication's packages, settles their promises and receives the events that they emit.
 */
class JavaScriptSide(private val log: (String) -> Unit = {}) :
    DeviceEventManagerModule.RCTDeviceEventEmitter {

  val events = mutableListOf<Pair<String, Any?>>()
  val results = mutableListOf<String>()

  // Lazy, so the modules are created on first access inside a test; when two modules share a name,
  // associateBy keeps the last one.
  val modules: Map<String, NativeModule> by lazy {
    val application = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(application, this)
    (application as ReactApplication).reactNativeHost.packages
        .flatMap { it.createNativeModules(context) }
        .associateBy { it.name }
  }

  fun eventNames() = events.map { it.first }

  override fun emit(eventName: String, data: Any?) {
    events += eventName to data
    log("event $eventName ${data ?: ""}")
  }

  fun promise(call: String) =
      object : Promise {
        override fun resolve(value: Any?) = settle("$call resolved: $value")

        override fun reject(message: String?) = settle("$call rejected: $message")

        override fun reject(code: String?, message: String?) = settle("$call rejected $code: $message")
      }

  private fun settle(result: String) {
    results += result
    log(result)
  }
}
