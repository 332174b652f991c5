/*
 * Registers a HookCallback with MethodHookRegistry on one Throwable method and one Thread method,
 * each found by reflection. The two registrations are independent: if one method is missing, a
 * warning is logged and the other is still attempted. The Thread method name and the warning texts
 * come from the strings table that the static block fills.
 */
package com.apptimize;

public class ThreadHookInstaller
{
    static final String TAG;

    public static void installHooks()
    {
        try {
            // getDeclaredMethod finds a method declared on Throwable itself, including a
            // non-public one, but not an inherited one.
            MethodHookRegistry.addCallback(Throwable.class.getDeclaredMethod(MethodHookRegistry.throwableMethodName)
                    , new HookCallback(null));
        } catch (NoSuchMethodException ex) {
            AppLog.warning(TAG, strings[2]);
        }
        try {
            // getMethod finds only public methods, but it includes those Thread inherits.
            MethodHookRegistry.addCallback(Thread.class.getMethod(strings[1])
                    , new HookCallback(null));
        } catch (NoSuchMethodException ex) {
            AppLog.warning(TAG, strings[0]);
        }
    }

    private static final String[] strings;

    static {
        // Strings are stored XOR-masked and unmasked once at class load.
        String[] encoded = { "", "", "" };
        String[] array = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            array[i] = decode(encoded[i]);
        }
        strings = array;
        TAG = ThreadHookInstaller.class.getSimpleName();
    }

    /**
     * The key cycles over five values by position; applying the same routine again restores the
     * input.
     */
    private static String decode(String str)
    {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 39;
                    break;
                case 1: key = 35;
                    break;
                case 2: key = 15;
                    break;
                case 3: key = 26;
                    break;
                default: key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
