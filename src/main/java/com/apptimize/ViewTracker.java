/*
 * On construction, checks that a class named in the string table loads and reports a
 * MISSING_DEPENDENCY event if it does not. Then loads up to four classes through the given class
 * loader and registers a ViewGroupHook on a (ViewGroup, int) method of each. hookView attaches a
 * ViewHook across the class hierarchy of an eligible view. Listeners sit in a copy-on-write list,
 * so they can be iterated while others are added, and the installed flag limits class hooking to
 * once per instance.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewTracker {
    final static String logTag = ViewTracker.class.getSimpleName();

    /**
     * Weak keys keep tracked objects collectable; getViewId returns null for objects never
     * recorded.
     */
    final Map<Object, Integer> viewIds = new WeakHashMap<>();

    final List<ViewListener> listeners = new CopyOnWriteArrayList<ViewListener>();

    ViewBindingManager bindingManager;

    UiThreadRunner uiRunner;

    private boolean warned = false;

    private boolean installed = false;

    /**
     * Decoded at class initialization: entry 10 is the dependency class, 4 the eligible view type,
     * 0 and 2 method names, 5 to 8 class names to hook, and the rest log messages.
     */
    private static final String[] stringTable = {
            decode("2\n\003jW\002\"j"),
            decode("tmaX\036)\021\037\n;\'\032\007p!p\t\026\035\013<\005\031\0078"),
            decode("7)\031y\030^cgertt\\twhokoo"),
            decode("/7A\001wl|\024\026Fjxalgpy{DHdbnx\018prwanxZcet"),
            decode("s\020\034\t\007*\005"),
            decode("\"\fZ[\022&\036~!}wqQ\002c\034\fX\"5\034\033If\003\026%\026eJ!qNez\'\n_[\"\005\037"),
            decode("\024\"V\023\036`2:\034Wt1(u9\nZ\031\025(\t\031\025/h\014\000'`\024\023\006P#\\\r\032\\x\036sXj"),
            decode("4)"),
            decode("2\n+\005?\005.\021."),
            decode("q\001F\023&\001dY 4OQO@s\\P[pYta^euE[|Fm^r`WgU}b\\zOtIyvtIuFu&dbmvVj}f}|{h`{`eOt|oV~wsp"),
            decode("q\001F\023&\001dY 4OQO@s\\P[pYta^euE[|Fm^r`WgU}b\\zOtIyvtIuFu&ZoniVzg{|SlgqxA}zwEdxl"),
    };

    /**
     * A missing class is only reported, and construction carries on.
     */
    private static void verifyDependencies(ConfigProvider configProvider) {
        try {
            Class.forName(stringTable[10]);
            AppLog.debug(logTag, stringTable[9]);
        } catch (ClassNotFoundException e) {
            configProvider.getErrorReporter().logEvent(ErrorCode.MISSING_DEPENDENCY);
        }
    }

    public ViewTracker(ViewBindingManager manager, ClassLoader classLoader, ConfigProvider configProvider) {
        bindingManager = manager;

        uiRunner = manager.getUiRunner();


        verifyDependencies(configProvider);

        hookClasses(classLoader);
    }

    public static boolean isViewEligible(View view) {
        return ReflectUtils.isInstanceOf(view, stringTable[4]);
    }

    /**
     * Synchronized so concurrent calls register hierarchy callbacks one at a time.
     */
    public synchronized void hookView(View view) {
        if (isViewEligible(view)) {
            MethodHookRegistry.addCallbackToHierarchy(view.getClass(), stringTable[0], new ViewHook(this));
        }
    }

    /**
     * installed is set before the loop, so a second call returns even if no class loaded; each
     * class that fails to load is skipped without logging.
     */
    private void hookClasses(ClassLoader classLoader) {
        int flag = Config.flowFlag;
        if (installed) {
            return;
        }
        installed = true;

        String[] names = {
                stringTable[8],
                stringTable[5],
                stringTable[7],
                stringTable[6],
        };

        for (String name : names) {
            try {
                Class<?> clazz = classLoader.loadClass(name);
                hookMethod(clazz);
            } catch (ClassNotFoundException e) {
                // class not present, skip it
            }
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * addCallbackIfNew leaves a method that already has this hook alone; a missing method logs an
     * error for each class, but the warning appears only once.
     */
    private void hookMethod(Class<?> clazz) {
        try {
            MethodHookRegistry.addCallbackIfNew(ReflectUtils.findMethod(clazz, stringTable[2],
                    ViewGroup.class, int.class), new ViewGroupHook(this));
        } catch (NoSuchMethodException e) {
            warnOnce();
            AppLog.error(logTag, stringTable[1], e);
        }

    }

    public void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    public Integer getViewId(Object obj) {
        return viewIds.get(obj);
    }

    /**
     * Only the first missing method produces this forced warning; later misses still reach
     * AppLog.error in hookMethod.
     */
    private void warnOnce() {
        if (!warned) {
            AppLog.warningForced(logTag, stringTable[3]);
            warned = true;
        }
    }

    // Strings are stored masked and unmasked when the class loads
    private static String decode(String masked) {
        // Uses the same position-mod-5 XOR scheme as TaskDispatcher, but with different masks, so
        // the two decoders are not interchangeable.
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }
}
