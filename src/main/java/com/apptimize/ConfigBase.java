package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigBase {

    static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        int[] key = {80, 11, 111, 46, 83};
        for (int n = 0; n < encoded.length; n++) {
            // Each character is XOR-masked with a five-value rolling key.
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    public abstract List<String> getTags();

    public abstract int getWeight();

    public abstract List<DebugFlags> collectDependencies();

    public abstract int getVersion();

    protected abstract JSONObject toJson() throws JSONException;

    /**
     * Construct the matching subclass from a JSONObject, chosen by its type field.
     * @param json JSON to parse
     * @param config the configuration provider
     * @return new instance
     * @throws ConfigException if the type is not supported
     */
    public static ConfigBase fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        try {
            int type = json.getInt(STRINGS[1]);
            if (type == ExperimentStateSource.TYPE)
                return ExperimentStateSource.fromJson(json, config);

            if (type == 3)
                return ExperimentConfig.fromJson(json, config);

            throw new ConfigException(STRINGS[0]);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
