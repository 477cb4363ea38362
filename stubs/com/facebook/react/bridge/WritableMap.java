// Stand-in for React Native.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A HashMap class here; React Native's WritableMap is an interface.
 */
public class WritableMap extends HashMap<String, Object> {
    public void putDouble(String key, double value) {
        put(key, value);
    }
}
