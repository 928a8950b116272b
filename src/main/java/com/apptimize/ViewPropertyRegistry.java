/*
 * Keeps Binding objects by target class name and variable name, and installs method hooks that
 * route calls to a ComponentBinder. register stores a binding; registerAndHook also resolves the
 * binding's target method and attaches a MethodCallback through DebugConfig.addHookIfEnabled.
 * Hooking needs setHandler to have been called first, otherwise an error is logged and nothing is
 * attached. Lookups walk the superclass chain, so bindings declared on a superclass apply to its
 * subclasses.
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

public class ViewPropertyRegistry {
    public static final String TAG = ViewPropertyRegistry.class.getSimpleName();

    // Encoded message texts, decoded once at class load
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Outer key is the class name from getName, inner key the variable name; registering the same
     * pair again replaces the old binding.
     */
    private final Map<String, Map<String, Binding<?, ?, ?>>> registry = new HashMap<>();

    private ComponentBinder handler;

    /**
     * Same position-keyed XOR scheme as elsewhere, with its own five keys.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only bindings whose value is a Drawable or ViewComponent are checked; an invalid name is
     * logged but the binding is still registered.
     */
    private static void checkSupportedType(final Binding<?, ?, ?> binding) {
        final Class valueClass = binding.getValueType().getValueClass();
        if (Drawable.class.isAssignableFrom(valueClass)
                || ViewComponent.class.isAssignableFrom(valueClass)) {
            if (!BatchQueue.isValidName(binding.getVariableName())) {
                Logger.error(TAG, STRINGS[3] + binding.getVariableName() + STRINGS[2]);
            }
        }
    }

    public Binding register(Binding<?, ?, ?> binding) {
        final boolean debug = DebugFlags.enabled;
        final String targetClassName = binding.getTarget().getTargetClass().getName();
        checkSupportedType(binding);
        if (!registry.containsKey(targetClassName)) {
            registry.put(targetClassName, new HashMap<String, Binding<?, ?, ?>>());
        }

        registry.get(targetClassName).put(binding.getVariableName(), binding);
        if (RuntimeFlags.controlFlag != 0) {
            DebugFlags.enabled = !debug;
        }
        return binding;
    }

    /**
     * A null method is logged at debug level and skipped. With a handler set, the hook is
     * installed and the method stored on the binding.
     */
    private void attachMethod(Binding<?, ?, ?> binding, Method method) {
        if (method == null) {
            Logger.debugLocalOnly(TAG, STRINGS[1] + binding);
            return;
        }
        if (handler != null) {
            DebugConfig.addHookIfEnabled(method, new MethodCallback(handler, binding, method));
            binding.setMethod(method);
            if (!DebugFlags.enabled) {
                return;
            }
        }
        Logger.error(TAG, STRINGS[0]);
    }

    public <S, T, V> Binding<S, T, V> registerAndHook(Binding<S, T, V> binding) {
        register(binding);
        try {
            attachMethod(binding, binding.getTarget().getMethod());
        } catch (NoSuchMethodException e) {
            Logger.warningWithThrowable(TAG, STRINGS[4] + binding.getVariableName(), e);
        }
        return binding;
    }

    public void hookMethod(Binding<?, ?, ?> binding, Method method) {
        attachMethod(binding, method);
    }

    public Binding<?, ?, ?> findProperty(Object parent, String variableName) {
        return findPropertyInHierarchy(parent.getClass(), variableName);
    }

    /**
     * Recurses up the superclass chain and returns null after Object. The nearest class wins: a
     * name bound on both TextView and View resolves to the TextView binding for a TextView
     * subclass.
     */
    private Binding<?, ?, ?> findPropertyInHierarchy(final Class<?> viewClass, final String variableName) {
        if (viewClass == null) {
            return null;
        }

        Map<String, Binding<?, ?, ?>> forClass = registry.get(viewClass.getName());
        if (forClass != null && forClass.containsKey(variableName)) {
            return forClass.get(variableName);
        } else {
            return findPropertyInHierarchy(viewClass.getSuperclass(), variableName);
        }
    }

    public JSONArray collectProperties(View view) {
        final boolean debug = DebugFlags.enabled;
        Class<?> viewClass = view.getClass();
        JSONArray properties = new JSONArray();
        // Unlike findProperty, this gathers bindings from every level, so a name bound on both a
        // class and its superclass gives two entries.
        for (Class<?> supertype = viewClass; supertype != null; supertype = supertype.getSuperclass()) {
            Map<String, Binding<?, ?, ?>> forClass = registry.get(supertype.getName());
            if (forClass != null || debug) {
                for (Binding binding : forClass.values()) {
                    try {
                        JSONObject prop = binding.toJson(view);
                        // A binding that yields null JSON is logged at info level and left out.
                        if (prop == null) {
                            Logger.info(TAG, String.format(STRINGS[7], binding.getVariableName(), view));
                        }
                        if (prop != null || debug) {
                            properties.put(prop);
                        }
                    } catch (JSONException e) {
                        Logger.infoWithThrowable(TAG, String.format(STRINGS[5], binding.getVariableName(), view), e);
                    } catch (PropertyLookupException e) {
                        // SkipHookException is dropped silently unless verbose logging is on; any
                        // other lookup failure is logged, and only that binding is lost.
                        if (e instanceof SkipHookException && !Config.verbose && !debug) {
                            continue;
                        }
                        Logger.debugWithThrowable(TAG, String.format(STRINGS[6], binding.getVariableName(), view), e);
                    }
                    if (debug) {
                        break;
                    }
                }
            }
            if (debug) {
                break;
            }
        }
        return properties;
    }

    /**
     * Must be set before registerAndHook or hookMethod for hooks to be installed.
     */
    public void setHandler(ComponentBinder handler) {
        this.handler = handler;
    }
}
