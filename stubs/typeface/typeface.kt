// Stand-in for a font load callback: gives the loaded typeface to the TextView waiting for it.
package typeface

import android.graphics.Typeface
import android.widget.TextView

class TypefaceCallback(private val textView: TextView) {
  fun applyTypeface(typeface: Typeface?) {
    textView.typeface = typeface
  }
}
