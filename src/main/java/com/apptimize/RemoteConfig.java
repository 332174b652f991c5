/*
 * Holds an immutable, serializable set of upload and cache intervals, name lists, string
 * attributes and enabled feature names, and converts it to and from JSON. The constructor stores
 * unmodifiable copies of every collection and derives a signature from the four name lists, and
 * isDefault compares nothing but that signature. fromJson maps absent or zero intervals and absent
 * lists to null, which the getters report as not configured. getEnabledFeatures turns the feature
 * names into event types through a static lookup table. JSON keys and log labels come from a
 * static array filled by decode.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig implements Serializable {

    private static final String logTag = RemoteConfig.class.getSimpleName();

    /**
     * Each default list holds a single name and cannot be modified.
     */
    static final List<String> defaultEventNames = Collections.unmodifiableList(Collections.singletonList(
            decode("")));
    static final List<String> defaultSessionNames = Collections.unmodifiableList(Collections.singletonList(
            decode("")));
    static final List<String> defaultBlockNames = Collections.unmodifiableList(Collections.singletonList(
            decode("")));
    static final List<String> defaultDataNames = Collections.unmodifiableList(Collections.singletonList(
            decode("")));
    static final Map<String, String> defaultAttributes = Collections.unmodifiableMap(Collections.singletonMap(
            decode(""), decode("")));

    /**
     * Default configuration.
     */
    public static final RemoteConfig DEFAULT = new RemoteConfig(
            600000L, // min upload interval: 10min
            86400000L, // max cache age: 1day
            120000L, // retry interval: 2min
            7200000L, // refresh interval: 2hour
            defaultEventNames,
            defaultSessionNames,
            defaultBlockNames,
            defaultDataNames,
            defaultAttributes,
            new ArrayList<String>());

    /**
     * Configuration without any intervals and without a list of enabled features.
     */
    public static final RemoteConfig EMPTY = new RemoteConfig(
            null,
            null,
            null,
            null,
            defaultEventNames,
            defaultSessionNames,
            defaultBlockNames,
            defaultDataNames,
            defaultAttributes,
            null);

    /**
     * Each interval is null when not configured; fromJson also turns a zero value into null.
     */
    final Long minUploadInterval;
    final Long maxCacheAge;
    final Long retryInterval;
    final Long refreshInterval;
    final List<String> eventNames;
    final List<String> sessionNames;
    final List<String> blockNames;
    final List<String> dataNames;
    final Map<String, String> attributes;

    /**
     * Null means every mapped feature is enabled, while an empty list enables none beyond the one
     * always included, as DEFAULT's empty list shows.
     */
    final List<String> enabledFeatures;

    /**
     * Derived from the four name lists only, so intervals, attributes and features never affect
     * it.
     */
    private final String signature;

    RemoteConfig(
            Long minUploadInterval,
            Long maxCacheAge,
            Long retryInterval,
            Long refreshInterval,
            List<String> eventNames,
            List<String> sessionNames,
            List<String> blockNames,
            List<String> dataNames,
            Map<String, String> attributes,
            List<String> enabledFeatures) {
        this.minUploadInterval = minUploadInterval;
        this.maxCacheAge = maxCacheAge;
        this.retryInterval = retryInterval;
        this.refreshInterval = refreshInterval;
        this.eventNames = copyList(eventNames);
        this.sessionNames = copyList(sessionNames);
        this.blockNames = copyList(blockNames);
        this.dataNames = copyList(dataNames);
        this.attributes = copyMap(attributes);
        // Computed from the lists as passed in, before copying; a null list reaches signatureOf as
        // null.
        signature = HashHelper.signatureOf(eventNames, sessionNames, blockNames, dataNames);
        this.enabledFeatures = copyList(enabledFeatures);
    }

    /**
     * Copies before wrapping so later changes to the caller's list cannot reach this object; null
     * passes through unchanged.
     */
    private static List<String> copyList(List<String> list) {
        if (list == null) return null;
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    private static Map<String, String> copyMap(Map<String, String> map) {
        if (map == null) return null;
        return Collections.unmodifiableMap(new HashMap<>(map));
    }

    public static RemoteConfig fromJson(JSONObject json) {
        // optLong yields 0 for an absent key, so absent and explicit zero both end up as null; a
        // missing key therefore makes getMinUploadInterval return null.
        Long minUploadInterval = json.optLong(strings[23]);
        if (minUploadInterval == 0) {
            minUploadInterval = null;
        }
        Long maxCacheAge = json.optLong(strings[31]);
        if (maxCacheAge == 0) {
            maxCacheAge = null;
        }
        Long retryInterval = json.optLong(strings[32]);
        if (retryInterval == 0) {
            retryInterval = null;
        }
        Long refreshInterval = json.optLong(strings[26]);
        if (refreshInterval == 0) {
            refreshInterval = null;
        }
        // A missing array gives a null list rather than an empty one.
        List<String> eventNames = readStringList(json, strings[30]);
        List<String> sessionNames = readStringList(json, strings[24]);
        List<String> blockNames =  readStringList(json, strings[29]);
        List<String> dataNames =  readStringList(json, strings[27]);
        List<String> enabledFeatures = readStringList(json, strings[25]);
        Map<String, String> attributes =  readStringMap(json, strings[28]);
        return new RemoteConfig(
                minUploadInterval,
                maxCacheAge,
                retryInterval,
                refreshInterval,
                eventNames,
                sessionNames,
                blockNames,
                dataNames,
                attributes,
                enabledFeatures);
    }

    /**
     * Returns null when the key holds no array; any null or empty element aborts the whole read,
     * so for an array whose second entry is empty no partial list is returned.
     */
    private static List<String> readStringList(JSONObject json, String name) {
        try {
            JSONArray array = json.optJSONArray(name);
            if (array == null) return null;
            final List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String s = array.getString(i);
                if ((s == null) || ("".equals(s))) {
                    throw new ConfigException(strings[22]);
                }
                list.add(s);
            }
            return list;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the caught throwable itself, including checked JSON exceptions,
            // without declaring them; the leading throw only lets this path end without a return
            // value.
            throw sneakyThrow(thrown);
        }
    }

    private static Map<String, String> readStringMap(JSONObject json, String name) {
        JSONObject object = json.optJSONObject(name);
        if (object != null) {
            return JsonMapper.toStringMap(object);
        } else {
            return null;
        }
    }

    /**
     * Writes each field only when it is non-null, so unconfigured intervals and lists produce no
     * key at all.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject rv = new JSONObject();
        if (minUploadInterval != null) {
            rv.put(strings[13], minUploadInterval);
        }
        if (maxCacheAge != null) {
            rv.put(strings[16], maxCacheAge);
        }
        if (retryInterval != null) {
            rv.put(strings[19], retryInterval);
        }
        if (refreshInterval != null) {
            rv.put(strings[17], refreshInterval);
        }
        if (eventNames != null) {
            JSONArray array = new JSONArray();
            for (String name : eventNames) {
                array.put(name);
            }
            rv.put(strings[15], array);
        }
        if (sessionNames != null) {
            JSONArray array = new JSONArray();
            for (String name : sessionNames) {
                array.put(name);
            }
            rv.put(strings[21], array);
        }
        if (blockNames != null) {
            JSONArray array = new JSONArray();
            for (String name : blockNames) {
                array.put(name);
            }
            rv.put(strings[18], array);
        }
        if (dataNames != null) {
            JSONArray array = new JSONArray();
            for (String name : dataNames) {
                array.put(name);
            }
            rv.put(strings[12], array);
        }
        if (attributes != null) {
            JSONObject attributesJson = new JSONObject();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                attributesJson.put(entry.getKey(), entry.getValue());
            }
            rv.put(strings[14], attributesJson);
        }
        if (enabledFeatures != null) {
            // Feature names go through the collection constructor of JSONArray, while the other
            // lists are copied element by element.
            rv.put(strings[20], new JSONArray(enabledFeatures));
        }
        return rv;
    }

    /**
     * Returns the minimum upload interval, or <code>null</code> if none is configured.
     */
    public Long getMinUploadInterval() {
        return minUploadInterval;
    }

    /**
     * Returns the maximum cache age, or <code>null</code> if none is configured.
     */
    public Long getMaxCacheAge() {
        return maxCacheAge;
    }

    /**
     * Returns the retry interval, or <code>null</code> if none is configured.
     */
    public Long getRetryInterval() {
        return retryInterval;
    }

    /**
     * Returns the refresh interval, or <code>null</code> if none is configured.
     */
    public Long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Returns the configured event names, or <code>null</code> if none are configured.
     */
    public List<String> getEventNames() {
        return eventNames;
    }

    /**
     * Returns the configured session names, or <code>null</code> if none are configured.
     */
    public List<String> getSessionNames() {
        return sessionNames;
    }

    /**
     * Returns the configured block names, or <code>null</code> if none are configured.
     */
    public List<String> getBlockNames() {
        return blockNames;
    }

    /**
     * Returns the configured data names, or null if none are configured.
     */
    public List<String> getDataNames() {
        return dataNames;
    }

    /**
     * Returns the configured attributes, or <code>null</code> if none are configured.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Only signatures are compared, so a config that differs from DEFAULT in intervals, attributes
     * or features alone can still report true.
     */
    public boolean isDefault() {
        return getSignature().equals(DEFAULT.getSignature());
    }

    /**
     * Compares the given object to this object, returning true if the other object is another [RemoteConfig]
     * that is equal to this one.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so no separate null check is needed.
        if (!(o instanceof RemoteConfig)) return false;
        RemoteConfig that = (RemoteConfig) o;
        if (!Objects.equals(minUploadInterval, that.getMinUploadInterval())) return false;
        if (!Objects.equals(maxCacheAge, that.getMaxCacheAge())) return false;
        if (!Objects.equals(retryInterval, that.getRetryInterval())) return false;
        if (!Objects.equals(refreshInterval, that.getRefreshInterval())) return false;
        if (!DeepEquals.deepEquals(eventNames, that.getEventNames())) return false;
        if (!DeepEquals.deepEquals(sessionNames, that.getSessionNames())) return false;
        if (!DeepEquals.deepEquals(blockNames, that.getBlockNames())) return false;
        if (!DeepEquals.deepEquals(dataNames, that.getDataNames())) return false;
        if (!DeepEquals.deepEquals(attributes, that.getAttributes())) return false;
        // Reads the field directly because getEnabledFeatures returns the derived set of event
        // types rather than the stored names.
        if (!DeepEquals.deepEquals(enabledFeatures, that.enabledFeatures)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Leaves attributes out of the hash; equal objects still get equal hashes because every
        // hashed field is also compared in equals.
        return Objects.hash(minUploadInterval, maxCacheAge, retryInterval, refreshInterval, eventNames, sessionNames,
                blockNames, dataNames, enabledFeatures);
    }

    /**
     * Returns a string describing this RemoteConfig instance.
     */
    @Override
    public String toString() {
        // Each label from the array comes just before the value it names, with the signature
        // appended last.
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[5]).append(minUploadInterval);
        sb.append(strings[3]).append(maxCacheAge);
        sb.append(strings[6]).append(retryInterval);
        sb.append(strings[8]).append(refreshInterval);
        sb.append(strings[11]).append(eventNames);
        sb.append(strings[2]).append(sessionNames);
        sb.append(strings[1]).append(blockNames);
        sb.append(strings[9]).append(dataNames);
        sb.append(strings[7]).append(attributes);
        sb.append(strings[4]).append(enabledFeatures);
        sb.append(strings[10]).append(signature);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Maps a feature name to one or more event types; filled once by the static block and only
     * read afterwards.
     */
    private final static Map<String, EventType[]> featureFlagsByName;

    static {
        featureFlagsByName = new HashMap<>();
        featureFlagsByName.put(decode(""), new EventType[] { EventType.FIRST_FEATURE });
        featureFlagsByName.put(decode(""), new EventType[] { EventType.SECOND_FEATURE });
        featureFlagsByName.put(decode(""), new EventType[] { EventType.THIRD_FEATURE });
        featureFlagsByName.put(decode(""), new EventType[] { EventType.FOURTH_FEATURE_PRIMARY,
                EventType.FOURTH_FEATURE_SECONDARY });
        featureFlagsByName.put(decode(""), new EventType[] { EventType.FIFTH_FEATURE });
        featureFlagsByName.put(decode(""), new EventType[] { EventType.SIXTH_FEATURE });
        featureFlagsByName.put(decode(""), new EventType[] { EventType.SEVENTH_FEATURE_PRIMARY,
                EventType.SEVENTH_FEATURE_SECONDARY, EventType.SEVENTH_FEATURE_TERTIARY });
    }

    /**
     * Returns the event types enabled by the configured feature names, or all mapped event types when no
     * feature names are configured. Unknown feature names are logged and skipped.
     */
    public Set<EventType> getEnabledFeatures() {
        // ALWAYS_INCLUDED is added first, so even an empty feature list yields a set of one
        // element.
        Set<EventType> result = new HashSet<>();
        result.add(EventType.ALWAYS_INCLUDED);
        if (enabledFeatures == null) {
            // With no list configured, every event type in the table is enabled, as for EMPTY.
            for (EventType[] eventTypes : featureFlagsByName.values()) {
                result.addAll(Arrays.asList(eventTypes));
            }
            return result;
        }
        for (String s : enabledFeatures) {
            EventType[] eventTypes = featureFlagsByName.get(s);
            if (eventTypes == null) {
                // Unknown names are logged at warning level and skipped, and repeated names add
                // nothing new since the result is a set.
                AppLog.warning(logTag, strings[0] + s);
            } else {
                result.addAll(Arrays.asList(eventTypes));
            }
        }
        return result;
    }

    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * An empty input returns at once, so the do-while below always runs at least once. Each
     * character is XORed with a key chosen by its index mod 5, so index 7 uses the key for case 2.
     * A one-character input is first XORed with 0x58 and then with the case 0 key. The result is
     * interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) return "";
        // single-character strings get an extra mask on their only character
        if (chars.length < 2) {
            chars[0] ^= 0x58;
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the original throwable is thrown
        // unchanged whatever its type, and the declared return type is never used.
        throw (T) thrown;
    }
}
