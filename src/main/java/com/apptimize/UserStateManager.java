/*
 * UserStateManager picks the RolloutMode that this device runs in and exposes it through static
 * queries. initialize first loads any mode stored in a file. It then either reuses that mode or
 * places the user by mapping their UUID to a fraction and comparing it with each mode's fraction.
 * All state is static and shared, so the queries report UNSET before initialize runs, and OFF when
 * the user id does not parse.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class UserStateManager {
    private static final String[] stringTable;

    private static final String logTag;
    private static RolloutMode currentMode;
    private static RolloutMode storedMode;

    static {
        // Decodes the XOR-encoded string table
        String[] strings = { "", "", "", "", "" };
        for (int stringTablePosition = 0; stringTablePosition < strings.length; stringTablePosition++) {
            char elemCharArray[] = strings[stringTablePosition].toCharArray();
            for (int i = 0; i < elemCharArray.length; i++) {
                char c;
                switch (i % 5) {
                    case 0:
                        c = '\003';
                        break;

                    case 1:
                        c = '\007';
                        break;

                    case 2:
                        c = 'H';
                        break;

                    case 3:
                        c = '\'';
                        break;

                    default:
                        c = 'g';
                        break;
                }
                elemCharArray[i] = (char) (elemCharArray[i] ^ c);
            }
            strings[stringTablePosition] = new String(elemCharArray).intern();
        }

        stringTable = strings;
        logTag = UserStateManager.class.getSimpleName();
        currentMode = RolloutMode.UNSET;
        storedMode = RolloutMode.UNSET;
    }

    public static void initialize(Context context, String userId, SamplingRule samplingRule) {
        // This is set first, so that an early return on a bad user id leaves the mode OFF rather
        // than UNSET.
        currentMode = RolloutMode.OFF;

        loadStoredMode(context);

        UUID uuid;

        // A user id that is not a valid UUID ends initialization without logging, after storedMode
        // has already been loaded.
        try {
            uuid = UUID.fromString(userId);
        } catch (Exception e) {
            // fail silently
            return;
        }

        // A fixed rule does no bucketing: a stored mode wins, and otherwise the rule's enabled
        // flag picks ENABLED or OFF.
        if (samplingRule.isFixed()) {
            if (storedMode != RolloutMode.UNSET) {
                currentMode = storedMode;
            } else if (samplingRule.isEnabled()) {
                currentMode = RolloutMode.ENABLED;
            } else {
                currentMode = RolloutMode.OFF;
            }
        } else if (storedMode != RolloutMode.UNSET) {
            currentMode = storedMode;
        } else if (samplingRule.isEnabled()) {
            // Users outside the ENABLED fraction become EXCLUDED. Users inside it may become
            // HYBRID when the same UUID value also falls under the HYBRID fraction.
            if(!isInBucket(uuid, RolloutMode.ENABLED)) {
                currentMode = RolloutMode.EXCLUDED;
            } else {
                currentMode = RolloutMode.ENABLED;

                // Enabled users may additionally fall into the hybrid bucket
                if(isInBucket(uuid, RolloutMode.HYBRID)) {
                    currentMode = RolloutMode.HYBRID;
                }
            }
        } else if (isInBucket(uuid, RolloutMode.PRIMARY)) {
            // PRIMARY is checked before HYBRID, so a value under both fractions lands in PRIMARY,
            // and a device in neither keeps OFF.
            currentMode = RolloutMode.PRIMARY;
        } else if (isInBucket(uuid, RolloutMode.HYBRID)) {
            currentMode = RolloutMode.HYBRID;
        }

        AppLog.info(logTag, stringTable[4] + currentMode.getValue());
    }

    public static int getModeValue() {
        return currentMode.getValue();
    }

    public static boolean isEnabled() {
        // HYBRID counts as enabled, as well as ENABLED.
        return (currentMode == RolloutMode.ENABLED || currentMode == RolloutMode.HYBRID);
    }

    public static boolean isPrimary() {
        return (currentMode == RolloutMode.PRIMARY);
    }

    public static boolean isHybrid() {
        return (currentMode == RolloutMode.HYBRID);
    }

    private static boolean isInBucket(UUID uuid, RolloutMode mode) {
        // If the stored mode matches the mode we're being checked against then this device
        // is forcibly in that bucket so we should return true
        if (storedMode == mode) {
            return true;
        }

        // Only the low 28 bits of the UUID's least significant half are used. Dividing by
        // 0xfffffff maps them into 0..1; for example, 0x8000000 gives about 0.5, which falls
        // inside any mode whose fraction is above that.
        double bits = (double) (uuid.getLeastSignificantBits() & 0xfffffff); // 28 bits

        return bits / (double) 0xfffffff < mode.getFraction();
    }

    private static void loadStoredMode(Context context) {
        // Reset first, so that a missing, unparsable or unmatched stored value leaves UNSET.
        storedMode = RolloutMode.UNSET;

        long storedModeValue = storedMode.getValue();

        String storedModeString = DeviceIds.readString(new File(stringTable[3], stringTable[2]));

        if (storedModeString != null) {
            try {
                // A value that fails to parse is logged, and the UNSET value is kept.
                storedModeValue = Long.parseLong(storedModeString);
            } catch (Exception e) {
                AppLog.warning(logTag, stringTable[0] + storedModeString, e);
            }
        }

        // The number is matched against each RolloutMode's value, and with no match storedMode
        // stays UNSET.
        for (RolloutMode mode : RolloutMode.values()) {
            if (mode.getValue() == storedModeValue) {
                storedMode = mode;
                break;
            }
        }

        // This is logged whenever a value was read, whatever mode it resolved to.
        if (storedModeString != null) {
            AppLog.info(logTag, stringTable[1] + storedMode.getValue());
        }
    }

}
