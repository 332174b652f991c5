/*
 * Keeps one streaming connection to a configuration server and routes the JSON that travels over
 * it. The Sender connects only when the store is not stopped, not suspended and in the foreground,
 * and a lifecycle callback changes the background flag. Incoming messages go through
 * handleMessage, which picks an action from a command field and passes the work to the Engine, the
 * EventTracker or the ConfigListener. Outgoing data is sent in one of three ways: wrapped in an
 * envelope by send, held by enqueue until a streaming command arrives, or passed unwrapped to the
 * Sender. All literal keys and messages come from a table built once in the static initializer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore {
	public static boolean debug;

	final Sender sender;
	final String deviceId;
	final String appKey;
	final String configId;
	ConfigProvider configProvider;

	/**
	 * Holds records from enqueue until streaming begins, and sendPending empties it.
	 */
	private final PendingQueue<JSONObject> pendingRequests = new PendingQueue<JSONObject>(
			10);
	private final Engine engine;
	private final EventTracker tracker;
	private boolean suspended;
	/**
	 * Read and written only through the synchronized accessors, because handleMessage and enqueue
	 * run without the store's lock.
	 */
	private boolean streaming = false;
	/**
	 * Starts true, so start() does nothing until setInBackground(false) is called; the app must
	 * report being in the foreground before any connection is made.
	 */
	private boolean inBackground = true;

	/**
	 * Set only by shutdown and never cleared, so after shutdown neither start nor tryStart
	 * connects again.
	 */
	private boolean stopped = false;

	ConfigListener listener;

	static final String TAG = ConfigStore.class.getSimpleName();

	public ConfigStore(String appKey, String configId, String deviceId,
			String baseUrl, HttpRequestFactory httpRequestFactory,
			Engine engine, EventTracker tracker, ConfigProvider configProvider,
			boolean suspended) {
		this.appKey = appKey;
		this.configId = configId;
		this.deviceId = deviceId;
		this.sender = new Sender(baseUrl, httpRequestFactory, new SenderCallback(this),
				configProvider);
		this.engine = engine;
		this.tracker = tracker;
		this.configProvider = configProvider;
		this.suspended = suspended;

		engine.addEventListener(new EngineCallback(this));
		if (debug) {
			BaseTask.counter++;
		}
	}

	/**
	 * Connects only when all three checks pass; if any check fails the call returns without doing
	 * anything, exactly as tryStart does.
	 */
	public synchronized void start() {
		if (stopped) {
			return;
		}
		if (suspended) {
			return;
		}
		if (inBackground) {
			return;
		}
		sender.connect();
	}

	private static final String[] strings;
	static {
		// Each entry is XOR-decoded with a repeating five-value key.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		// Sized to 69 and indexed in step with encoded, so encoded must hold at least that many
		// entries; every strings[n] lookup below relies on this fixed order.
		String[] string = new String[69];
		for (int index = 0; index < string.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int key;
				// The key is picked by position modulo 5, so the key sequence repeats every five
				// chars; for example position 7 gives 7 % 5 = 2 and uses 18.
				switch (position % 5) {
				case 0:
					key = 18;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 77;
					break;
				}
				chars[position] = (char) (chars[position] ^ key);
			}
			// Interned so that equal decoded values share one instance.
			string[index] = new String(chars).intern();
		}
		strings = string;
	}

	private synchronized void setStreaming(boolean streaming) {
		this.streaming = streaming;

	}

	private synchronized boolean isStreaming() {
		return streaming;
	}

	public void observe(final LifecycleObserver monitor) {
		monitor.addListener(new LifecycleCallback(this));
	}

	public void setListener(ConfigListener listener) {
		this.listener = listener;
	}

	/**
	 * Going to the background disconnects at once; returning to the foreground goes through
	 * tryStart, which still checks the stopped and suspended flags.
	 */
	synchronized void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
		if (inBackground) {
			disconnect();
			if (!debug) {
				return;
			}

		}
		tryStart();
	}

	/**
	 * Returns early when the value is unchanged, so repeated calls don't disconnect or reconnect
	 * again.
	 */
	public synchronized void setSuspended(boolean suspended) {
		if (this.suspended == suspended) {
			return;
		}
		this.suspended = suspended;
		if (suspended) {
			disconnect();
			if (!debug) {
				return;
			}

		}
		tryStart();
	}

	/**
	 * stopped is never reset, so the store cannot be restarted after this call.
	 */
	public synchronized void shutdown() {
		stopped = true;
		disconnect();
	}

	private void disconnect() {
		sender.disconnect();
	}

	private synchronized void tryStart() {
		if (stopped) {
			return;
		}
		if (suspended) {
			return;
		}
		if (inBackground) {
			return;
		}
		sender.connect();
	}

	public void handleMessage(JSONObject jsondata, ConfigProvider provider) {
		boolean debug = ConfigStore.debug;
		// Dispatch is by equality against fixed table entries; in the normal path the first match
		// handles the message and returns.
		String command = jsondata.optString(strings[54]);
		if (command == null) {
			AppLog.warning(TAG, strings[52]);
			sender.reset();
			if (!debug) {
				return;
			}
		}
		// The refresh is scheduled even when no listener is set; only the onStart notification
		// needs one.
		if (command.equals(strings[49])) {
			engine.scheduleRefresh();
			if (listener == null) {
				return;
			}
			listener.onStart();
			if (!debug) {
				return;
			}
		}
		if (command.equals(strings[50])) {
			logMessage(jsondata);
			if (!debug) {
				return;
			}
		}
		if (command.equals(strings[39])) {
			unsupported(jsondata);
			if (!debug) {
				return;
			}
		}
		if (command.equals(strings[37])) {
			refresh();
			if (!debug) {
				return;
			}
		}
		// This command is accepted and ignored.
		if (command.equals(strings[64])) {
			return;
		}
		if (command.equals(strings[38])) {
			tracker.flush();
			if (!debug) {
				return;
			}
		}
		// Commands that need the listener log an error and drop the message when no listener is
		// registered.
		if (command.equals(strings[57])) {
			if (listener == null) {
				AppLog.error(TAG, strings[44]);
				if (!debug) {
					return;
				}
			}
			listener.onExperimentStarted(jsondata);
			if (!debug) {
				return;
			}
		}
		if (command.equals(strings[68])) {
			if (listener == null) {
				AppLog.error(TAG, strings[46]);
				if (!debug) {
					return;
				}
			}
			listener.onConfigUpdated(jsondata);
			if (!debug) {
				return;
			}
		}

		if (command.equals(strings[47])) {
			if (listener == null) {
				AppLog.error(TAG, strings[63]);
				if (!debug) {
					return;
				}
			}
			listener.onBatchReceived(jsondata);
			if (!debug) {
				return;
			}
		}

		if (command.equals(strings[45])) {
			if (listener == null) {
				AppLog.error(TAG, strings[48]);
				if (!debug) {
					return;
				}
			}
			listener.onSessionEnd(jsondata);
			if (!debug) {
				return;
			}
		}

		if (command.equals(strings[59])) {
			if (listener == null) {
				AppLog.error(TAG, strings[40]);
				if (!debug) {
					return;
				}
			}
			// After a reset the listener also gets onStart, the same notification the start
			// command sends.
			listener.onReset(jsondata);
			listener.onStart();
			if (!debug) {
				return;
			}
		}

		// Streaming is turned on before the queue is drained, so enqueue calls from then on send
		// directly instead of adding to a queue that is being emptied.
		if (command.equals(strings[65])) {
			setStreaming(true);
			RemoteLogger.start();
			sendPending();
			if (!debug) {
				return;
			}
		}

		if (command.equals(strings[36])) {
			if (listener == null) {
				AppLog.error(TAG, strings[43]);
				if (!debug) {
					return;
				}
			}
			listener.onEventLogged(jsondata);
			if (!debug) {
				return;
			}
		}
		if (command.equals(strings[56])) {
			try {
				// The state is read from a nested object; a missing key throws JSONException and a
				// malformed body throws StateParseException, and either one is logged and the
				// message dropped.
				ExperimentStateSource state = ExperimentStateSource
						.fromJson(jsondata.getJSONObject(strings[51]), provider);
				engine.dispatchEvent(state);
				// The default Assignment passed with each reported test assignment is built from
				// the engine's current data, attributes, flags and tag sets, plus
				// RemoteConfig.DEFAULT and -1.
				sendAssignments(state.getTestAssignments(), new Assignment(engine.getCustomDataProvider(),
						engine.getAttributes(), engine.getSessionAttributes(), engine.getFeatureFlags(),
						engine.getCustomAttributeList(), engine.getTagSets(), RemoteConfig.DEFAULT, -1));
				return;
			} catch (StateParseException e) {
				AppLog.error(
						TAG,
						strings[41],
						e);
				return;
			} catch (JSONException e) {
				AppLog.error(TAG, strings[61], e);
				if (!debug) {
					return;
				}
			}

		}

		if (command.equals(strings[66])) {
			sendKeys();
			if (!debug) {
				return;
			}

		}
		if (command.equals(strings[58])) {
			// Only a code of 8 shuts the store down, and optInt reads a missing code as 0; any
			// other code is logged and the sender reset.
			if (jsondata.optInt(strings[35]) == 8) {
				shutdown();
				String version = "";
				// The server version is added to the log only when it differs from a fixed table
				// value.
				if (!strings[42].equals(sender
						.getServerVersion())) {
					version = strings[55] + sender.getServerVersion();
				}
				AppLog.info(
						TAG,
						strings[53] + version
								+ strings[67]);
				if (!debug) {
					return;
				}
			}
			AppLog.verbose(
					TAG,
					strings[60]
							+ jsondata);
			sender.reset();
			if (!debug) {
				return;
			}
		}
		// Unrecognised commands are logged in full and the sender is reset.
		AppLog.verbose(
				TAG,
				strings[62]
						+ jsondata);
		sender.reset();
	}

	/**
	 * Reports only the Sender's connection; records queued by enqueue may still be held until
	 * streaming starts.
	 */
	public boolean isReady() {
		return sender.isConnected();
	}

	/**
	 * Puts a fixed type entry and the payload under a second key; if building the JSON fails, the
	 * error is logged at debug level and the record is dropped.
	 */
	public void send(JSONObject eventData) {
		JSONObject api = new JSONObject();
		try {
			api.put(strings[21], strings[24]);
			api.put(strings[22], eventData);
			sender.send(api);
		} catch (JSONException e) {
			AppLog.debug(
					TAG,
					strings[23],
					e);
		}
	}

	/**
	 * Until the streaming command arrives, records are held in pendingRequests instead of being
	 * sent.
	 */
	public void enqueue(JSONObject eventData) {
		if (isStreaming()) {
			send(eventData);
			if (!debug) {
				return;
			}
		}
		pendingRequests.add(eventData);
	}

	private void sendPending() {
		boolean debug = ConfigStore.debug;
		for (JSONObject pendingRequest : pendingRequests.drain()) {
			send(pendingRequest);
			if (debug) {
				return;
			}

		}
	}

	public void logMessage(JSONObject data) {
		try {
			String msg = data.getString(strings[27]);
			AppLog.debug(TAG, strings[26]
					+ msg);
		} catch (JSONException e) {
			AppLog.debug(
					TAG,
					strings[28],
					e);
		}
	}

	/**
	 * The exception propagates out of handleMessage to its caller; the message data is never read.
	 */
	private void unsupported(JSONObject data) {

		throw new UnsupportedOperationException(strings[25]);
	}

	private void refresh() {
		engine.scheduleRefresh();
	}

	/**
	 * Goes straight through send, so unlike sendUser and sendDuration it is not held back before
	 * streaming starts.
	 */
	public void sendEvent(String eventName, EventType eventType,
			Map<String, Object> eventProperties) {
		try {
			JSONObject data = new JSONObject();
			data.put(strings[31], strings[29]);
			data.put(strings[33], eventName);
			data.put(strings[34], eventType.getKey());
			data.put(strings[32], new JSONObject(eventProperties));
			send(data);
		} catch (JSONException ex) {
			AppLog.warning(TAG, strings[30]);

		}
	}

	/**
	 * Uses enqueue, so the user id waits in the pending queue until streaming begins.
	 */
	public void sendUser(String userId) {
		try {
			JSONObject data = new JSONObject();
			data.put(strings[8], strings[9]);
			data.put(strings[11], userId);
			enqueue(data);
		} catch (JSONException ex) {
			AppLog.warning(TAG, strings[10]);
		}
	}

	/**
	 * Also goes through enqueue, and it writes a stack trace to the file log after queuing.
	 */
	public void sendDuration(long duration) {
		try {
			JSONObject data = new JSONObject();
			data.put(strings[12], strings[16]);
			data.put(strings[14], duration);
			enqueue(data);
			FileLogger.logStackTrace(strings[15]);
		} catch (JSONException ex) {
			AppLog.warning(TAG, strings[13]);

		}
	}

	public void sendAssignments(List<TestAssignment> testAssignments,
			Assignment defaultConfig) {
		boolean debug = ConfigStore.debug;
		try {
			JSONObject data = new JSONObject();
			data.put(strings[3], strings[2]);
			JSONArray assignments = new JSONArray();
			for (TestAssignment assignment : testAssignments) {
				Long configId = assignment.getConfigId();
				// In normal operation, assignments without a config id are left out of the array.
				if (configId != null || debug) {
					assignments
							.put(new AssignmentJson(this, configId, assignment, defaultConfig));
				}
				if (debug) {
					break;
				}

			}
			data.put(strings[1], assignments);
			send(data);
		} catch (JSONException ex) {
			AppLog.warning(TAG, strings[0]);
		}
	}

	/**
	 * Sends the attribute names for the current KeyScope straight to sender.send, without the
	 * envelope that send adds.
	 */
	public void sendKeys() {
		boolean debug = ConfigStore.debug;
		try {
			JSONObject data = new JSONObject();
			data.put(strings[7], strings[4]);
			JSONArray arr = new JSONArray();
			for (String key : engine.getAttributesByType(KeyScope.current()).keySet()) {
				arr.put(key);
				if (debug) {
					break;
				}
			}
			data.put(strings[5], arr);
			sender.send(data);
		} catch (JSONException ex) {
			AppLog.warning(TAG, strings[6]);

		}
	}

	/**
	 * Flattens every registered variable list into one array, building each entry from the
	 * variable's type and value, and sends it unwrapped as sendKeys does.
	 */
	public void sendVariables() {
		boolean debug = ConfigStore.debug;
		try {
			JSONObject data = new JSONObject();
			data.put(strings[20], strings[19]);
			JSONArray jsonVariables = new JSONArray();
			for (List<ApptimizeVar> varList : VariableRegistry.getVariables().values()) {
				for (final ApptimizeVar var : varList) {
					final String type = VariableHelper.getType(var);
					final Object value = VariableHelper.getValue(var);
					jsonVariables.put(new VariableJson(this, var, type, value));
					if (debug) {
						break;
					}
				}
				if (debug) {
					break;
				}
			}
			data.put(strings[18], jsonVariables);
			sender.send(data);
		} catch (JSONException ex) {
			AppLog.warning(TAG, strings[17]);
		}
	}
}
