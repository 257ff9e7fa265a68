// Stand-in for React Native's JavaOnlyArray: a WritableArray kept in a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }

    @Override public String getString(int index) { return (String) values.get(index); }

    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override public void pushMap(ReadableMap map) { values.add(map); }

    @Override public void pushString(String value) { values.add(value); }

    @Override public String toString() { return values.toString(); }
}
