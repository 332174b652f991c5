/*
 * Keeps one process-wide map from a variable name to the variables declared under it, at most one
 * per type, guarded by the class lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables the app has declared, by name (sent to the dashboard).
 */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    /**
     * Example: registering color as String twice keeps one entry, while registering color as
     * Integer adds a second one. The argument is returned either way, never the earlier instance.
     */
    static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> variable) {
        List<ApptimizeVar> declared = variables.get(variable.name);
        if (declared == null) {
            declared = new ArrayList<ApptimizeVar>();
            variables.put(variable.name, declared);
        }
        for (ApptimizeVar existing : declared) {
            if (existing.type.equals(variable.type)) {
                return variable;
            }
        }
        declared.add(variable);
        return variable;
    }

    /**
     * Copies the map and each list so callers cannot change the registry; the variable objects
     * themselves are shared.
     */
    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
