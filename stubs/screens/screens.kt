// Stand-in for the native screens library's fragment factory (package screens).
package screens

import androidx.fragment.app.FragmentFactory

class ScreensFragmentFactory : FragmentFactory()
