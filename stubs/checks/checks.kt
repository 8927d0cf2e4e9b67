// Stand-in for React Native's assertions (package checks).
package checks

object StateChecks {
  @JvmStatic fun assertTrue(condition: Boolean, message: String) {
    if (!condition) throw AssertionError(message)
  }
}
