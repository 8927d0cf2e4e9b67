// Stand-in for React Native's back press callback (package callbacks).
package callbacks

import android.app.Activity
import androidx.activity.OnBackPressedCallback

class BackPressHandler(kind: Int, private val activity: Activity) : OnBackPressedCallback(true) {
  @Suppress("DEPRECATION")
  override fun handleOnBackPressed() = activity.onBackPressed()
}
