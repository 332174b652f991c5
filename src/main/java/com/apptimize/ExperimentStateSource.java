/*
 * Parses, holds and writes back the published experiment state. fromJson flattens every
 * experiment's variants into one list of ExperimentVariant entries. It copies the experiment id
 * and name into each variant and keeps each variant's weight in a separate map keyed by test id;
 * toJson regroups the entries by experiment id. accept turns the variants, start entries and
 * feature flags into a tree of ConfigNode objects for a visitor. The getters hand out read-only
 * views of the parsed lists, which this class fills once in fromJson and never changes afterwards.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The published experiment state of the app (config type 4): experiments with their variants, start entries
 * (instant updates and winners), feature flags, conditions, bindings and test assignments.
 */
public class ExperimentStateSource extends ConfigBase {
    /**
     * Config type that toJson writes as the first field of the output.
     */
    static final int TYPE = 4;

    private final int version;
    /**
     * Flat list of the variants of all experiments, in the order they appear in the JSON; toJson
     * relies on this order to rebuild each experiment's variant array.
     */
    private final List<ExperimentVariant> experiments;
    /**
     * Weight of each variant keyed by its test id; if a test id appears twice, the later variant's
     * weight is kept.
     */
    private final Map<Long, Long> weights;
    private final List<StartEvent> startEvents;
    private final List<FeatureFlag> toggles;
    private final List<Condition> conditions;
    private final List<Binding> bindings;
    private final List<TestAssignment> testAssignments;

    ExperimentStateSource(int version, List<ExperimentVariant> experiments, Map<Long, Long> weights, List<StartEvent> startEvents, List<FeatureFlag> toggles,
       List<Condition> conditions, List<Binding> bindings, List<TestAssignment> testAssignments) {
        this.version = version;
        this.experiments = experiments;
        this.weights = weights;
        this.startEvents = startEvents;
        this.toggles = toggles;
        this.conditions = conditions;
        this.bindings = bindings;
        this.testAssignments = testAssignments;
    }

    public static ExperimentStateSource fromJson(JSONObject json, ConfigProvider config) throws StateParseException {
        try {
            // Only the version is required; every other section is optional and becomes an empty
            // list when absent.
            if (!json.has("version")) {
                throw new StateParseException("missing version");
            }
            int version = json.getInt("version");
            List<ExperimentVariant> experiments = new ArrayList<ExperimentVariant>();
            Map<Long, Long> weights = new HashMap<Long, Long>();
            JSONArray experimentArray = json.optJSONArray("experiments");
            // optJSONArray gives null for a missing or non-array value, so the null test in the
            // loop condition turns that into an empty section instead of an error.
            for (int i = 0; experimentArray != null && i < experimentArray.length(); i++) {
                JSONObject experiment = experimentArray.getJSONObject(i);
                long experimentId = experiment.getLong("id");
                String experimentName = experiment.getString("name");
                JSONArray variants = experiment.getJSONArray("variants");
                // An experiment with an empty variant array fails the whole state, not just that
                // experiment.
                if (variants.length() == 0) {
                    throw new StateParseException("experiment " + experimentId + " has no variants");
                }
                for (int j = 0; j < variants.length(); j++) {
                    // Parsing the variant's text again gives a fresh object, so the fields added
                    // below don't change the caller's JSON.
                    JSONObject variant = new JSONObject(variants.getJSONObject(j).toString());
                    // A variant without a weight counts as 1; zero is accepted, and a negative
                    // weight fails the whole state.
                    long weight = variant.optLong("weight", 1);
                    if (weight < 0) {
                        throw new StateParseException("negative weight in experiment " + experimentId);
                    }
                    // ExperimentVariant.fromJson requires experimentId and experimentName, so they
                    // are copied down from the enclosing experiment, replacing any values the
                    // variant had.
                    variant.put("experimentId", experimentId);
                    variant.put("experimentName", experimentName);
                    ExperimentVariant entry = ExperimentVariant.fromJson(variant, config);
                    // Keyed by the test id the entry was parsed with, which is the key toJson and
                    // accept use to look the weight up again.
                    weights.put(entry.getTestId(), weight);
                    experiments.add(entry);
                }
            }
            List<StartEvent> startEvents = new ArrayList<StartEvent>();
            JSONArray array = json.optJSONArray("instantUpdates");
            for (int i = 0; array != null && i < array.length(); i++) {
                startEvents.add(StartEvent.fromJson(array.getJSONObject(i), config));
            }
            List<FeatureFlag> toggles = new ArrayList<FeatureFlag>();
            array = json.optJSONArray("featureFlags");
            for (int i = 0; array != null && i < array.length(); i++) {
                toggles.add(FeatureFlag.fromJson(array.getJSONObject(i), config));
            }
            List<Condition> conditions = new ArrayList<Condition>();
            array = json.optJSONArray("conditions");
            for (int i = 0; array != null && i < array.length(); i++) {
                conditions.add(Condition.parse(array.getJSONObject(i), config));
            }
            List<Binding> bindings = new ArrayList<Binding>();
            array = json.optJSONArray("bindings");
            for (int i = 0; array != null && i < array.length(); i++) {
                bindings.add(Binding.fromJson(array.getJSONObject(i), config));
            }
            List<TestAssignment> testAssignments = new ArrayList<TestAssignment>();
            array = json.optJSONArray("testAssignments");
            for (int i = 0; array != null && i < array.length(); i++) {
                testAssignments.add(TestAssignment.fromJson(array.getJSONObject(i)));
            }
            return new ExperimentStateSource(version, experiments, weights, startEvents, toggles, conditions, bindings, testAssignments);
        } catch (StateParseException e) {
            throw e;
        } catch (JSONException e) {
            throw new StateParseException(e.getMessage());
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null" rather than passing null
            // on.
            throw new StateParseException(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ConfigBase.STRINGS[1], TYPE);
        json.put("version", version);
        // LinkedHashMap keeps experiments in the order their first variant appears, so a parsed
        // state writes its experiments back in the same order; each experiment's name comes from
        // its first variant.
        Map<Long, JSONObject> byExperiment = new LinkedHashMap<Long, JSONObject>();
        for (ExperimentVariant experiment : experiments) {
            JSONObject entry = byExperiment.get(experiment.getExperimentId());
            if (entry == null) {
                entry = new JSONObject();
                entry.put("id", experiment.getExperimentId());
                entry.put("name", experiment.getTestName());
                entry.put("variants", new JSONArray());
                byExperiment.put(experiment.getExperimentId(), entry);
            }
            JSONObject variant = experiment.toJson();
            // Puts the weight back into the variant object, where fromJson reads it on the next
            // parse.
            variant.put("weight", weights.get(experiment.getTestId()));
            entry.getJSONArray("variants").put(variant);
        }
        json.put("experiments", new JSONArray(byExperiment.values()));
        JSONArray array = new JSONArray();
        for (StartEvent startEvent : startEvents) array.put(startEvent.toJson());
        json.put("instantUpdates", array);
        array = new JSONArray();
        for (FeatureFlag toggle : toggles) array.put(toggle.toJson());
        json.put("featureFlags", array);
        json.put("conditions", Condition.toJsonArray(conditions));
        array = new JSONArray();
        for (Binding binding : bindings) array.put(binding.toJson());
        json.put("bindings", array);
        array = new JSONArray();
        for (TestAssignment assignment : testAssignments) array.put(assignment.toJson());
        json.put("testAssignments", array);
        return json;
    }

    /**
     * Walks the state with the visitor: each variant (with its changes), each start entry (with its changes)
     * and each feature flag. A pipeline (an ExperimentListener) is handed the root and drives the walk itself.
     */
    public void accept(SdkConfig visitor) {
        // Variant nodes carry their weight and have their changes as children; start entries carry
        // their changes with weight 0; feature flags are leaves with weight 0. Conditions,
        // bindings and test assignments are not part of the walk.
        List<NodeFilter> children = new ArrayList<NodeFilter>();
        for (ExperimentVariant experiment : experiments) {
            children.add(new ConfigNode(experiment, weights.get(experiment.getTestId()), ConfigNode.of(experiment.getEvents())));
        }
        for (StartEvent startEvent : startEvents) {
            children.add(new ConfigNode(startEvent, 0, ConfigNode.of(startEvent.getChanges())));
        }
        for (FeatureFlag toggle : toggles) {
            children.add(new ConfigNode(toggle, 0, new ArrayList<NodeFilter>()));
        }
        // The root wraps this state itself, so a listener receives the whole tree in one call.
        NodeFilter root = new ConfigNode(this, 0, children);
        if (visitor instanceof ExperimentListener) {
            ((ExperimentListener) visitor).onExperimentsUpdated(root);
        } else {
            // Without a listener only the children are visited, never the root.
            for (NodeFilter child : children) {
                child.accepts(visitor);
            }
        }
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Linear scan that returns the first variant with that test id, or null when none matches.
     */
    public ExperimentVariant getVariantEntry(long testId) {
        for (ExperimentVariant experiment : experiments) {
            if (experiment.getTestId() != null && experiment.getTestId() == testId) {
                return experiment;
            }
        }
        return null;
    }

    public List<ExperimentVariant> getVariantEntries() {
        // A read-only view of the stored list, not a copy; the other getters below work the same
        // way.
        return Collections.unmodifiableList(experiments);
    }

    public List<StartEvent> getStartEvents() {
        return Collections.unmodifiableList(startEvents);
    }

    public List<FeatureFlag> getToggles() {
        return Collections.unmodifiableList(toggles);
    }

    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }

    public List<TestAssignment> getTestAssignments() {
        return Collections.unmodifiableList(testAssignments);
    }

    @Override
    public List<String> getTags() {
        // One entry per distinct test name, in first-seen order: variants of the same experiment
        // collapse into one tag, and so do two experiments that share a name.
        List<String> names = new ArrayList<String>();
        for (ExperimentVariant experiment : experiments) {
            if (!names.contains(experiment.getTestName())) {
                names.add(experiment.getTestName());
            }
        }
        return names;
    }

    @Override
    public int getWeight() {
        // Counts variant entries, not experiments: two experiments with three variants each give
        // 6.
        return experiments.size();
    }

    @Override
    public List<DebugFlags> collectDependencies() {
        // Collects the block of every BlockEvent change of every variant, then the flags of every
        // binding; duplicates are kept, and the changes of start entries are not looked at.
        List<DebugFlags> flags = new ArrayList<DebugFlags>();
        for (ExperimentVariant experiment : experiments) {
            for (Flags change : experiment.getEvents()) {
                if (change instanceof BlockEvent) {
                    flags.add(((BlockEvent) change).getBlock());
                }
            }
        }
        for (Binding binding : bindings) {
            flags.add(binding.getFlags());
        }
        return flags;
    }
}
