// Stand-in for the fragment library's transition helper: applies an operation's final state to a
// fragment's view.
package transitions

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentOperation.State

object FragmentTransitionHelper {
  @JvmStatic fun applyToView(state: State, view: View, container: ViewGroup?) {
    if (state == State.REMOVED) {
      (view.parent as ViewGroup?)?.removeView(view)
      return
    }
    // Detached views are added for every state, while AndroidX adds them only for VISIBLE.
    if (view.parent == null) container!!.addView(view)
    view.visibility = when (state) {
      State.VISIBLE -> View.VISIBLE
      State.INVISIBLE -> View.INVISIBLE
      else -> View.GONE
    }
  }
}
