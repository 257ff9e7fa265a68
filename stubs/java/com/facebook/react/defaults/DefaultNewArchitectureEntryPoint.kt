// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture's native libraries can't load
// on the JVM, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = false
}
