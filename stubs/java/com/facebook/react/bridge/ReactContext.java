// Stand-in for React Native's ReactContext. It holds the registered native modules, found by class or by name,
// and stands for the JS side: a call on a JS module (getJSModule) goes to the listeners that the host added.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<String, Object>> eventListeners = new CopyOnWriteArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModules(Collection<? extends NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) return moduleClass.cast(module);
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) return module;
        }
        return null;
    }

    /** The host's side of JS: each event emitted through a JS module reaches every listener. */
    public void addEventListener(BiConsumer<String, Object> listener) {
        eventListeners.add(listener);
    }

    public <T> T getJSModule(Class<T> jsModuleClass) {
        // React Native's getJSModule hands the call to the JS side; here any method of the
        // interface goes to every listener, with its first argument as the event name and its
        // second, if any, as the data.
        Object module = Proxy.newProxyInstance(jsModuleClass.getClassLoader(), new Class<?>[] {jsModuleClass},
                (proxy, method, args) -> {
                    for (BiConsumer<String, Object> listener : eventListeners) {
                        listener.accept((String) args[0], args.length > 1 ? args[1] : null);
                    }
                    return null;
                });
        return jsModuleClass.cast(module);
    }
}
