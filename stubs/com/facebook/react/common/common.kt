// Stand-in for React Native's common types (com.facebook.react.common).
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
