/*
 * Routes JSON messages arriving over a Transport to the state store, the config fetcher and an
 * optional EventListener, and builds the JSON events sent back. A connection is opened only while
 * the dispatcher is not shut down, not disabled and not in the background; setInBackground and
 * setDisabled close or reopen it as those flags change, and shutdown sets a flag that no shown
 * method clears. Outgoing events either go out at once through sendMessage, which wraps them in an
 * envelope, or go through send, which holds them in a bounded queue until one particular incoming
 * message type flushes it. Config keys and variables are written straight to the transport without
 * the envelope.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {
    static final String logTag = MessageDispatcher.class.getSimpleName();
    final String sessionId;
    final String endpoint;
    final String clientKey;
    private final ConfigFetcher configManager;
    private final StateProvider dataStore;
    final Transport transport;
    EventListener listener;
    SdkContext clientInfo;
    private boolean disabled;
    /**
     * Created with a bound of 10; it holds events passed to send until the queue is drained by
     * flushQueue.
     */
    private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<JSONObject>(10);
    /**
     * Starts false, so send queues events; only the handleMessage branch that calls flushQueue
     * sets it to true, and from then on send writes events out at once.
     */
    private boolean suspended = false;
    /**
     * Starts true, so no connection is opened until setInBackground(false) is called, even if
     * flush is called earlier.
     */
    private boolean inBackground = true;
    private boolean shutdownFlag = false;

    public static int flag;
    private static final String[] strings;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""};
        // Sized to match the 69 entries of the encoded array; each index in handleMessage and the
        // send methods looks up one of these entries.
        String[] decoded = new String[69];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // Every character is XOR-ed with a rotating five-value key
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 65;
                        break;
                    case 1:
                        key = 63;
                        break;
                    case 2:
                        key = 29;
                        break;
                    case 3:
                        key = 48;
                        break;
                    default:
                        key = 108;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Each entry's characters are rewritten in place with the key picked by position
            // modulo 5, then interned before being stored.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }


    public MessageDispatcher(String sessionId, String clientKey, String endpoint, String transportUrl, ConnectionInfo connectionInfo, StateProvider dataStore, ConfigFetcher configManager, SdkContext clientInfo, boolean disabled) {
        this.sessionId = sessionId;
        this.clientKey = clientKey;
        this.endpoint = endpoint;
        // The transport gets a callback bound to this dispatcher, and the store gets a listener
        // below; both hold this reference for the dispatcher's lifetime.
        this.transport = new Transport(transportUrl, connectionInfo, new TransportCallback(this, null), clientInfo);
        this.dataStore = dataStore;
        this.configManager = configManager;
        this.clientInfo = clientInfo;
        // Only the flag is stored here; a dispatcher built disabled opens nothing, because every
        // connect path checks this flag first.
        this.disabled = disabled;
        dataStore.addEnrollmentListener(new StoreCallback(this, null));
    }

    /**
     * Going to the background closes the transport at once; returning opens it only if the
     * dispatcher is neither disabled nor shut down. The private disconnect runs under this
     * method's lock.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            disconnect();
        } else {
            flushIfEnabled();
        }
    }

    /**
     * A call that repeats the current value does nothing, so repeated enable calls never reconnect
     * a transport that is already open.
     */
    public synchronized void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            if (disabled) {
                disconnect();
            } else {
                flushIfEnabled();
            }
        }
    }

    /**
     * Uses the same three-flag guard as flushIfEnabled; while any flag blocks, the call is a no-op
     * rather than an error.
     */
    public synchronized void flush() {
        if (!(this.shutdownFlag || this.disabled || this.inBackground)) {
            this.transport.connect();
        }
    }


    private synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    private synchronized boolean isSuspended() {
        return this.suspended;
    }

    public void register(ResultHandler engine) {
        engine.onResult(new ForegroundCallbacks(this));
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is set before closing, so a later flush, setDisabled(false) or
     * setInBackground(false) cannot reopen the transport.
     */
    public synchronized void shutdown() {
        this.shutdownFlag = true;
        disconnect();
    }

    private void disconnect() {
        this.transport.close();
    }

    private synchronized void flushIfEnabled() {
        if (!(this.shutdownFlag || this.disabled || this.inBackground)) {
            this.transport.connect();
        }
    }


    /**
     * Reads the type field and picks exactly one branch; every branch returns. The clientInfo
     * parameter, not the field, is what gets passed to Command.fromJson.
     */
    public void handleMessage(JSONObject msg, SdkContext clientInfo) {
        String type = msg.optString(strings[33]);

        if (type == null) {
            Logger.error(logTag, strings[35]);
            this.transport.drop();
            return;
        }
        // Clears active experiments first, then tells the listener, if one is set, that the work
        // is complete.
        if (type.equals(strings[52])) {
            this.dataStore.clearActiveExperiments();
            if (this.listener != null) {
                this.listener.onComplete();
                return;
            }
            return;
        } else if (type.equals(strings[63])) {
            logMessage(msg);
            return;
        } else if (type.equals(strings[48])) {
            // unsupportedCommand always throws UnsupportedOperationException, which leaves this
            // method and reaches the caller.
            unsupportedCommand(msg);
            return;
        } else if (type.equals(strings[38])) {
            clearData();
            return;
        } else if (type.equals(strings[40])) {
            // This type is accepted and ignored: nothing is logged and the transport stays open.
            return;
        } else {
            if (type.equals(strings[64])) {
                this.configManager.fetchNow();
                return;
            } else if (type.equals(strings[59])) {
                // Each listener-driven branch only logs a warning when no listener is set; the
                // message is not kept for a listener added later.
                if (this.listener == null) {
                    Logger.warning(logTag, strings[32]);
                    return;
                } else {
                    this.listener.onConfigLoaded(msg);
                    return;
                }
            } else if (type.equals(strings[62])) {
                if (this.listener == null) {
                    Logger.warning(logTag, strings[51]);
                    return;
                } else {
                    this.listener.onExperimentAssigned(msg);
                    return;
                }
            } else if (type.equals(strings[47])) {
                if (this.listener == null) {
                    Logger.warning(logTag, strings[55]);
                    return;
                } else {
                    this.listener.onSettingsChanged(msg);
                    return;
                }
            } else if (type.equals(strings[45])) {
                if (this.listener == null) {
                    Logger.warning(logTag, strings[61]);
                    return;
                } else {
                    this.listener.onFeatureEvent(msg);
                    return;
                }
            } else if (type.equals(strings[65])) {
                if (this.listener == null) {
                    Logger.warning(logTag, strings[41]);
                    return;
                } else {
                    this.listener.onUserUpdated(msg);
                    // Of all the branches, only this one fires two callbacks, onUserUpdated
                    // followed by onComplete.
                    this.listener.onComplete();
                    return;
                }
            } else if (type.equals(strings[49])) {
                // The order matters: the flag is set before the queue is drained, so any send made
                // after this point skips the queue.
                setSuspended(true);
                LogRecorder.clearRecordedLogs();
                flushQueue();
                return;
            } else if (type.equals(strings[53])) {
                if (this.listener == null) {
                    Logger.warning(logTag, strings[36]);
                    return;
                } else {
                    this.listener.onErrorEvent(msg);
                    return;
                }
            } else if (type.equals(strings[58])) {
                try {
                    // Parses the nested command, records it in the store, then answers with
                    // assignments for its variants, using a snapshot of the store's current state.
                    // A parse error is logged and nothing is sent back.
                    Command command = Command.fromJson(msg.getJSONObject(strings[42]), clientInfo);
                    this.dataStore.trackEventFor(command);
                    sendAssignments(
                            command.getVariants(),
                            new StateSnapshot(
                                    this.dataStore.getOverrides(),
                                    this.dataStore.getAttributesMap(),
                                    this.dataStore.getRawAttributes(),
                                    this.dataStore.getFeatureFlags(),
                                    this.dataStore.getCachedAttributes(),
                                    this.dataStore.getSegments(),
                                    SdkConfig.DEFAULT,
                                    -1));
                    return;
                } catch (JSONException e) {
                    Logger.errorWithThrowable(logTag, strings[37], e);
                    return;
                }
            } else if (type.equals(strings[44])) {
                sendConfigKeys();
                return;
            } else if (type.equals(strings[54])) {
                // When the integer field is 8, the dispatcher shuts down for good and logs an
                // error that includes the transport's close reason unless that reason equals the
                // stored constant. Any other value logs a warning and drops the connection, which
                // can be reopened later.
                if (msg.optInt(strings[34]) == 8) {
                    shutdown();
                    String error = "";
                    if (!strings[50].equals(this.transport.getCloseReason())) {
                        error = error + strings[46] + this.transport.getCloseReason();
                    }
                    Logger.error(logTag, strings[56] + error + strings[39]);
                    return;
                }
                Logger.warning(logTag, strings[43] + msg);
                this.transport.drop();
                return;
            } else {
                // Unknown types are logged with the whole message and cause the connection to be
                // dropped.
                Logger.warning(logTag, strings[60] + msg);
                this.transport.drop();
                return;
            }
        }
    }


    public boolean isConnected() {
        return this.transport.isOpen();
    }


    /**
     * Wraps the payload as a nested value beside a fixed type field and sends it at once, whatever
     * the suspended state. If building the JSON fails, the error is logged and nothing is sent.
     */
    public void sendMessage(JSONObject msg) {
        JSONObject event = new JSONObject();
        try {
            event.put(strings[7], strings[6]);
            event.put(strings[9], msg);
            this.transport.send(event);
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, strings[8], e);
        }
    }


    /**
     * Writes the event out once the suspended flag is set; until then it is queued, so status and
     * duration events wait for the flushing message.
     */
    public void send(JSONObject msg) {
        if (isSuspended()) {
            sendMessage(msg);
        } else {
            this.pendingQueue.add(msg);
        }
    }


    private void flushQueue() {
        // Drains the queue in the order drain returns it, sending each event through the envelope
        // path.
        for (JSONObject msg : this.pendingQueue.drain()) {
            sendMessage(msg);
        }
    }


    /**
     * A message without the expected string field is logged as an error and not rethrown.
     */
    public void logMessage(JSONObject serverEvent) {
        try {
            Logger.info(logTag, strings[68] + serverEvent.getString(strings[67]));
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, strings[66], e);
        }
    }

    private void unsupportedCommand(JSONObject message) {
        throw new UnsupportedOperationException(strings[5]);
    }

    private void clearData() {
        this.dataStore.clearActiveExperiments();
    }


    /**
     * Skips the queue and goes out at once. The metric map is copied into a JSON object, and the
     * event data contributes only its key.
     */
    public void sendExperimentEvent(String eventName, EventData eventData, Map<String, Object> metricArgs) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[11], strings[15]);
            event.put(strings[13], eventName);
            event.put(strings[12], eventData.getKey());
            event.put(strings[14], new JSONObject(metricArgs));
            sendMessage(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[10]);
        }
    }

    public void sendStatus(String status) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[16], strings[18]);
            event.put(strings[19], status);
            send(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[17]);
        }
    }


    /**
     * The event is passed to send first and the EventLogger line follows, so the log entry is
     * written whether the event was sent or only queued.
     */
    public void sendDuration(long duration) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[0], strings[3]);
            event.put(strings[4], duration);
            send(event);
            EventLogger.logMessage(strings[1]);
        } catch (JSONException e) {
            Logger.error(logTag, strings[2]);
        }
    }


    /**
     * Variants with no experiment id are skipped. For example, three variants where one has a null
     * id give an array of two records, and each record shares the same snapshot.
     */
    public void sendAssignments(List<AbVariant> items, StateSnapshot stateSnapshot) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[24], strings[27]);
            JSONArray assignments = new JSONArray();
            for (AbVariant item : items) {
                Long itemId = item.getExperimentId();
                if (itemId == null) {
                    continue;
                }
                assignments.put(new AssignmentRecord(this, itemId, item, stateSnapshot));
            }
            event.put(strings[26], assignments);
            sendMessage(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[25]);
        }
    }


    public void sendConfigKeys() {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[20], strings[22]);
            JSONArray keys = new JSONArray();
            // Only the keys of the attributes chosen by the comparable-values scope are sent,
            // never their values, and they go to the transport without the sendMessage envelope.
            for (String key : this.dataStore.getAttributesByType(AttributeScopes.comparableValues()).keySet()) {
                keys.put(key);
            }
            event.put(strings[21], keys);
            this.transport.send(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[23]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[30], strings[31]);
            JSONArray variables = new JSONArray();
            // Flattens every list in the registry map into a single array, and each entry carries
            // the variable's type and default value as computed by VariableFormatter.
            for (List<ApptimizeVar<?>> variableList : VariableRegistry.getVariables().values()) {
                for (ApptimizeVar<?> var : variableList) {
                    variables.put(new VariableJsonObject(this, var, VariableFormatter.getType(var), VariableFormatter.getDefaultValue(var)));
                }
            }
            event.put(strings[28], variables);
            this.transport.send(event);
        } catch (JSONException e) {
            Logger.error(logTag, strings[29]);
        }
    }
}
