/*
 * Holds one parsed variant entry of an experiment and converts it to and from JSON. fromJson
 * builds the changes first through Flags.fromJson with the given provider, then reads the scalar
 * fields; toJson writes the same keys back, so every value fromJson reads survives a round trip.
 * Instances are built whole and their fields never change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment with the variant chosen for this user.
 * JSON: {"id": testId, "experimentId": long, "experimentName", "variantId": int (-1 = none), "variantName",
 * "phase": long (current phase, optional), "cycle": long, "startTime": long (optional), "changes": [Flags JSON]}.
 */
public class ExperimentVariant {
    private final long testId;
    private final long experimentId;
    private final String name;
    /**
     * Boxed so that a missing phase stays null instead of becoming 0; startTime is boxed for the
     * same reason.
     */
    private final Long phase;
    private final int variantId;
    private final String variantName;
    private final long cycle;
    private final Long startTime;
    private final List<Flags> changes;

    ExperimentVariant(long testId, long experimentId, String name, Long phase, int variantId, String variantName,
       long cycle, Long startTime, List<Flags> changes) {
        this.testId = testId;
        this.experimentId = experimentId;
        this.name = name;
        this.phase = phase;
        this.variantId = variantId;
        this.variantName = variantName;
        this.cycle = cycle;
        this.startTime = startTime;
        this.changes = changes;
    }

    public static ExperimentVariant fromJson(JSONObject json, ConfigProvider provider) throws JSONException {
        List<Flags> changes = new ArrayList<Flags>();
        JSONArray array = json.optJSONArray("changes");
        for (int i = 0; array != null && i < array.length(); i++) {
            changes.add(Flags.fromJson(array.getJSONObject(i), provider));
        }
        // id, experimentId and experimentName are required and throw JSONException when absent;
        // cycle defaults to 0, variantName to null and variantId to -1.
        return new ExperimentVariant(json.getLong("id"), json.getLong("experimentId"), json.getString("experimentName"),
                json.has("phase") ? json.getLong("phase") : null, json.optInt("variantId", -1),
                json.optString("variantName", null), json.optLong("cycle"), json.has("startTime") ? json.getLong("startTime") : null, changes);
    }

    public JSONObject toJson() {
        try {
            JSONArray array = new JSONArray();
            for (Flags change : changes) {
                array.put(change.toJson());
            }
            JSONObject json = new JSONObject();
            json.put("id", testId);
            json.put("experimentId", experimentId);
            json.put("experimentName", name);
            // putOpt skips null values, so an absent phase, variantName or startTime is left out
            // rather than written, which matches what fromJson treats as absent.
            json.putOpt("phase", phase);
            json.put("variantId", variantId);
            json.putOpt("variantName", variantName);
            json.put("cycle", cycle);
            json.putOpt("startTime", startTime);
            json.put("changes", array);
            return json;
        } catch (JSONException e) {
            // Wrapped in an unchecked exception so callers of toJson, such as
            // ExperimentStateSource.toJson, need not catch it.
            throw new IllegalStateException(e);
        }
    }

    /** The test id. */
    public Long getTestId() {
        // Boxes the primitive field, so the result is never null.
        return testId;
    }

    /** The experiment id. */
    public long getExperimentId() {
        return experimentId;
    }

    /** The chosen variant's id, -1 when none. */
    public int getVariantId() {
        return variantId;
    }

    /** The test's cycle. */
    public long getCycle() {
        return cycle;
    }

    /** The test name. */
    public String getTestName() {
        return name;
    }

    /** The chosen variant's name. */
    public String getVariantName() {
        return variantName;
    }

    /** The test's current phase, or null. */
    public Long getPhase() {
        return phase;
    }

    /** When the test started (millis), or null. */
    public Long getStartTime() {
        return startTime;
    }

    public Long getId() {
        return getTestId();
    }

    public String getName() {
        return getTestName();
    }

    public List<Flags> getEvents() {
        // Returns the stored list itself, not a read-only view, so changes a caller makes to it
        // are seen by this entry.
        return changes;
    }
}
