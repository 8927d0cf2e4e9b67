// Stand-in for React Native's feature flags (package flags): the defaults of this app's build.
package flags

/** The flags' values; a test may swap in a provider of its own. */
open class FeatureFlagProvider {
  open fun skipActivityIdentityAssertionOnHostPause() = false

  open fun enableFontScaleChangesUpdatingLayout() = true
}

object FeatureFlags {
  @JvmStatic var provider = FeatureFlagProvider()

  @JvmStatic fun useReactHost() = true
}
