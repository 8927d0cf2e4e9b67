// Stand-in for Reanimated's pseudo-selector handling: puts a pressed/activated state on a view.
package com.swmansion.reanimated.pseudoSelectors

import android.view.View

/** The pseudo-selector state a view should show. */
class PseudoSelectorState(@JvmField val pressed: Boolean, @JvmField val activated: Boolean)

object PseudoSelectorManager {
  @JvmStatic fun applyState(view: View?, state: PseudoSelectorState?) {
    view!!.isPressed = state!!.pressed
    view.isActivated = state.activated
  }
}
