/*
 * Gives React Native a host whose one package is ProFilePackage; JavaScriptSide reads this host's
 * package list to create the native modules.
 */
package com.cyvoto.profileapp

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  private val host: ReactNativeHost =
      object : ReactNativeHost() {
        override fun getPackages(): List<ReactPackage> = listOf(ProFilePackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = host
}
