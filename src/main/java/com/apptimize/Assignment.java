/*
 * Builds an immutable view of the targeting inputs and exposes them as Accessor lists or flat
 * maps. Each map and list passed in is copied into an unmodifiable wrapper, and null becomes
 * empty, so later changes made by the caller do not show. The with methods and resolve never
 * change an instance: each returns a new Assignment that differs in one input. Custom data is the
 * exception: it is read live from the provider each time it is asked for.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting sees of the user: custom (device/app) data, user and session attributes, feature
 * flag values, custom attribute records, tag sets, identity, the remote config and the revision of
 * the published state being evaluated.
 */
class Assignment {
    private final CustomDataProvider customData;
    private final Map<String, Object> attributes;
    private final Map<String, Object> sessionAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> customAttributes;
    private final Map<String, Set<String>> tags;
    private final Map<String, Object> identity;
    private final RemoteConfig remoteConfig;
    private final int revision;

    Assignment(CustomDataProvider customData, Map<String, Object> attributes, Map<String, Object> sessionAttributes,
               Map<String, Boolean> flags, List<Map<String, Object>> customAttributes,
               Map<String, Set<String>> tags, RemoteConfig remoteConfig, int revision) {
        // The public constructor always starts with an empty identity; identity is set only
        // through withIdentity.
        this(customData, attributes, sessionAttributes, flags, customAttributes, tags,
                Collections.<String, Object>emptyMap(), remoteConfig, revision);
    }

    private Assignment(CustomDataProvider customData, Map<String, Object> attributes, Map<String, Object> sessionAttributes,
                       Map<String, Boolean> flags, List<Map<String, Object>> customAttributes,
                       Map<String, Set<String>> tags, Map<String, Object> identity, RemoteConfig remoteConfig,
                       int revision) {
        this.customData = customData;
        // Copies are shallow: the value objects, including the sets held in tags, are shared with
        // the caller.
        this.attributes = copy(attributes);
        this.sessionAttributes = copy(sessionAttributes);
        this.flags = flags == null ? Collections.<String, Boolean>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
        this.customAttributes = customAttributes == null ? Collections.<Map<String, Object>>emptyList()
                : Collections.unmodifiableList(new ArrayList<Map<String, Object>>(customAttributes));
        this.tags = tags == null ? Collections.<String, Set<String>>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Set<String>>(tags));
        this.identity = copy(identity);
        this.remoteConfig = remoteConfig;
        this.revision = revision;
    }

    /**
     * Returns an unmodifiable copy of the map, or an empty map for null.
     */
    private static Map<String, Object> copy(Map<String, Object> map) {
        return map == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    /** The device and app data; read when asked, and it may throw. */
    Map<String, Object> getCustomData() {
        // getAccessor and getVariables call this on every use, so an exception from the provider
        // comes out of those methods as well.
        return customData == null ? Collections.<String, Object>emptyMap() : customData.getData();
    }

    /**
     * Every value targeting can name: identity, session and user attributes, custom data, flags, tags,
     * and the remote config's default attributes.
     */
    Accessor getAccessor() {
        // A config with no attribute map, or no config at all, gives empty defaults.
        Map<String, String> defaults = remoteConfig == null || remoteConfig.attributes == null
                ? Collections.<String, String>emptyMap() : remoteConfig.attributes;
        // The maps are handed to the Accessor in this order: identity, session, user, custom data,
        // flags, tags, then the remote config defaults.
        return new Accessor(Arrays.<Map<String, ?>>asList(identity, sessionAttributes, attributes,
                getCustomData(), flags, tags, defaults));
    }

    /** The user and session attributes. */
    Accessor getAttributes() {
        return new Accessor(Arrays.<Map<String, ?>>asList(sessionAttributes, attributes));
    }

    /** The values a URL key may substitute. */
    Map<String, Object> getVariables() {
        // Unlike getAccessor, leaves out tags and the remote config defaults.
        return new Accessor(Arrays.<Map<String, ?>>asList(identity, sessionAttributes, attributes,
                getCustomData(), flags)).getValues();
    }

    List<Map<String, Object>> getCustomAttributes() {
        return customAttributes;
    }

    /** The revision of the published state, appended to URL keys. */
    int getBucket() {
        return revision;
    }

    Assignment withToggles(Map<String, Boolean> toggles) {
        // Replaces the flags wholesale; resolve is the call that merges new values into the
        // existing flags.
        return new Assignment(customData, attributes, sessionAttributes, toggles, customAttributes, tags, identity,
                remoteConfig, revision);
    }

    Assignment withIdentity(Map<String, Object> identityAttributes) {
        return new Assignment(customData, attributes, sessionAttributes, flags, customAttributes, tags,
                identityAttributes, remoteConfig, revision);
    }

    Assignment withVersion(int version) {
        return new Assignment(customData, attributes, sessionAttributes, flags, customAttributes, tags, identity,
                remoteConfig, version);
    }

    /** This assignment with the flag values decided so far added to its flags. */
    Assignment resolve(Map<String, Boolean> decided) {
        // Decided values override existing ones: flags {x=false} with decided {x=true, y=false}
        // gives {x=true, y=false}.
        Map<String, Boolean> merged = new HashMap<String, Boolean>(flags);
        merged.putAll(decided);
        return withToggles(merged);
    }
}
