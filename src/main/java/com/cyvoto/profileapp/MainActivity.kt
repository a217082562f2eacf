/*
 * Hosts the React Native component registered as "ProFile", builds its delegate with the
 * new-architecture Fabric flag, and then fixes screen orientation after normal creation. Large
 * screens get landscape, screens where the portrait_only resource is true get portrait, and all
 * others are left unchanged.
 */
package com.cyvoto.profileapp

import android.content.pm.ActivityInfo
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "ProFile"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isTablet()) {
          // Lock tablets to landscape
          requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (resources.getBoolean(R.bool.portrait_only)) {
          // Force portrait on phones
          requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
      }

  private fun isTablet(): Boolean {
    // The size class is masked out of screenLayout and compared with LARGE, so both large and
    // extra-large layouts count as tablets, while small and normal ones do not.
    return (resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >=
            android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
  }
}
