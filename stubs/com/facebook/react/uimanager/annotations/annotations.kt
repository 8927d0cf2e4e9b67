// Stand-in for React Native's view property annotation (com.facebook.react.uimanager.annotations).
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
