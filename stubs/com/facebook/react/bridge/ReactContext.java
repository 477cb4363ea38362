// Stand-in for React Native: its JS side keeps and prints each event emitted to it.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    /**
     * Holds every emitted event as a {name, data} pair in emit order; React Native's ReactContext
     * has no such list.
     */
    public final List<Object[]> events = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Returns a new recording emitter on every call and works only for RCTDeviceEventEmitter,
     * since other types fail the cast; React Native returns a proxy that calls into JavaScript.
     */
    public <T> T getJSModule(Class<T> type) {
        return type.cast((RCTDeviceEventEmitter) (name, data) -> {
            System.out.println(name + " " + data);
            events.add(new Object[] {name, data});
        });
    }
}
