// Stand-in for React Native's ReactShadowNode; only named in the packages' types.
package com.facebook.react.uimanager;

public interface ReactShadowNode<T> {
}
