// Stand-in for AndroidX Fragment (androidx.fragment.app): the manager's fragment factory, a
// fragment's view, and a transition's operations with the state each fragment ends in.
package androidx.fragment.app

import android.view.View

open class Fragment {
  /** The fragment's view, null until created. */
  @JvmField var mView: View? = null
}

/** Builds the fragments a manager restores; subclasses choose which. */
open class FragmentFactory

class FragmentManager {
  /**
   * AndroidX's FragmentFactory creates fragments through instantiate, and the factory held here
   * has no such method.
   */
  var fragmentFactory = FragmentFactory()
}

/** An operation on a fragment, which ends in finalState. */
class FragmentOperation(@JvmField val finalState: State, @JvmField val fragment: Fragment) {
  enum class State { REMOVED, VISIBLE, GONE, INVISIBLE }
}

/** One fragment's part in a transition. */
class TransitionInfo(@JvmField val operation: FragmentOperation)

/** A transition over several fragments. */
class TransitionEffect(@JvmField val transitionInfos: ArrayList<TransitionInfo>)
