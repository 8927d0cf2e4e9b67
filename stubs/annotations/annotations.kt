// Stand-in for React Native's native module annotation (package annotations).
package annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class NativeModuleInfo(val name: String)
