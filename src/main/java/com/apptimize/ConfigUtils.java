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
    static Map<String, Event2> collectTags(StateSnapshot snapshot, Set<String> names) {
        Map<String, Event2> values = new HashMap<String, Event2>();
        if (!(snapshot.getRequest() instanceof ExperimentStateSource)) {
            return values;
        }
        for (ExperimentVariant experiment : ((ExperimentStateSource) snapshot.getRequest()).j()) {
            for (Flags change : experiment.getEvents()) {
                if (change instanceof Event2 && names.contains(((Event2) change).getName())) {
                    values.put(((Event2) change).getName(), (Event2) change);
                }
            }
        }
        return values;
    }

    /**
     * Indexes one stored experiment entry: its name to its variant id (a visual entry sets no variable values).
     */
    static void index(ExperimentEntry entry, Map<String, Event2> eventsById, Map<String, Long> variantNameToId) {
        variantNameToId.put(entry.name, entry.variant.getId());
    }
}
