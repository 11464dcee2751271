/*
 * Keeps connection options (host, port, API keys, user, alias) and builds an ApiClient and a
 * Messenger from them only when first needed; both share one Notifier and one Hooks. Outgoing
 * messages go through put, which publish simply calls; it stamps each message with the instance id
 * and a new tik number. API requests go through api, which stamps them with a separate seq number.
 * Replies reach inboxes through the notifier, using filters that match the reply's "re" value
 * against those numbers. listen must come first: it records the user and alias, sets running and
 * builds the messenger, and until then put and api throw. API keys must be set before listen,
 * because tags are hashed with the secret. History savepoints are read only when the messenger is
 * built, so startHistory must come before listen.
 */
package io.norvimex.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

public class Outbox implements OutboxAPI {

    /**
     * Passes both values straight to Log.init. level is one of the LOG_LVL_* values, and contexts
     * is one LOG_CTX_* value or several OR-ed together.
     */
    public static void setLogLevelAndContexts(int level, int contexts) {
        Log.init(level, contexts);
    }

    /**
     * The constructor is protected, so this is the public way to get an instance. Each instance
     * gets a new random id and the default host and port.
     */
    public static Outbox newInstance() {
        return new Outbox();
    }

    // -------------------------------------------------------------------------------------------

    protected static final String HOST = "messaging.example";
    /**
     * The constructor copies HOST and PORT into options, and setOptions can replace them. PORT is
     * stored as an Integer, which is what apiClient and messenger read back with getInt.
     */
    protected static final Integer PORT = 1337;

    /**
     * Keys into the instance options. setOptions accepts only these four, while apiClient and
     * messenger read them, together with OPT_USER, when they build their clients.
     */
    public static final String OPT_HOST = "host";
    public static final String OPT_PORT = "port";
    public static final String OPT_PUBLIC = "public";
    public static final String OPT_SECRET = "secret";

    // advanced
    public static final String OPT_USER = "user"; // the default uid this unit runs as if used.
    /**
     * setOptions does not accept OPT_USER or OPT_FROM. run fills both from the arguments of
     * listen, and put falls back to OPT_FROM when the caller's message options have no "from".
     */
    public static final String OPT_FROM = "from"; // the alias to use as the default from if another isn't provided with each message.

    /**
     * Keys written into each message's own options by put. KEY_FROM holds the same string as
     * OPT_FROM but lives in a different Values object.
     */
    public static final String KEY_TO = "to";
    public static final String KEY_FROM = "from";

    public static final String ADDR_API = "api";
    public static final String ADDR_MSG = "msg";

    public static final String HISTORY_ALL  = "0";
    public static final String HISTORY_NONE = "-1";

    public static final String TTL_DEFAULT = "0";
    public static final String TTL_NONE = "-1";
    public static final String TTL_INDEF   = "-2";

    public static final String HIST_TICKET_NO  = "0";
    public static final String HIST_TICKET_ALL = "1"; // same as YES, just intended for other audiences.
    public static final String HIST_TICKET_YES = "1";

    // TODO: turn into class
    public static final String API_ACTION = "action";
    /**
     * Together with API_ACTION, these keys build the requests that subscribe and unsubscribe send
     * through api, and they are used to read the "result"/"response" fields of the reply.
     */
    public static final String API_UID = "uid";
    public static final String API_PARENT = "parent";
    public static final String API_SUBSCRIBE = "unit.group"; // TODO: change to agree with our internal model
    public static final String API_UNSUBSCRIBE = "unit.break"; // TODO: change to agree with our internal model
    public static final String API_RESULT = "result";
    public static final String API_RESPONSE = "response";
    public static final String API_SUCCESS = "success";
    public static final String API_FAILURE = "failure";
    public static final String API_UNKNOWN = "unknown";

    /**
     * Levels rise from 1 (verbose) to 5 (error).
     */
    public static final int LOG_LVL_VERBOSE = 1;
    public static final int LOG_LVL_DEBUG =   2;
    public static final int LOG_LVL_INFO =    3;
    public static final int LOG_LVL_WARN =    4;
    public static final int LOG_LVL_ERROR =   5;

    /**
     * The context values 1, 2, 4, 8 and 16 are distinct bits, so they can be combined. For
     * example, LOG_CTX_LOCAL | LOG_CTX_REMOTE = 10. Integer.MAX_VALUE has all 31 low bits set, so
     * it covers every context.
     */
    public static final int LOG_CTX_ALL =       Integer.MAX_VALUE; // all
    public static final int LOG_CTX_UNDEFINED = 1; // system
    public static final int LOG_CTX_LOCAL =     8; // norvimex lib - local
    public static final int LOG_CTX_REMOTE =    2; // norvimex lib - remote
    public static final int LOG_CTX_NETWORK =   4; // system networking
    public static final int LOG_CTX_TRANSPORT = 16; // norvimex lib - transportation...

    // -------------------------------------------------------------------------------------------
    
    protected Outbox() {
        // generate unique id
        id = UUID.randomUUID().toString().replace("-", "");

        // set defaults
        restoreSavepoint = null; // -> start from beginning
        // With no callback, savepoints are not reported until startHistory is given one.
        persistSavepoint = null;
        // Field initializers run before the constructor body, so options already exists here.
        options.put(OPT_HOST, HOST);
        options.put(OPT_PORT, PORT);
    }

    /**
     * The instance's own settings. setOptions merges into them key by key, and the clients read
     * them once when they are built.
     */
    protected Values options = new Values();
    protected Hooks hooks = new Hooks();
    /**
     * This notifier is shared by both clients, so inboxes attached here receive replies from
     * either channel.
     */
    protected Notifier notifier = new Notifier(hooks, this);
    /**
     * Both clients stay null until apiClient(true) or messenger(true) builds them.
     */
    protected ApiClient apiClient = null;
    protected Messenger messenger = null;
    /**
     * Only run sets this, to true. resign and resume leave it as it is.
     */
    protected Boolean running = false;
    /**
     * A UUID string without its four dashes, which leaves 32 hex characters. It is sent as "id"
     * with every put and api call.
     */
    public String id;
    /**
     * tik numbers messages from put, and seq numbers requests from api. Both start at 1.
     */
    public long tik = 1;
    public long seq = 1;
    protected String restoreSavepoint;
    protected Callback persistSavepoint;

    /**
     * Post-increment: the first call returns "1" and leaves tik at 2.
     */
    protected String tik() {
        return tik++ + "";
    }

    protected String seq() {
        return seq++ + "";
    }

    /**
     * Each client that does not exist yet is skipped because the exception is caught. A client
     * built later does not receive this setting.
     */
    public void debugSetDiscardIncomingMessages(boolean discard) {
        try { messenger(false).debugSetDiscardIncomingMessages(discard); } catch (NoSuchElementException e) {}
        try { apiClient(false).debugSetDiscardIncomingMessages(discard); } catch (NoSuchElementException e) {}
    }

    /**
     * Returns null before listen has built the messenger. The ApiClient is not consulted.
     */
    public EventLoop getEventLoop() {
        try {
            return messenger(false).getEventLoop();
        }
        catch (NoSuchElementException e) {
            return null;
        }
    }


    // -------------------------------------------------------------------------------------------

    // TODO: add documentation (kdoc?)

    public void setAPIKeys(String publik, String secret) {
        // This local Values hides the field and holds only the two keys, so setOptions leaves the
        // host and port unchanged.
        Values options = new Values();
        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_UNDEFINED, "Setting api keys.");
        Util.exceptionIfBadAPIKey(publik);
        Util.exceptionIfBadAPIKey(secret);
        options.put(Outbox.OPT_PUBLIC, publik);
        options.put(Outbox.OPT_SECRET, secret);
        setOptions(options); // will run some more tests etc.
    }


    /**
     * Only keys whose values are present are checked and copied; all other settings stay as they
     * are. Each check runs right before its own write. So if the public key is good and the secret
     * is bad, the public key is stored and the exception comes at the secret. Clients that already
     * exist do not see later changes.
     */
    public void setOptions(Values options) {

        String publik = options.getString(OPT_PUBLIC);
        String secret = options.getString(OPT_SECRET);
        String host   = options.getString(OPT_HOST);
        // A port given as a string is parsed when getInt yields null. For example, "8080" becomes
        // 8080, while "abc" becomes 0 and then goes to exceptionIfBadPort.
        Integer port  = options.getInt(OPT_PORT, null);
        String sPort  = options.getString(OPT_PORT);
        if (port == null && sPort != null) {
            try {
                port = Integer.parseInt(sPort);
            }
            catch (NumberFormatException e) {
                port = 0; // refused below, as any bad port is
            }
        }

        if (publik != null) {
            Util.exceptionIfBadAPIKey(publik);
            this.options.put(OPT_PUBLIC, publik);
        }
        if (secret != null) {
            Util.exceptionIfBadAPIKey(secret);
            this.options.put(OPT_SECRET, secret);
        }
        if (host != null) {
            Util.exceptionIfBadHost(host);
            this.options.put(OPT_HOST, host);
        }
        if (port != null) {
            Util.exceptionIfBadPort(port);
            this.options.put(OPT_PORT, port);
        }
    }

    /**
     * The same Hooks object is handed to the notifier and to both clients.
     */
    public Hooks hooks() {
        return hooks;
    }

    // -------------------------------------------------------------------------------------------
    
    public String getCurrentSavepoint() {
        // Calls messenger(false) without catching, so this throws NoSuchElementException before
        // listen. The string it returns has the same form that startHistory accepts back as a
        // savepoint.
        return messenger(false).getSequence() + "";
    }
    
    public void startHistory() {
        startHistory(null, null);
    }

    /**
     * The ticket is used as the restore savepoint, and no persist callback is set.
     */
    public void startHistory(String ticket) {
        startHistory(ticket, null);
    }
    
    /**
     * Only stores the two values. restoreSavepoint is read once, when the messenger is built, and
     * must parse as an int: "42" becomes setSequence(42), while a non-number makes messenger
     * creation throw NumberFormatException. persistSavepoint is read again on every progress
     * event, so it can be changed at any time.
     */
    public void startHistory(String savepoint, Callback storeSavepoint) {
        restoreSavepoint = savepoint;
        persistSavepoint = storeSavepoint;
    }

    /**
     * Clears only the callback, which stops reporting. restoreSavepoint is kept.
     */
    public void stopHistory() {
        persistSavepoint = null;
    }
    
    /**
     * Does nothing before listen has built the messenger.
     */
    public void fetchHistory() {
        try { messenger(false).fetch(); } catch (NoSuchElementException e) {} // if not started, can't fetch...
    }

    /**
     * Restarts only the clients that already exist. The running flag is not touched.
     */
    public void resume() { // i.e. reconnect after a call to resign()
        Log.log(LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL, "Outbox resuming work");
        try { apiClient(false).start(); } catch (NoSuchElementException e) {}
        try { messenger(false).start(); } catch (NoSuchElementException e) {}
    }

    /**
     * Stops whichever clients exist. running stays true, so put still accepts messages and hands
     * them to the messenger's add.
     */
    public void resign() { // i.e. temporarily disconnect without stopping.
        Log.log(LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL, "Outbox resigning temporarily");
        try { apiClient(false).stop(); } catch (NoSuchElementException e) {}
        try { messenger(false).stop(); } catch (NoSuchElementException e) {}
    }

    // -------------------------------------------------------------------------------------------

    protected void api(Values request, Inbox inbox) { // TODO: remove inbox, leave just a log...

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Querying api.");

        // api requires run to have happened first, for the same reason as put.
        if (!running) {
            throw new Util.OutboxException("Outbox not started.");
        }
        Util.exceptionIfNullValue(request, "Payload must not be null.");

        // seq is a separate counter from tik. The reply filter below compares it against "re" in
        // the reply payload, whereas put's filter looks in the reply options.
        final String seq = seq();
        request.put("id", id);
        request.put("seq", seq);
        // The inbox is attached before the request is queued. The code shown never detaches it, so
        // each call that passes an inbox adds one more inbox to the notifier.
        if (inbox != null) {
            attachInbox(new Filter() {
                @Override
                public boolean call(Values payload, Values options) {
                    return (seq.equals(payload.get("re")));
                }
            }, inbox);
        }
        // On the first request, this builds and starts the ApiClient from the options as they are
        // at that moment.
        apiClient(true).add(request);
    }

    public void put(String to, Values payload) {
        put(to, payload, null, null);
    }

    public void put(String to, Values payload, Values options) {
        put(to, payload, options, null);
    }

    /**
     * The caller's options object is changed in place by the puts below.
     */
    public void put(String to, Values payload, Values options, Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Putting message to: " + to + ".");

        if (!running) {
            throw new Util.OutboxException("Outbox not started.");
        }
        Util.exceptionIfNullValue(payload, "Payload must not be null.");

        if (options == null) {
            options = new Values();
        }

        options.put(KEY_TO, to);
        // "to" keeps the caller's value as given, while "target" carries its hashed form. Hashing
        // needs the secret key.
        options.put("target", hashIfTag(to));
        // Uses containsKey, so a "from" key that is present keeps its value even when that value
        // is empty. Otherwise the alias from listen is used.
        if (!options.containsKey(KEY_FROM)) {
            options.put(KEY_FROM, this.options.getString(OPT_FROM));
        }

        // Each put takes the next tik. For example, the first put is sent with tik "1". Preset.put
        // answers with "re" set to the received tik, which is what this filter compares against.
        final String tik = tik();
        options.put("id", id);
        options.put("tik", tik);
        if (inbox != null) {
            attachInbox(new Filter() {
                @Override
                public boolean call(Values payload, Values options) {
                    return (tik.equals(options.get("re")));
                }
            }, inbox);
        }
        // After run, the messenger already exists, so this only fetches it.
        messenger(true).add(payload, options);
    }

    public void publish(String to, Values payload) {
        publish(to, payload, null, null);
    }

    public void publish(String to, Values payload, Values options) {
        publish(to, payload, options, null);
    }
    
    public void publish(String to, Values payload, Values options, Inbox inbox) {
        // publish and put behave identically.
        put(to, payload, options, inbox);
    }
    
    public void attachInbox(Inbox inbox) {
        attachInbox(null, inbox);
    }

    public void attachInbox(Filter filter, Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_LOCAL, "Attaching inbox");

        // A null inbox throws. The filter is passed to the notifier as given.
        Util.exceptionIfNullValue(inbox, "Inbox must not be null.");
        notifier.addInbox(filter, inbox);
    }

    public void detachInbox(Inbox inbox) {
        detachInbox(null, inbox);
    }

    public void detachInbox(Filter filter, Inbox inbox) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_LOCAL, "Detaching inbox");

        Util.exceptionIfNullValue(inbox, "Inbox must not be null.");
        // The notifier's remove method takes its arguments in the order inbox, filter.
        notifier.removeInbox(inbox, filter);
    }
    
    public void listen(String tag) {
        // One tag gives both identities: its hash becomes the uid and the raw tag becomes the
        // alias.
        run(hashIfTag(tag), tag);
    }

    public void listen(String ephemeral, String persistent) {
        // The uid comes from hashing the ephemeral tag, while the persistent tag is used unhashed
        // as the alias.
        run(hashIfTag(ephemeral), persistent);
    }

    public void subscribe(String tag, String subject) {
        subscribe(tag, subject, null);
    }

    // move to api object
    public void subscribe(String tag, String subject, final Callback callback) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Subscribing tag: " + tag + " -> " + subject + ".");
        
        // Both names are hashed with the secret before they are sent, so the server sees only
        // hashes.
        tag = hashIfTag(tag);
        subject = hashIfTag(subject);
        
        Values request = new Values();
        request.put(API_ACTION, API_SUBSCRIBE);
        request.put(API_UID, tag);
        request.put(API_PARENT, subject);
        
        api(request, new Inbox() {
            @Override
            public void call(final Values payload, final Values options, final Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Subscribing tag - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Subscribing tag - got response: " + payload + ".");

                // TODO: undefined handling of fail / non response etc.
                Throwable error = null;
                // Only an explicit "failure" result produces an error. Any other result, including
                // a missing one, reaches the callback as null, meaning success.
                if (API_FAILURE.equals(payload.get(API_RESULT))) {
                    // The error message is taken from "response", or API_UNKNOWN when that field
                    // is absent.
                    String response = payload.getGeneric(String.class, API_RESPONSE, API_UNKNOWN);
                    error = new Util.OutboxException(response);
                }
                
                if (callback != null) { callback.call(error); }
            }
        });
    }

    public void unsubscribe(String tag, String subject) {
        unsubscribe(tag, subject, null);
    }

    public void unsubscribe(String tag, String subject, final Callback callback) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Unsubscribing tag: " + tag + " -> " + subject + ".");
        
        // Mirrors subscribe, but uses the unsubscribe action. The reply handling is the same.
        tag = hashIfTag(tag);
        subject = hashIfTag(subject);
        
        Values request = new Values();
        request.put(API_ACTION, API_UNSUBSCRIBE);
        request.put(API_UID, tag);
        request.put(API_PARENT, subject);

        api(request, new Inbox() {

            @Override
            public void call(final Values payload, final Values options, final Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Unsubscribing tag - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Unsubscribing tag - got response: " + payload + ".");

                // TODO: undefined handling of fail / non response etc.
                Throwable error = null;
                if (API_FAILURE.equals(payload.get(API_RESULT))) {
                    String response = payload.getGeneric(String.class, API_RESPONSE, API_UNKNOWN);
                    error = new Util.OutboxException(response);
                }

                if (callback != null) { callback.call(error); }
            }
        });
    }

    private void _register(String tag) {
        _register(tag, null);
    }

    private void _register(String tag, final Callback callback) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Registering tag: " + tag + ".");

        // These private helpers send their request as a message to "rest" through put, so it goes
        // over the messenger. The reply is matched by tik, not by seq as in api.
        final String uid = hashIfTag(tag);

        Values payload = new Values();
        payload.put("action", "unit.add");
        payload.put("uid", uid);

        put("rest", payload, null, new Inbox() {
            @Override
            public void call(final Values payload, final Values options, Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Registering tag - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Registering tag - got response: " + payload + ".");

                Throwable error = null;
                // As in subscribe, only a "failure" result counts as an error.
                if ("failure".equals(payload.get("result"))) {
                    String response = TypeTest.get(String.class, payload, "response", "unknown");
                    error = new Util.OutboxException(response);
                }

                if (callback != null) callback.call(error);
            }
        });
    }

    private void _unregister(String tag) {
        _unregister(tag, null);
    }

    private void _unregister(String tag, final Callback callback) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Unregistering tag: " + tag + ".");

        final String uid = hashIfTag(tag);

        Values payload = new Values();
        // Same pattern as _register, but with the "unit.del" action.
        payload.put("action", "unit.del");
        payload.put("uid", uid);

        put("rest", payload, null, new Inbox() {
            @Override
            public void call(final Values payload, final Values options, Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Unregistering tag - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Unregistering tag - got response: " + payload + ".");

                Throwable error = null;
                if ("failure".equals(payload.get("result"))) {
                    String response = TypeTest.get(String.class, payload, "response", "unknown");
                    error = new Util.OutboxException(response);
                }

                if (callback != null) callback.call(error);
            }
        });
    }

    private void _resolve(String tag, final Callback callback) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Resolving tag: " + tag + ".");

        final String uid = hashIfTag(tag);

        Values payload = new Values();
        payload.put("action", "unit.resolve");
        payload.put("uid", uid);
        
        put("rest", payload, null, new Inbox() {
            @Override
            public void call(final Values payload, final Values options, final Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Resolving tag - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Resolving tag - got response: " + payload + ".");

                Throwable error = null;
                // On failure the callback receives the error and a null list.
                if ("failure".equals(payload.get("result"))) {
                    String response = TypeTest.get(String.class, payload, "response", "unknown");
                    error = new Util.OutboxException(response);
                }

                List<String> uids = null;
                if (error == null) {
                    // On success the uids are read from "response.uids". List.remove(Object) drops
                    // only the first match: [a, self, b] becomes [a, b].
                    uids = TypeTest.get(List.class, payload, "response.uids", null);
                    uids.remove(uid); // remove self
                }

                if (callback != null) callback.call(error, uids);
            }
        });
    }

    private void _tagExists(final String tag, final Callback callback) {

        // Checks a single tag by wrapping it in a one-element list.
        Util.exceptionIfBadTag(tag);

        List<String> tags = new ArrayList<String>();
        tags.add(tag);
        _tagsExist(tags, new Callback() {
            @Override
            public void call(Throwable error, Object... args) {
                // On error, _tagsExist passes a null list, so exist is false. For example, if the
                // tag "x" is known, the returned list is ["x"] and exist is true.
                List<String> exists = (List<String>)args[0];
                Boolean exist = (exists != null && 0 < exists.size() && tag.equals(exists.get(0)));
                if (callback != null) callback.call(error, exist);
            }
        });
    }

    private void _tagsExist(final List<String> tags, final Callback callback) {

        Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Tags exists check.");
        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Tags exists check: " + tags + ".");

        // Duplicate tags collapse into a single map key, so each distinct tag is sent once. The
        // order of the list follows HashMap iteration order.
        final Map<String, String> map = new HashMap<String, String>(); // we wont operate on the tags themselves but on their hashes, which they map to
        for (String tag : tags) {
            Util.exceptionIfBadTag(tag);
            map.put(tag, hashIfTag(tag));
        }
        List<String> list = new ArrayList<String>(map.values());

        Values payload = new Values();
        payload.put("action", "unit.exist");
        payload.put("uids", list);

        put("rest", payload, null, new Inbox() {

            @Override
            public void call(final Values payload, final Values options, Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Tags exists check - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Tags exists check - got response: " + payload + ".");

                Throwable error = null;
                // Same failure test as the other helpers. On error the callback receives a null
                // list.
                if ("failure".equals(payload.get("result"))) {
                    String response = TypeTest.get(String.class, payload, "response", "unknown");
                    error = new Util.OutboxException(response);
                }

                List<String> exists = null;
                if (error == null) {
                    exists = new ArrayList<String>();
                    // The returned hashes are translated back through the map. For example, if
                    // tags x and y are asked about and the reply is [hash(y)], the callback
                    // receives [y]. If no uids come back, it receives an empty list, not null.
                    List<String> uids = TypeTest.get(List.class, payload, "response.uids", null);
                    if (uids != null) {
                        for (Map.Entry<String, String> entry : map.entrySet()) { // take all that exist and translate back to original value (tag and not hash of tag) to return
                            if (uids.contains(entry.getValue())) {
                                exists.add(entry.getKey());
                            }
                        }
                    }
                }

                if (callback != null) callback.call(error, exists);
            }
        });
    }

    private void _registerForPushNotifications(String tag, String pushid, boolean debug) {
        _registerForPushNotifications(tag, pushid, debug, null);
    }

    private void _registerForPushNotifications(final String tag, final String pushid, final boolean debug, final Callback callback) {

        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Registering for push notifications with tag: " + tag + " and pushid: " + pushid + ".");

        final String uid = hashIfTag(tag);

        Values payload = new Values();
        payload.put("action", "gcm.register");
        payload.put("uid", uid);
        payload.put("pushid", pushid);
        // The debug flag travels as the string "yes" or "no".
        payload.put("debug", debug ? "yes" : "no");

        put("rest", payload, null, new Inbox() {

            @Override
            public void call(final Values payload, final Values options, Preset outbox) {

                Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_REMOTE, "Registering for push notifications - got response.");
                Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_REMOTE, "Registering for push notifications - got response: " + payload + ".");

                Throwable error = null;
                if ("failure".equals(payload.get("result"))) {
                    String response = TypeTest.get(String.class, payload, "response", "unknown");
                    error = new Util.OutboxException(response);
                }

                if (callback != null) callback.call(error);
            }
        });
    }

    public static String createUniqueTag() {
        // Static, so it needs no keys or instance.
        return Util.createUniqueTag();
    }

    // move to api object... (b/c we deal with secret)
    public String hashIfTag(String tag) {
        // Throws if no valid secret has been set, and throws again if the hashed result is not
        // acceptable as a uid. This is why the API keys must be set before listen, put, subscribe
        // and similar calls.
        String key = this.options.getString(OPT_SECRET);
        Util.exceptionIfBadAPIKey(key);
        String uid = Util.hashIfTag(tag, key);
        Util.exceptionIfBadUIDOrKeyword(uid);
        return uid;
    }

    // -------------------------------------------------------------------------------------------

    protected void run(String uid, String alias) { // activates the outbox connection

        // A second call only logs and returns, so its uid and alias are ignored.
        if (running) {
            Log.log(LOG_LVL_INFO, Outbox.LOG_CTX_NETWORK, "Outbox already started.");
            return;
        }
        
        // Both arguments are checked before the options are changed, so a bad uid or alias leaves
        // the options untouched.
        Util.exceptionIfBadUID(uid);
        Util.exceptionIfBadTag(alias);

        options.put(OPT_USER, uid);
        options.put(OPT_FROM, alias);
        // The complete set of options is checked after user and from are stored. If it fails,
        // those two values stay stored but running remains false.
        Util.exceptionIfBadOptions(options);
        running = true;

        // kickstart messenger
        messenger(true);

        Log.log(LOG_LVL_DEBUG, Outbox.LOG_CTX_NETWORK, "Outbox started!");
        Log.log(LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK, "Outbox started! With uid: "+ uid + " and alias: "+ alias +".");
    }

    /**
     * Builds the client only when create is true. With create false and no client, it throws
     * NoSuchElementException, which the lifecycle methods catch and ignore.
     */
    protected ApiClient apiClient(boolean create) throws NoSuchElementException {
        
        if (this.apiClient == null) {
            if (!create) throw new NoSuchElementException();
            
            String publik = options.getString(OPT_PUBLIC);
            String secret = options.getString(OPT_SECRET);
            String user =   options.getString(OPT_USER);
            String host =   options.getString(OPT_HOST);
            // The options are read at the moment of creation, and the new client is started right
            // away.
            Integer port =  options.getInt(OPT_PORT);
            
            this.apiClient = new ApiClient(this.notifier, this.hooks, host, port, publik, secret, user);
            
            this.apiClient.start();
        }
        
        return this.apiClient;
    }

    /**
     * Built the same way as the ApiClient, with savepoint handling added.
     */
    protected Messenger messenger(boolean create) throws NoSuchElementException {

        if (this.messenger == null) {
            if (!create) throw new NoSuchElementException();
            
            String publik = options.getString(OPT_PUBLIC);
            String secret = options.getString(OPT_SECRET);
            String user =   options.getString(OPT_USER);
            String host =   options.getString(OPT_HOST);
            Integer port =  options.getInt(OPT_PORT);

            messenger = new Messenger(notifier, hooks, host, port, publik, secret, user);

            if (this.restoreSavepoint != null) {
                // Runs only when startHistory gave a savepoint before this creation.
                this.messenger.setSequence(Integer.parseInt(this.restoreSavepoint));
            }
            
            // Reads the persistSavepoint field at each progress event, so the callback currently
            // set at that moment is the one that receives the sequence as a string.
            this.messenger.onProgress(new Messenger.Progress() {
                @Override
                public void on() {
                    if (persistSavepoint != null) {
                        persistSavepoint.call(null, messenger.getSequence()+"");
                    }
                }
            });
            
            this.messenger.start();
        }
        
        return this.messenger;
    }
    
}
