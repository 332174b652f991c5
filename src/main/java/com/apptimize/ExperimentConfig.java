/*
 * Parses one experiment from JSON, checking the wire version, a non-empty key, a weight and at
 * least one non-empty tag, then filling conditions through Condition.parse and actions through
 * Action.parse. Field names come from the keys table, which a static block fills once when the
 * class loads, so parsing and serialization both depend on it. toJson writes the fields back out,
 * collectDependencies gathers DebugFlags from the parsed conditions and actions, and the getters
 * expose read-only views of the lists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of a user experiment
 */
public class ExperimentConfig extends ConfigBase {

    /**
     * Filled only during construction; getTags and getConditions return unmodifiable views over
     * these lists.
     */
    private final List<String> tags;
    private final List<Condition> conditions;
    private final List<Action> actions;
    private final int weight;
    private final int version;
    private final String key;

    /**
     * Throws ConfigException for an unsupported version, an empty key or bad tags, and
     * JSONException from org.json when a required field is absent or of the wrong type.
     */
    protected ExperimentConfig(JSONObject json, ConfigProvider config) throws JSONException {
        // Sampled once; when nonzero, every parsing loop in this constructor stops after its first
        // element.
        int flag = BaseEvent.flag;

        conditions = new ArrayList<Condition>();
        tags = new ArrayList<String>();
        version = json.getInt(keys[18]);

        // Any other version is refused, e.g. a config with version 2 or 4 fails here before
        // anything else is read.
        if (version != SUPPORTED_WIRE_VERSION)
            throw new ConfigException(keys[12]);

        key = json.getString(keys[11]);
        if (key == null || "".equals(key))
            throw new ConfigException(keys[6]);

        // The weight is stored as read, with no range check here.
        weight = json.getInt(keys[7]);

        // getJSONArray requires tags to be a JSON array; a missing field throws JSONException
        // before any tag check.
        JSONArray jsonTags = json.getJSONArray(keys[8]);

        // Each tag must be non-empty; one bad tag fails the whole experiment even if the others
        // are fine.
        for (int i = 0; i != jsonTags.length() ; ++i) {
            String tag = jsonTags.getString(i);
            if (tag == null || "".equals(tag))
                throw new ConfigException(keys[17]);
            tags.add(tag);
            if (flag != 0) {
                break;
            }
        }

        // An empty tags array is an error, so a constructed experiment always has at least one
        // tag.
        if (this.tags.size() == 0)
            throw new ConfigException(keys[13]);

        // The first conditions array is required and getJSONArray throws if it is absent; a second
        // array is appended to the same list only when the optional field is present.
        parseInto(conditions, json, keys[9], config);

        if (json.has(keys[14])) {
            parseInto(conditions, json, keys[10], config);
        }

        // Actions are optional: without that field the list stays empty rather than null, so
        // toJson and collectDependencies can iterate it.
        actions = new ArrayList<Action>();

        if (json.has(keys[15])) {
            JSONArray actionArray = json.getJSONArray(keys[16]);

            for (int i = 0; i != actionArray.length(); ++i) {
                // Action.parse is called on each object in turn; a failure aborts the constructor
                // and no partial config is returned.
                actions.add(Action.parse(actionArray.getJSONObject(i)));
                if (flag != 0) {
                    break;
                }
            }
        }

        if (BaseTask.flag != 0) {
            BaseEvent.flag = ++flag;
        }
    }

    /**
     * Parses each object of the named array with Condition.parse and appends it in array order; an
     * empty array adds nothing, and a missing one throws JSONException.
     */
    private static void parseInto(List<Condition> conditions, JSONObject source, String key, ConfigProvider config) throws JSONException {
        // A nonzero flag, read once, limits the loop to the first element.
        int flag = BaseEvent.flag;
        JSONArray array = source.getJSONArray(key);

        for (int i = 0; i != array.length(); ++i) {
            conditions.add(Condition.parse(array.getJSONObject(i), config));
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Creates an ExperimentConfig from a previous serialization using toJson
     * @param json The JSONObject form of the ExperimentConfig
     * @return The ExperimentConfig instance
     */
    public static ExperimentConfig fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        // Parses afresh on each call; a new instance is always constructed.
        return new ExperimentConfig(json, config);
    }

    /**
     * Serialize this experiment such that fromJson can be used to recover the ExperimentConfig
     * @return The JSONObject form of the ExperimentConfig
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // Writes version, key, weight and the tag, condition and action lists, each list in its
        // stored order; a nonzero flag, read once at entry, cuts every list after its first item.
        int flag = BaseEvent.flag;

        JSONObject out = new JSONObject();
        out.put(keys[3], version);
        out.put(keys[1], key);
        out.put(keys[5], weight);

        JSONArray tags = new JSONArray();
        for (String tag : this.tags) {
            tags.put(tag);
            if (flag != 0) {
                break;
            }
        }
        out.put(keys[4], tags);

        JSONArray conditions = new JSONArray();
        for (Condition condition : this.conditions) {
            // Each condition and action serializes itself through its own toJson.
            conditions.put(condition.toJson());
            if (flag != 0) {
                break;
            }
        }
        out.put(keys[2], conditions);

        JSONArray actions = new JSONArray();
        for (Action action : this.actions) {
            actions.put(action.toJson());
            if (flag != 0) {
                break;
            }
        }
        out.put(keys[0], actions);

        return out;
    }

    /**
     * A convenience method for collecting all flags referenced in this ExperimentConfig's
     * conditions and actions.
     * @return A list of DebugFlags used in this experiment
     */
    @Override
    public List<DebugFlags> collectDependencies() {
        // Results keep duplicates: a flag used by two variables appears twice, in visit order.
        int flag = BaseEvent.flag;
        List<DebugFlags> flags = new ArrayList<DebugFlags>();

        // For each condition, flags come from variables of every event that is an EventBatch, then
        // from the primary event if it is one; other event types contribute nothing.
        for (Condition c : getConditions()) {
            for (BaseEvent event : c.getEvents()) {
                if (event instanceof EventBatch) {
                    for (Variable v : ((EventBatch) event).getEvents()) {
                        flags.addAll(v.definition.flags);
                        if (flag != 0) {
                            break;
                        }
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
            BaseEvent primary = c.getPrimaryEvent();
            if (primary instanceof EventBatch) {
                for (Variable v : ((EventBatch) primary).getEvents()) {
                    flags.addAll(v.definition.flags);
                    if (flag != 0) {
                        break;
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }

        // Every action's target contributes its flags after all conditions are done.
        for (Action a : actions) {
            flags.addAll(a.target.flags);
            if (flag != 0) {
                break;
            }
        }

        return flags;
    }

    /**
     * Returns the version as parsed, which the constructor has already checked against the single
     * supported value.
     */
    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public List<String> getTags() {
        // A read-only view over the live list, so callers cannot add or remove tags.
        return Collections.unmodifiableList(tags);
    }

    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    // The only wire version this parser accepts
    private static final int SUPPORTED_WIRE_VERSION = 3;

    /**
     * Field names used by parsing and serialization, indexed 0 to 18; the static block below fills
     * all 19 entries when the class initializes.
     */
    private static final String keys[];

    static {
        // Each pass of the outer loop turns the current source string into one entry: every char
        // is XORed with a mask chosen by its position modulo 5, and the result is interned and
        // stored at index.
        String[] decoded = new String[19];
        keys = decoded;
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            char[] buffer = chars;
            int ready;
            // The ready flag chooses between transforming the char at pos and checking whether the
            // whole buffer is done; a zero-length source skips straight to storing.
            if (length <= 1 && length != 0) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int mask;
                        // Masks repeat every five chars: position 7 uses the case 2 mask, the same
                        // as position 2.
                        switch (pos % 5) {
                            case 0:
                                mask = 33;
                                break;
                            case 1:
                                mask = 23;
                                break;
                            case 2:
                                mask = 29;
                                break;
                            case 3:
                                mask = 99;
                                break;
                            default:
                                mask = 120;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        work = buffer;
                        at = length;
                    }
                    ready = 1;
                    continue;
                }
                // Once pos reaches length the entry is complete. The state walks -1, 0, 1, ..., 17
                // while index walks 0, 1, ..., 18, so default stores entry 0 and case 17 stores
                // entry 18 and leaves the loop.
                if (length <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            state = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            state = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            state = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            state = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            state = 17;
                            continue decode;
                        case 17:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
