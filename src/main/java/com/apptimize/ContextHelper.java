/*
 * Static helpers that report facts about the running app and device: install and upgrade state,
 * stored installation and customer user IDs, whether the build counts as debug, CPU ABI classes,
 * clipboard text, process names and the current Activity. Install state, the debug-build answer
 * and the ABI are computed on first use and cached in static fields; the other lookups run again
 * on each call. Keys, log messages and comparison values are read by index from the literals table
 * that the static initializer fills first, and the other static fields are set after it. Work for
 * the main thread goes through a Handler on the main looper when one exists.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to support checking the context for information
 */
public class ContextHelper {

    /**
     * Set in the static block after literals is filled; used as the log tag in every AppLog call
     * here.
     */
    public static final String TAG;

    /**
     * Null until checkInstallState runs; that method sets both this and upgraded, so a first call
     * to either isNewInstall or isUpgrade answers both.
     */
    private static Boolean newInstall;
    private static Boolean upgraded;
    /**
     * Built from literals[52], literals[51] and literals[53]. checkDebugBuild accepts a
     * certificate only when its comma-split subject contains all three as whole parts.
     */
    private static final Set<String> requiredCertificateParts;

    /**
     * Null when there is no main looper; runOnMainThread then sends tasks to the shared executor
     * instead.
     */
    private static final Handler mainHandler;
    /**
     * Cached answer of checkDebugBuild, read and written only inside the synchronized
     * isDebugBuild.
     */
    private static Boolean debugBuild;
    /**
     * Set by the first getCpuAbi call and returned unchanged after that.
     */
    private static String cpuAbi;

    /**
     * Holds 54 entries, indexes 0 to 53, filled in order by the static block and read by index in
     * the rest of the class.
     */
    static final String[] literals;

    static {
        // The size must match the highest index the state machine below writes, which is 53.
        String[] strings = new String[54];
        int i = 0;
        String str = "";
        // Starting at -1 sends the first pass to the default branch, which writes index 0.
        int j = -1;
        decoding:
        while (true) {
            // The selector is saved before the switch so each branch can set j for the next pass.
            int l = j;
            char[] chars = str.toCharArray();
            int k = 0;
            // each character is XOR-ed with a key that repeats every five positions
            if (chars.length > 0)
            do {
                // The key by position is 61 when k % 5 is 0, then 112, 48, 41 and 89 for
                // remainders 1 to 4. For example, k = 7 gives remainder 2, so that character is
                // XOR-ed with 48.
                chars[k] = (char) (chars[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 89 : 41 : 48 : 112 : 61));
                k++;
            } while (k < chars.length);
            // Interning makes equal decoded entries share one String instance.
            String s = new String(chars).intern();
            // Each pass stores the decoded value at i, then moves to the next slot. The first pass
            // (j = -1) goes to default, writes index 0 and sets j = 0, i = 1. Case l writes index
            // l + 1 and sets j = l + 1, i = l + 2. Case 52 writes index 53 and leaves the loop.
            // That makes 54 passes in total.
            switch (l) {
                case 0:
                    strings[i] = s;
                    str = "";
                    j = 1;
                    i = 2;
                    break;
                case 1:
                    strings[i] = s;
                    str = "";
                    j = 2;
                    i = 3;
                    break;
                case 2:
                    strings[i] = s;
                    str = "";
                    j = 3;
                    i = 4;
                    break;
                case 3:
                    strings[i] = s;
                    str = "";
                    j = 4;
                    i = 5;
                    break;
                case 4:
                    strings[i] = s;
                    str = "";
                    j = 5;
                    i = 6;
                    break;
                case 5:
                    strings[i] = s;
                    str = "";
                    j = 6;
                    i = 7;
                    break;
                case 6:
                    strings[i] = s;
                    str = "";
                    j = 7;
                    i = 8;
                    break;
                case 7:
                    strings[i] = s;
                    str = "";
                    j = 8;
                    i = 9;
                    break;
                case 8:
                    strings[i] = s;
                    str = "";
                    j = 9;
                    i = 10;
                    break;
                case 9:
                    strings[i] = s;
                    str = "";
                    j = 10;
                    i = 11;
                    break;
                case 10:
                    strings[i] = s;
                    str = "";
                    j = 11;
                    i = 12;
                    break;
                case 11:
                    strings[i] = s;
                    str = "";
                    j = 12;
                    i = 13;
                    break;
                case 12:
                    strings[i] = s;
                    str = "";
                    j = 13;
                    i = 14;
                    break;
                case 13:
                    strings[i] = s;
                    str = "";
                    j = 14;
                    i = 15;
                    break;
                case 14:
                    strings[i] = s;
                    str = "";
                    j = 15;
                    i = 16;
                    break;
                case 15:
                    strings[i] = s;
                    str = "";
                    j = 16;
                    i = 17;
                    break;
                case 16:
                    strings[i] = s;
                    str = "";
                    j = 17;
                    i = 18;
                    break;
                case 17:
                    strings[i] = s;
                    str = "";
                    j = 18;
                    i = 19;
                    break;
                case 18:
                    strings[i] = s;
                    str = "";
                    j = 19;
                    i = 20;
                    break;
                case 19:
                    strings[i] = s;
                    str = "";
                    j = 20;
                    i = 21;
                    break;
                case 20:
                    strings[i] = s;
                    str = "";
                    j = 21;
                    i = 22;
                    break;
                case 21:
                    strings[i] = s;
                    str = "";
                    j = 22;
                    i = 23;
                    break;
                case 22:
                    strings[i] = s;
                    str = "";
                    j = 23;
                    i = 24;
                    break;
                case 23:
                    strings[i] = s;
                    str = "";
                    j = 24;
                    i = 25;
                    break;
                case 24:
                    strings[i] = s;
                    str = "";
                    j = 25;
                    i = 26;
                    break;
                case 25:
                    strings[i] = s;
                    str = "";
                    j = 26;
                    i = 27;
                    break;
                case 26:
                    strings[i] = s;
                    str = "";
                    j = 27;
                    i = 28;
                    break;
                case 27:
                    strings[i] = s;
                    str = "";
                    j = 28;
                    i = 29;
                    break;
                case 28:
                    strings[i] = s;
                    str = "";
                    j = 29;
                    i = 30;
                    break;
                case 29:
                    strings[i] = s;
                    str = "";
                    j = 30;
                    i = 31;
                    break;
                case 30:
                    strings[i] = s;
                    str = "";
                    j = 31;
                    i = 32;
                    break;
                case 31:
                    strings[i] = s;
                    str = "";
                    j = 32;
                    i = 33;
                    break;
                case 32:
                    strings[i] = s;
                    str = "";
                    j = 33;
                    i = 34;
                    break;
                case 33:
                    strings[i] = s;
                    str = "";
                    j = 34;
                    i = 35;
                    break;
                case 34:
                    strings[i] = s;
                    str = "";
                    j = 35;
                    i = 36;
                    break;
                case 35:
                    strings[i] = s;
                    str = "";
                    j = 36;
                    i = 37;
                    break;
                case 36:
                    strings[i] = s;
                    str = "";
                    j = 37;
                    i = 38;
                    break;
                case 37:
                    strings[i] = s;
                    str = "";
                    j = 38;
                    i = 39;
                    break;
                case 38:
                    strings[i] = s;
                    str = "";
                    j = 39;
                    i = 40;
                    break;
                case 39:
                    strings[i] = s;
                    str = "";
                    j = 40;
                    i = 41;
                    break;
                case 40:
                    strings[i] = s;
                    str = "";
                    j = 41;
                    i = 42;
                    break;
                case 41:
                    strings[i] = s;
                    str = "";
                    j = 42;
                    i = 43;
                    break;
                case 42:
                    strings[i] = s;
                    str = "";
                    j = 43;
                    i = 44;
                    break;
                case 43:
                    strings[i] = s;
                    str = "";
                    j = 44;
                    i = 45;
                    break;
                case 44:
                    strings[i] = s;
                    str = "";
                    j = 45;
                    i = 46;
                    break;
                case 45:
                    strings[i] = s;
                    str = "";
                    j = 46;
                    i = 47;
                    break;
                case 46:
                    strings[i] = s;
                    str = "";
                    j = 47;
                    i = 48;
                    break;
                case 47:
                    strings[i] = s;
                    str = "";
                    j = 48;
                    i = 49;
                    break;
                case 48:
                    strings[i] = s;
                    str = "";
                    j = 49;
                    i = 50;
                    break;
                case 49:
                    strings[i] = s;
                    str = "";
                    j = 50;
                    i = 51;
                    break;
                case 50:
                    strings[i] = s;
                    str = "";
                    j = 51;
                    i = 52;
                    break;
                case 51:
                    strings[i] = s;
                    str = "";
                    j = 52;
                    i = 53;
                    break;
                case 52:
                    strings[i] = s;
                    // The labelled break is the only way out of the loop, so the array is complete
                    // once it runs.
                    break decoding;
                default:
                    strings[i] = s;
                    str = "";
                    j = 0;
                    i = 1;
            }
        }
        // Must be assigned before requiredCertificateParts is built, because that set reads
        // literals by index.
        literals = strings;
        TAG = ContextHelper.class.getSimpleName();
        newInstall = null;
        upgraded = null;
        requiredCertificateParts = new HashSet<>(Arrays.asList(literals[52], literals[51], literals[53]));
        // Checks for a main looper before creating the Handler, so mainHandler is null rather than
        // a handler bound to nothing.
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        debugBuild = null;
        cpuAbi = null;
    }

    /**
     * Switches to the application context, then reads the stored ID under the key literals[27].
     * When nothing is stored, it hands the AtomicReference to an InstallationIdInitializer through
     * Storage.apply. It returns whatever the reference holds once apply returns.
     */
    public static String getInstallationId(Context context, ConfigProvider debugCosts) {
        context = context.getApplicationContext();
        // The AtomicReference is the channel through which the initializer can hand its value back
        // to this method.
        AtomicReference<String> installationId = new AtomicReference<>(null);

        installationId.set(Storage.getInstance().getString(context, literals[27], null));

        if (installationId.get() == null) {
            Storage.getInstance().apply(context, new InstallationIdInitializer(installationId));
        }

        return installationId.get();
    }

    /**
     * Loads the install state lazily; after checkInstallState runs, newInstall is non-null even
     * when the package lookup failed.
     */
    public static boolean isNewInstall(Context context, ConfigProvider debugCosts) {
        if (newInstall == null) {
            checkInstallState(context, debugCosts);
        }

        return newInstall.booleanValue();
    }

    /**
     * Shares its lazy load with isNewInstall, since checkInstallState sets both flags in the same
     * call.
     */
    public static boolean isUpgrade(Context context, ConfigProvider debugCosts) {
        if (upgraded == null) {
            checkInstallState(context, debugCosts);
        }

        return upgraded.booleanValue();
    }

    /**
     * Compares the current "versionName versionCode" string with the one stored under
     * literals[21]. Both flags are set to false first, so a failed package lookup leaves defined
     * values. Example: stored "1.2 12" and current "1.3 13" give newInstall false, upgraded true,
     * and "1.3 13" is stored. With nothing stored, both flags become true. When the two strings
     * match, both stay false.
     */
    private static void checkInstallState(Context context, ConfigProvider debugCosts) {
        newInstall = false;
        upgraded = false;
        final PackageInfo mPackageInfo;
        try {
            mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            AppLog.error(TAG, literals[19], e);
            return;
        }

        // A null versionName turns into the text "null" here, which still gives a stable string to
        // compare.
        final String currentVersion = mPackageInfo.versionName + " " + mPackageInfo.versionCode;

        final String previousVersion = Storage.getInstance().getString(context, literals[21], null);

        newInstall = (previousVersion == null);  // if we have no value for previous version code, this is a new install

        // An unchanged version returns early, so upgraded stays false and nothing is written.
        if (previousVersion != null && currentVersion.equals(previousVersion)) {
            return;
        }

        // Reached both on a first install and on a version change, so a fresh install also reports
        // upgraded as true.
        upgraded = true;
        Storage.getInstance().setString(context, literals[21], currentVersion);
    }

    /**
     * Returns null when no customer user ID has been stored under literals[28].
     */
    public static String getStoredCustomerUserId(Context context) {
        return Storage.getInstance().getString(context, literals[28], null);
    }

    /**
     * The update runs through Storage.apply as a KeyUpdate carrying the given user ID.
     */
    public static void storeCustomerUserId(Context context, String userId) {
        Storage.getInstance().apply(context, new KeyUpdate(userId));
    }

    /**
     * On a thread with no Looper, myLooper returns null, so the result is false while a main
     * looper exists.
     */
    public static boolean isMainThread() {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    /**
     * Returns false when no Activity can be found for the context.
     */
    public static boolean hasWindowFocus(Context context) {
        Activity a = findActivity(context);
        return (a != null && a.hasWindowFocus());
    }

    /**
     * Tries three sources in order: the context itself, the base context of a ContextWrapper (one
     * level only), then reflection. The reflective path reads the map in field literals[12] of the
     * object returned by static method literals[15] of class literals[11]. It returns the Activity
     * field literals[17] of the first record whose boolean field literals[8] is false. It returns
     * null when every source fails.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        // The reflective path runs only while MethodHookRegistry reports the backend ready.
        if (MethodHookRegistry.isBackendReady()) {
            try {
                Class<?> activityThreadClass = Class.forName(literals[11]);
                Object activityThread = activityThreadClass.getMethod(literals[15]).invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField(literals[12]);
                activitiesField.setAccessible(true);

                Object activityRecords = activitiesField.get(activityThread);

                if (activityRecords != null) {
                    // The raw cast to Map is guarded by the ClassCastException handler below. Map
                    // iteration order decides which record is examined first.
                    for (Object activityRecord : ((Map) activityRecords).values()) {
                        Class activityRecordClass = activityRecord.getClass();
                        Field pausedField = activityRecordClass.getDeclaredField(literals[8]);
                        pausedField.setAccessible(true);
                        // Only the first record whose flag is false is used; the remaining records
                        // are not examined.
                        if (!pausedField.getBoolean(activityRecord)) {
                            Field activityField = activityRecordClass.getDeclaredField(literals[17]);
                            activityField.setAccessible(true);
                            return (Activity) activityField.get(activityRecord);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // Each reflective failure is logged at debug level with its own message, after
                // which the method falls through to return null.
                AppLog.debug(TAG, literals[16], e);
            } catch (IllegalAccessException e) {
                AppLog.debug(TAG, literals[9], e);
            } catch (InvocationTargetException e) {
                AppLog.debug(TAG, literals[10], e);
            } catch (NoSuchFieldException e) {
                AppLog.debug(TAG, literals[6], e);
            } catch (NoSuchMethodException e) {
                AppLog.debug(TAG, literals[5], e);
            } catch (ClassCastException e) {
                AppLog.debug(TAG, literals[14], e);
            } catch (NullPointerException e) {
                AppLog.debug(TAG, literals[13], e);
            } catch (Exception e) {
                AppLog.debug(TAG, literals[7], e);
            } finally {
                // Runs on every exit from the try, including after an Activity has been returned,
                // so each isBackendReady pass is paired with finishBackend.
                MethodHookRegistry.finishBackend();
            }
        }

        return null;
    }

    /**
     * Synchronized so that concurrent first calls compute and store debugBuild only once.
     */
    public synchronized static boolean isDebugBuild(final Context context, ConfigProvider debugCosts) {
        if (debugBuild == null) {
            debugBuild = checkDebugBuild(context, debugCosts);
        }

        return debugBuild;
    }

    /**
     * The app's debuggable flag alone makes the answer true. Otherwise the method parses each
     * signing signature as a certificate of type literals[38] and returns true when any subject
     * contains every required part. When lookup or factory creation fails, the failure is logged
     * and the answer is false.
     */
    private static boolean checkDebugBuild(final Context context, ConfigProvider debugCosts) {
        // Debuggable flag first
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            AppLog.errorForced(TAG, literals[39], e);
            return false;
        }

        final CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance(literals[38]);
        } catch (final CertificateException e) {
            AppLog.errorForced(TAG, literals[40], e);
            return false;
        }

        // All signatures are tried; one matching certificate is enough for true.
        for (final Signature singleSignature : packageInfo.signatures) {
            try {
                final X509Certificate x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(singleSignature.toByteArray()));

                // the certificate subject must contain all of the required parts
                Set<String> keys = new HashSet<>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(",")));
                if (keys.containsAll(requiredCertificateParts)) {
                    return true;
                }

                // certificate doesn't match expected, check if it is a debuggable package and report
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // A null ConfigProvider skips reporting; the loop still goes on to the next
                    // signature.
                    if (debugCosts != null) {
                        debugCosts.getErrorReporter().recordEvent(ErrorCode.UNEXPECTED_SIGNATURE, new SignatureEvent(x509Certificate));
                    }
                }
            } catch (final CertificateException e) {
                // A certificate that cannot be parsed is logged and skipped, so the other
                // signatures are still checked.
                AppLog.warning(TAG, literals[37], e);
            }
        }

        return false;
    }


    /**
     * An explicit device name in the options wins. Otherwise the result is the model plus the
     * first six characters of installationId, so installationId must be at least six characters
     * long or substring throws. For example, model "X1" and ID "a1b2c3d4" give "X1 a1b2c3".
     */
    public static String getDeviceName(ApptimizeOptions options, final String installationId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        } else {
            return (Build.MODEL + " " + installationId.substring(0,6));
        }
    }


    /**
     * Gets device info
     *
     * @return JSON object with device info
     */
    public static JSONObject getDeviceInfo(Context context, boolean paused) throws JSONException {
        // Holds two constant pairs taken from literals, the OS release string, the paused flag and
        // the app version.
        final JSONObject options = new JSONObject();
        options.put(literals[48], literals[44]);
        options.put(literals[49], literals[50]);
        options.put(literals[46], Build.VERSION.RELEASE);

        options.put(literals[45], paused);

        // getAppVersion returns its fallback literal when the package lookup fails, so this put
        // always receives a value.
        options.put(literals[47], getAppVersion(context));
        return options;
    }

    /**
     * Before Lollipop it reads Build.CPU_ABI; from Lollipop on it takes the first entry of
     * SUPPORTED_ABIS, which is the device's preferred ABI. The result is cached in cpuAbi.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }


    public static boolean isPrimaryAbiFamily() {
        final String abi = getCpuAbi();
        // True only when the ABI starts with literals[23], is not exactly literals[22], and
        // isAlternateAbi is false.
        return abi.startsWith(literals[23]) && !abi.equals(literals[22]) && !isAlternateAbi();
    }

    public static boolean isAlternateAbi() {
        final String abi = getCpuAbi();
        // True when the ABI equals literals[4] or starts with literals[3].
        return abi.equals(literals[4]) || abi.startsWith(literals[3]);
    }

    public static boolean hasAbiSuffix() {
        final String abi = getCpuAbi();
        // A suffix test on the cached ABI string against literals[41].
        return abi.endsWith(literals[41]);
    }

    public static boolean isExactAbi() {
        final String abi = getCpuAbi();
        // An exact match against literals[24]; a prefix match does not count.
        return abi.equals(literals[24]);
    }

    /**
     * On the main thread it reads the clipboard service (named by literals[33]) directly. On any
     * other thread it starts a ClipCopyThread and blocks in join until that thread ends, then
     * returns what that thread left in the AtomicReference. Any failure on either path gives null.
     */
    private static ClipData readClipData(final Context context) {
        if (ContextHelper.isMainThread()) {
            try {
                final ClipboardManager clipboardFinder = (ClipboardManager) context.getSystemService(literals[33]);

                if (clipboardFinder == null) {
                    AppLog.verbose(TAG, literals[32]);
                    return null;
                }

                return clipboardFinder.getPrimaryClip();

            } catch (final SecurityException se) {
                AppLog.verbose(TAG, literals[30]);
                return null;
            } catch (final NullPointerException npe) {
                return null;
            }
        } else {


            final AtomicReference<ClipData> clipDataAtomicReference = new AtomicReference<>(null);
            final Thread clipHandler = new ClipCopyThread(context, clipDataAtomicReference);

            clipHandler.start();
            try {
                clipHandler.join();
            } catch (InterruptedException ie) {
                AppLog.infoForced(TAG, literals[31]);
                // Thread.interrupted clears the interrupt status of the calling thread before null
                // is returned.
                Thread.interrupted();
                return null;
            }

            return clipDataAtomicReference.get();
        }
    }

    /**
     * Returns null when there is no clip, when the clip has no items, or when the first item has
     * no text. Only the first item is read.
     */
    public static String getClipboardText(final Context context) {
        final ClipData clipData = readClipData(context);

        if (clipData == null) {
            AppLog.debug(TAG, literals[42]);
            return null;
        }

        if (clipData.getItemCount() == 0) {
            AppLog.debug(TAG, literals[42]);
            return null;
        }

        final CharSequence api11OrGreaterText = clipData.getItemAt(0).getText();
        if (api11OrGreaterText == null) {
            return null;
        }
        return api11OrGreaterText.toString();
    }

    /**
     * Compares the process name declared for the application with the running process name from
     * getCurrentProcessName. A failed package lookup logs and returns false.
     */
    public static boolean isMainProcess(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.applicationInfo.processName.equals(ContextHelper.getCurrentProcessName(context));
        } catch (final PackageManager.NameNotFoundException e) {
            AppLog.info(TAG, literals[43]);
            return false;
        }
    }

    /**
     * Returns true when any declared Activity runs in a process whose name differs from the
     * application's default process. When the package declares no activities, the answer is false.
     */
    public static boolean hasActivityInOtherProcess(final Context context) {
        try {
            final PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_ACTIVITIES);

            if (packageInfo.activities == null) {
                return false;
            }

            for (final ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }

            return false;
        } catch (final PackageManager.NameNotFoundException e) {
            AppLog.info(TAG, literals[29]);
            // Error answer should be yes.
            return true;
        }
    }


    // The current process's name, as the platform reports it
    static String getProcessName(final Context context, final ConfigProvider provider) {
        // Application.getProcessName is available from API level 28 onward.
        return android.app.Application.getProcessName();
    }

    /**
     * Finds the entry in the running-process list whose pid equals this process's pid. Returns ""
     * when the list is null or no entry matches, and logs a different message in each case.
     */
    public static String getCurrentProcessName(final Context context) {
        // Not cached, since it analyzes through the entire running process list.

        final ActivityManager am = (ActivityManager) context.getSystemService(literals[36]);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            AppLog.verbose(TAG, literals[34]);
            return "";
        }
        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }

        AppLog.verbose(TAG, literals[35]);
        return "";
    }

    /**
     * Matches services by exact fully qualified class name and returns the first match's
     * processName. Returns "" both when the package lookup fails and when no service matches; the
     * latter logs the requested name between literals[2] and literals[0].
     */
    public static String getServiceProcessName(final Context context, final String fullServiceName) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo service : packageInfo.services) {
                    if (service.name != null && service.name.equals(fullServiceName)) {
                        return service.processName;
                    }
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            AppLog.info(TAG, literals[1]);
            return "";
        }

        AppLog.verbose(TAG, literals[2] + fullServiceName + literals[0]);
        return "";
    }

    /**
     * Returns versionName, or literals[25] when the package lookup fails. A null versionName is
     * passed through unchanged.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            AppLog.error(TAG, literals[26], e);
        }
        return literals[25];
    }

    /**
     * Capitalises only the first character of the manufacturer, and only when it is lower case.
     * For example, manufacturer "acme" and model "Z1" give "Acme Z1".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(final Activity activity) {
        /**
         * Determine if this activity is explicitly enabled for Apptimize testing.
         *
         * See {@link ApptimizeExplicitlyEnabled}
         */
        return (activity != null) && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /** Posts the task to the main thread, or to a background executor when there is no main looper. **/
    public static void runOnMainThread(final BaseTask task) {
        // Both delivery paths run the same ExecutorRunnable wrapper around the task.
        final Runnable runnable = new ExecutorRunnable(task);
        if(mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            // Used only when no main looper existed when the class was loaded, so the task then
            // runs off the main thread.
            ExecutorHolder.shared.submit(runnable);
        }

    }


    public static File getExternalFile() {
        // Disk-write checks are relaxed only around the storage-directory lookup; the finally
        // block restores the previous policy even if the lookup throws. Only a File object is
        // built; nothing is created on disk.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(Environment.getExternalStorageDirectory(), literals[18]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static void tagThreadTraffic() {
        // The long thread ID is cast to int, which keeps only its low 32 bits.
        int threadId = (int) Thread.currentThread().getId();
        // Tags from -256 to -1 are reserved for system use, so values in that range are raised by
        // 100 until they leave it. Example: -150 becomes -50 and then 50; -1 becomes 99.
        while (threadId >= -256 && threadId <= -1) {
            threadId += 100;
        }

        TrafficStats.setThreadStatsTag(threadId);
    }

    /**
     * The separator goes only between items, so an empty collection gives "". Example: ["a", "b",
     * "c"] with "," gives "a,b,c".
     */
    public static String join(final Collection<String> iterable, String separator) {
        final StringBuilder sb = new StringBuilder();
        for (final Iterator<String> it = iterable.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(separator);
        }
        return sb.toString();
    }

    public static Date toDate(final Long now) {
        // The timestamp is passed to TimestampDate along with null as its second argument.
        return new TimestampDate(now, null);
    }
}
