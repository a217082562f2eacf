/*
 * Launches MainActivity the way the launcher would and checks the orientation it requests:
 * portrait by default, and landscape under the large screen qualifier.
 */
package com.cyvoto.profileapp

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  private fun launchedOrientation(): Int {
    val application = RuntimeEnvironment.getApplication()
    val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    // Fails if the launch intent names another activity, so the orientation read is
    // MainActivity's.
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get().requestedOrientation
  }

  @Test
  fun phoneIsLockedToPortrait() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launchedOrientation())
  }

  @Test
  @Config(qualifiers = "large")
  fun tabletIsLockedToLandscape() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launchedOrientation())
  }
}
