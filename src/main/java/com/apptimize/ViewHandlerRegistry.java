/*
 * Keeps value bindings indexed by the Class.getName() of their target class and then by binding
 * name, and hooks each binding's target method once an observer is set. register stores a binding,
 * attachMethod installs a hook callback for the observer, and registerAndHook does both. Lookups
 * and data collection walk from a view's runtime class up through its superclasses, so bindings on
 * a base class also apply to subclasses. setObserver must be called before hooking, otherwise
 * attachMethod records no method and logs an error.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewHandlerRegistry {
    public static final String TAG = ViewHandlerRegistry.class.getSimpleName();

    /**
     * Outer key is the class name and inner key the binding name; a second binding with the same
     * class and name replaces the first.
     */
    private final Map<String, Map<String, ValueBinding<?, ?, ?>>> handlers =
            new HashMap<String, Map<String, ValueBinding<?, ?, ?>>>();

    /**
     * Null until setObserver is called; while it is null, attachMethod installs no hooks.
     */
    private ViewBindingManager observer;

    /**
     * Logs an error if the binding's value type is a Drawable or an image
     * resource whose name the image loader does not support.
     */
    private static void checkViewType(ValueBinding<?, ?, ?> binding) {
        Class<?> viewType = binding.getValueType().getValueType();
        if ((Drawable.class.isAssignableFrom(viewType) ||
             ImageResource.class.isAssignableFrom(viewType)) &&
            !ImageLoader.isKnownKey(binding.getName())) {
            AppLog.error(TAG, STRINGS[6] + binding.getName() +
                    STRINGS[7]);
        }
    }

    public ValueBinding register(ValueBinding<?, ?, ?> binding) {
        boolean inverted = FlowFlags.inverted;
        String className = binding.getTarget().getTargetClass().getName();
        checkViewType(binding);
        // The inner map for each class is created on first use.
        if (!handlers.containsKey(className)) {
            handlers.put(className, new HashMap<String,  ValueBinding<?, ?, ?>>());
        }
        handlers.get(className).put(binding.getName(), binding);

        if (FlowCounter.value != 0) FlowFlags.inverted = !inverted;
        return binding;
    }

    private void attachMethod(ValueBinding<?, ?, ?> binding, Method method) {
        if (method == null) {
            // A missing method is only logged at debug level.
            AppLog.debugLocal(TAG, STRINGS[1] + binding);
            return;
        }
        // With an observer, a BindingHookCallback tying the observer, binding and method is
        // registered for the method, and the method is recorded on the binding.
        if (observer != null) {
            MethodHookRegistry.addCallbackIfActive(
                    method, new BindingHookCallback(observer, binding, method));
            binding.setMethod(method);
            if (!FlowFlags.inverted) {
                return;
            }
        }
        AppLog.error(TAG, STRINGS[0]);
    }

    /**
     * Registers this binding and hooks its target method for the observer.
     */
    public <S, T, V> ValueBinding<S, T, V> registerAndHook(ValueBinding<S, T, V> binding) {
        register(binding);
        try {
            // A binding whose method cannot be found stays registered, so find and collectViewData
            // still see it; only the hook is missing.
            attachMethod(binding, binding.getTarget().findMethod());
        } catch (NoSuchMethodException e) {
            AppLog.warning(TAG, STRINGS[5] +
                    binding.getName(), e);
        }
        return binding;
    }

    /**
     * Lets a caller supply an already resolved method instead of having the target look it up.
     */
    public void attach(ValueBinding<?, ?, ?> binding, Method method) {
        attachMethod(binding, method);
    }

    public ValueBinding<?, ?, ?> find(Object viewObject, String variableName) {
        // getClass on a null view would throw, so callers must pass a non-null object.
        return findInHierarchy(viewObject.getClass(), variableName);
    }

    private ValueBinding<?, ?, ?> findInHierarchy(Class<?> viewClass, String variableName) {
        if (viewClass == null) {
            return null;
        }
        Map<String, ValueBinding<?, ?, ?>> classBindings =
                handlers.get(viewClass.getName());
        if (classBindings != null &&
                classBindings.containsKey(variableName)) {
            return classBindings.get(variableName);
        }
        // Recursion climbs one superclass per call and returns null after Object, so the most
        // derived class holding the name wins and a subclass binding shadows a base binding of the
        // same name.
        return findInHierarchy(viewClass.getSuperclass(), variableName);
    }

    public JSONArray collectViewData(View viewObject) {
        boolean inverted = FlowFlags.inverted;
        JSONArray array = new JSONArray();
        // Starts at the view's own class, so subclass bindings are listed before base class ones;
        // within one class the order follows HashMap iteration and is unspecified.
        for (Class<?> viewClass = viewObject.getClass();
             viewClass != null;
             viewClass = viewClass.getSuperclass()) {

            Map<String, ValueBinding<?, ?, ?>> classBindings =
                    handlers.get(viewClass.getName());

            if (classBindings == null && !inverted) {
                continue;
            }

            // Unlike find, every class in the chain contributes, so a name bound on both a
            // subclass and its base yields two entries.
            for (ValueBinding<?, ?, ?> binding : classBindings.values()) {
                try {
                    JSONObject value = binding.toJson(viewObject);
                    // A binding that yields null is logged and left out of the array.
                    if (value == null) {
                        AppLog.info(TAG, String.format(
                                STRINGS[4],
                                binding.getName(),
                                viewObject));

                        if (!inverted)
                            continue;
                    }
                    array.put(value);
                } catch (JSONException e) {
                    // A JSON failure for one binding is logged, and the loop moves on to the next
                    // binding.
                    AppLog.info(TAG, String.format(
                            STRINGS[3],
                            binding.getName(),
                            viewObject), e);
                } catch (ReflectiveThrowable e) {
                    // This exception type is only logged in verbose mode.
                    if (e instanceof QuietReflectiveThrowable && !Config.verbose
                            && !inverted)
                        continue;
                    // Other reflective failures, and quiet ones in verbose mode, are logged at
                    // debug level, and that binding adds nothing to the array.
                    AppLog.debug(TAG, String.format(
                            STRINGS[2],
                            binding.getName(),
                            viewObject), e);
                }
                if (inverted)
                    break;
            }
            if (inverted)
                break;
        }
        return array;
    }

    /**
     * Key for the XOR pass over STRINGS below, applied cyclically by character position.
     */
    private static final int[] KEY = {0x4a, 0x1f, 0x52, 0x45, 0x40};

    private static final String[] STRINGS;
    static {
        String[] encoded = new String[] {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };

        { // decrypt
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Character i uses KEY[i % 5], so character 7 takes KEY[2].
                    chars[i] ^= KEY[i % KEY.length];
                }
                encoded[index] = new String(chars).intern();
            }
        }
        STRINGS = encoded;
    }

    public void setObserver(ViewBindingManager observer) {
        // Existing hooks keep the observer they were created with; only bindings attached after
        // this call use the new one.
        this.observer = observer;
    }
}
