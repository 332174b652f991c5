/*
 * Resolves a named binding against one View. The ViewHandlerRegistry finds the ValueBinding for
 * that view and name; an entry in the overrides map takes precedence; otherwise the binding reads
 * the value from the view itself. Lookup misses and read failures both yield null. Failures are
 * logged through AppLog.infoForced using format strings unmasked in the static initializer.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class ViewValueResolver implements ValueResolver {

    private ViewHandlerRegistry binder;
    private Map<ValueBinding<?, ?, ?>, Object> overrides;
    private View view;

    private static final String TAG = ValueResolver.class.getSimpleName();
    public ViewValueResolver(ViewHandlerRegistry binder, View view,
            Map<ValueBinding<?, ?, ?>, Object> overrides) {
        this.binder = binder;
        this.view = view;
        this.overrides = overrides;
    }

    /**
     * Index 0 formats JSON read errors and index 1 reflection errors; each is given the binding
     * name and the view.
     */
    private final static String[] errorFormats;
    static {
        // Each entry is XOR-masked with a repeating five-value key.
        String[] encoded = { "", "" };
        errorFormats = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] buf = encoded[index].toCharArray();
            for (int i = 0; i < buf.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 115;
                }
                buf[i] = (char) (buf[i] ^ mask);
            }
            errorFormats[index] = new String(buf).intern();
        }
    }

    @Override
    public Object resolve(String binding) {
        ValueBinding<?, ?, ?> handler = binder.find(view, binding);
        // With no handler for this view and name there is nothing to resolve, so null is returned
        // without logging.
        if (handler == null) {
            return null;
        }

        try {
            // Checking containsKey instead of testing get for null lets an override whose value is
            // null still win over reading the view.
            if (overrides.containsKey(handler)) {
                return overrides.get(handler);
            }

            return handler.read(view);
        } catch (JSONException e) {
            AppLog.infoForced(TAG,
                    String.format(ViewValueResolver.errorFormats[0], binding, view),
                    e);
            return null;
        } catch (ReflectiveThrowable e) {
            AppLog.infoForced(TAG,
                    String.format(ViewValueResolver.errorFormats[1], binding, view),
                    e);
            return null;
        }
    }
}
