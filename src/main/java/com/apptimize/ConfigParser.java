/*
 * Rebuilds an ExperimentState from JSON text cached in a LocalStore. loadConfig reads the text
 * through readCachedJson. parseConfig then builds a StateSnapshot from one nested object, gathers
 * attribute keys with collectKeys, indexes the entries with loadEntries and assembles the result.
 * Missing or unparsable data is logged and returned as null. Keys and log messages come from the
 * strings table, which is decoded once in the static initializer.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
	private static final String TAG=ConfigParser.class.getSimpleName();
	/**
	 * Holds the decoded key and message texts, which the class looks up by index.
	 */
	private static final String[] strings;
	static {
		String[] encoded={
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
		};
		// Each character is XORed with one of five keys chosen by its position modulo 5; for
		// example, index 7 gives 7%5=2 and so uses the third key. The result is interned so that
		// equal strings share one instance.
		for (int n=0; n<encoded.length; n++) {
			char[] chars=encoded[n].toCharArray();
			int i=0;
			if (chars.length>0) do {
				int key;
				switch (i%5) {
					case 0:
						key=44;
						break;
					case 1:
						key=34;
						break;
					case 2:
						key=125;
						break;
					case 3:
						key=4;
						break;
					default:
						key=22;
						break;
				}
				chars[i]=(char) (chars[i]^key);
			} while (++i<chars.length);
			encoded[n]=new String(chars).intern();
		}
		strings=encoded;
	}

	static JSONObject readCachedJson(LocalStore diskCache) {
		String jsonText=null;

		// close runs in finally, so the store is released even if lookup throws.
		EventStore cache=diskCache.open();
		try {
			jsonText=cache.lookup(strings[9]);
			cache.open();
		} finally {
			cache.close();
		}

		// A missing entry and unparsable text both yield null, which loadConfig treats as nothing
		// to load.
		if (jsonText==null) {
			return null;
		} else {
			try {
				return new JSONObject(jsonText);
			} catch (JSONException e) {
				AppLog.warning(TAG, strings[8]);
				return null;
			}
		}
	}

	/**
	 * Returns the object nested under one key, or null when the response is null or lacks that
	 * key; the info message is logged only when the object is found.
	 */
	public static JSONObject extractNested(JSONObject apiResponse) {
		JSONObject body=null;
		if (apiResponse!=null) {
			body=apiResponse.optJSONObject(strings[0]);	
			if (body!=null)
				AppLog.info(TAG, strings[1]);
		}
		return body;
	}

	public static ExperimentState loadConfig(LocalStore diskCache, final ConfigProvider configProvider) {


		JSONObject configData=readCachedJson(diskCache);

		if (configData==null) {
			AppLog.info(TAG, strings[4]);
			return null;
		}

		AppLog.info(TAG, strings[2]);
		// Any exception from parsing, checked or not, is caught here and turned into a logged
		// warning and a null result.
		try {
			return parseConfig(configData, configProvider);
		} catch (Exception e) {
			AppLog.warning(TAG, strings[3]);
		}
		return null;

	}

	private static ExperimentState parseConfig(final JSONObject configData, ConfigProvider configProvider) throws JSONException {
		StateSnapshot snapshot = StateSnapshot.fromJson(configData.getJSONObject(strings[10]), configProvider);

		// A snapshot whose config is not an ExperimentConfig yields null instead of a state.
		if (!(snapshot.getConfig() instanceof ExperimentConfig))
			return null;

		HashMap<String, VariableValue> eventMapById=new HashMap<String, VariableValue>();
		HashMap<String, Long> nameToVariantIdMap=new HashMap<String, Long>();
		HashSet<Long> relatedVariantIds=new HashSet<Long>();

		Set<String> experimentAttributes=collectKeys(configData, snapshot);		
		// userTags is handed to the state empty, because nothing here adds to it.
		ArrayList<DebugFlags> userTags = new ArrayList<DebugFlags>();

		Map appTags = ConfigUtils.collectTags(snapshot, experimentAttributes);

		// loadEntries fills the two maps and the set in place before they are passed to the
		// ExperimentState constructor.
		loadEntries(configData, eventMapById, nameToVariantIdMap, relatedVariantIds);

		return new ExperimentState(
				snapshot,
				eventMapById,
				appTags,
				nameToVariantIdMap, 
				relatedVariantIds,
				experimentAttributes,
				userTags);
	}

	private static void loadEntries(final JSONObject config, 
			final Map<String, VariableValue> eventsById,
			final Map<String, Long> variantNameToIdMap, 
			final Set<Long> relatedVariantIds) throws JSONException {

		int flag=ConfigFlags.flag;
		// Without an entries object the collections stay empty, and this is not treated as an
		// error.
		final JSONObject entries=config.optJSONObject(strings[12]);
		if (entries==null)
			return;

		Iterator<?> entryKeys=entries.keys();

		while (entryKeys.hasNext()) {

			final String entryName=(String)entryKeys.next();
			final JSONObject entryValue=entries.getJSONObject(entryName);
			final ExperimentEntry entry=ExperimentEntry.fromJson(entryValue);
			// Each entry must carry the same name as its key; a mismatch aborts the whole parse
			// with a JSONException.
			if (!entryName.equals(entry.name)) {
				throw new JSONException(strings[11]
						);
			}

			// Each entry's variant id is recorded before ConfigUtils.index adds the entry to the
			// lookup maps.
			relatedVariantIds.add(entry.variant.getId());

			ConfigUtils.index(entry, eventsById, variantNameToIdMap);

			if (flag!=0)
				break;
		} 
	}


	private static Set<String> collectKeys(JSONObject config, StateSnapshot snapshot) {
		try {
			int flag=ConfigFlags.flag;
			Set<String> attributeKeys=new HashSet<String>();

			// When the config has the checked key, names are read from a JSON array, and a null or
			// empty name throws ConfigException. Otherwise the names are taken from the conditions
			// of an ExperimentConfig.
			if (config.has(strings[6])) {
				JSONArray keyList=config.getJSONArray(strings[7]);
				for (int i=0; i<keyList.length(); ++i) {
					String name=keyList.getString(i);
					if (name==null) {
						throw new ConfigException(
								strings[5]);
					}
					if ("".equals(name)) {
						throw new ConfigException(
								strings[5]);
					}
					else {
						attributeKeys.add(name);
					}
					if (flag!=0)
						break;
				}
			} else {
				ConfigBase request = snapshot.getConfig();
				if (request instanceof ExperimentConfig) {
					for (Condition condition : ((ExperimentConfig)request).getConditions()) {
						String customAttributeName=condition.getAttributeName();
						attributeKeys.add(customAttributeName);
						if (flag!=0)
							break;
					}
				}
			}

			return attributeKeys;
		} catch (Throwable th) {
			throw ConfigParser.<RuntimeException>sneakyThrow(th);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is; the
		// declared return type only lets callers write throw.
		throw (T) thrown;
	}

}
