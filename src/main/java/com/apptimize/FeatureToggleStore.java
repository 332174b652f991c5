/*
 * Evaluates feature flags, keeps every result in cachedFlags and the enabled ones in flagsState,
 * and reports each change through an EventLogger bridge. Each report is tagged with an Adler-32
 * checksum of both maps. The constructor sets up the settings store and the bridge and then loads
 * saved settings, so the store is filled before first use. save and load delegate to the settings
 * store, and commit flushes the bridge with the current checksum.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class FeatureToggleStore implements Lifecycle {
    static final String className = FeatureToggleStore.class.getSimpleName();
    // String table, decoded at class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private SettingsStore settings;
    private EventLogger bridge;
    FlagState flagsState = new FlagState();
    Map<String, Boolean> cachedFlags = new HashMap<>();

    /**
     * XORs each character with one of five keys cycling by index modulo 5, then interns the
     * result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public FeatureToggleStore(final StoreProvider storeProvider, final ConfigProvider config) {
        settings = new SettingsStore(this, storeProvider, config);
        settings.register(SettingsStore.DEFAULT_GROUP, new FlagsSettingsHandler(this));
        // If a bound method cannot be found, the error is logged and bridge stays null.
        try {
            bridge = new LoggerBuilder(this)
                    .bind(strings[4], FeatureToggleStore.class.getDeclaredMethod("", Map.class))
                    .bind(strings[2], FeatureToggleStore.class.getDeclaredMethod("", Map.class))
                    .build(config.getConfig());
        } catch (NoSuchMethodException e) {
            AppLog.error(className, strings[3], e);
        }

        load();
    }

    @Override
    public long checksum() {
        // Both maps feed one running Adler-32 checksum in a fixed order, cached flags first, so a
        // change to either map changes the input.
        Adler32 checksum = new Adler32();
        HashHelper.update(checksum, HashHelper.toBytes(cachedFlags));
        HashHelper.update(checksum, HashHelper.toBytes(flagsState.getValues()));
        return checksum.getValue();
    }

    @Override
    public void save() {
        settings.save();
    }

    @Override
    public void commit() {
        bridge.flush(checksum());
    }

    @Override
    public void load() {
        settings.load();
    }

    public void evaluate(List<FeatureFlag> flagsList, Assignment flagsAssignments) {
        // When Event.earlyExit is true, the loop below stops after the first flag.
        boolean shouldNotify = Event.earlyExit;
        Map<String, Boolean> allRuledValues = flagsState.getValues();
        Map resultMap = new HashMap<>();
        Map trueFlags = new HashMap<>();
        for (FeatureFlag toggle : flagsList) {
            // Each flag sees, through resultMap, the results of the flags evaluated before it,
            // plus the previously enabled values, so the order of flagsList matters.
            Boolean value = toggle.evaluate(flagsAssignments.resolve(resultMap), allRuledValues);

            resultMap.put(toggle.getName(), value);
            // Every result goes into resultMap; only results that isEnabled accepts also go into
            // trueFlags, which later replaces flagsState.
            if (toggle.isEnabled(value)) {
                trueFlags.put(toggle.getName(), value);
            }
            if (shouldNotify) {
                break;
            }
        }

        // persistFlags runs first, so its checksum still covers the old flagsState, while the
        // checksum sent by storeState covers both new maps.
        persistFlags(resultMap);
        storeState(trueFlags);
    }

    private void persistFlags(Map<String, Boolean> ruleResultMap) {
        // Stores a copied, read-only map, so later changes to the caller's map do not alter
        // cachedFlags.
        cachedFlags = Collections.unmodifiableMap(new HashMap<>(ruleResultMap));
        bridge.invoke(strings[1], checksum(), ruleResultMap);
    }

    private void storeState(Map<String, Boolean> filteredTrueFlags) {
        flagsState = new FlagState(filteredTrueFlags);
        bridge.invoke(strings[0], checksum(), filteredTrueFlags);
    }

    public Map<String, Boolean> getFlags() {
        // Returns a fresh read-only copy on each call.
        return Collections.unmodifiableMap(new HashMap<>(cachedFlags));
    }
}
