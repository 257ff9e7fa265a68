// Stand-in for React Native's JavaOnlyMap: a WritableMap kept in a Java map, in insertion order.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    /**
     * React Native's JavaOnlyMap keeps a HashMap, so its entries have no set order there.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

    @Override public void putInt(String key, int value) { values.put(key, value); }

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

    @Override public String toString() { return values.toString(); }
}
