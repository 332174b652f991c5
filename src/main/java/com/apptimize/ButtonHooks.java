/*
 * Registers four TextView and View properties with the registry. Each is a ValueBinding that pairs
 * a property type, a converter between JSON and view values, and a setter looked up by name from
 * HOOK_NAMES.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Registers the button properties visual changes can set (names kept hidden, like {@link ProgressBarHooks}).
 */
class ButtonHooks {

    private static final String[] HOOK_NAMES = {"", "", "", "", "", "", "", ""};

    static void register(ViewHandlerRegistry registry, final Resources resources) {
        // Text: the JSON string passes through unchanged, and the setter is found on TextView
        // taking a CharSequence, which a String satisfies.
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[0],
                PropertyType.STRING,
                IdentityConverter.of(String.class),
                SetterLookup.find(TextView.class, CharSequence.class, HOOK_NAMES[1])));

        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[2],
                PropertyType.COLOR,
                new ColorConverter(),
                SetterLookup.find(TextView.class, int.class, HOOK_NAMES[3])));

        // Size: the setter takes a float, and this converter maps between JSON doubles and view
        // floats.
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[4],
                PropertyType.FLOAT,
                new Converter<Double, Float>() {
                    // The view takes and gives pixels; the JSON value is in scaled pixels.
                    @Override
                    public Class<Double> getJsonType() {
                        return Double.class;
                    }

                    @Override
                    public Class<Float> getValueType() {
                        return Float.class;
                    }

                    @Override
                    public Double toJson(Float value) {
                        // Pixels are divided by the current scaled density; for example, 30f at
                        // scaledDensity 2.0 gives 15.0.
                        return (double) (value / resources.getDisplayMetrics().scaledDensity);
                    }

                    @Override
                    public Float fromJson(Double json) {
                        return json.floatValue();
                    }
                },
                SetterLookup.find(TextView.class, float.class, HOOK_NAMES[5])));

        // Image: drawables go through a DrawableStateConverter with a UiContext built from these
        // resources, and the setter is looked up on View, so it applies to any view.
        registry.registerAndHook(ValueBinding.create(HOOK_NAMES[6],
                PropertyType.IMAGE,
                new DrawableStateConverter(new UiContext(resources, null)),
                SetterLookup.find(View.class, Drawable.class, HOOK_NAMES[7])));
    }
}
