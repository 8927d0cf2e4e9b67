// Stand-in for AndroidX Fragment (androidx.fragment.app): the manager's fragment factory, a
// fragment's view, and a transition's operations with the state each fragment ends in.
package androidx.fragment.app

import android.view.View

open class Fragment {
  /** The fragment's view, null until created. */
  @JvmField var O: View? = null
}

/** Builds the fragments a manager restores; subclasses choose which. */
open class FragmentFactory

class FragmentManager {
  var fragmentFactory = FragmentFactory()
}

/** An operation on fragment c, which ends in state a. */
class m0_2(@JvmField val a: State, @JvmField val c: Fragment) {
  enum class State { REMOVED, VISIBLE, GONE, INVISIBLE }
}

/** One fragment's part in a transition. */
class p_2(@JvmField val i: m0_2)

/** A transition over several fragments. */
class o_2(@JvmField val c: ArrayList<p_2>)
