/*
 * Static helpers that pull variable values out of the stored experiment state and index stored
 * experiment entries by name.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the stored-config loader.
 */
final class ConfigUtils {
    private ConfigUtils() {
    }

    /**
     * The values the stored state's variants set for the given names.
     */
    static Map<String, VariableValue> collectTags(StateSnapshot snapshot, Set<String> names) {
        Map<String, VariableValue> values = new HashMap<String, VariableValue>();
        // Any other config type yields an empty map.
        if (!(snapshot.getConfig() instanceof ExperimentStateSource)) {
            return values;
        }
        for (ExperimentVariant experiment : ((ExperimentStateSource) snapshot.getConfig()).getVariantEntries()) {
            for (Flags change : experiment.getEvents()) {
                if (change instanceof VariableValue && names.contains(((VariableValue) change).getName())) {
                    // When several variants set the same name, the one visited last wins.
                    values.put(((VariableValue) change).getName(), (VariableValue) change);
                }
            }
        }
        return values;
    }

    /**
     * Indexes one stored experiment entry: its name to its variant id (a visual entry sets no variable values).
     */
    static void index(ExperimentEntry entry, Map<String, VariableValue> eventsById, Map<String, Long> variantNameToId) {
        // A repeated entry name replaces the earlier id.
        variantNameToId.put(entry.name, entry.variant.getId());
    }
}
