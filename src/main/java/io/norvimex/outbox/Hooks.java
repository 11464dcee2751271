package io.norvimex.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hooks {
    public static final String HOOK_AFTER_PUT = "afterPut";
    public static final String HOOK_BEFORE_SEND = "beforeSend";
    public static final String HOOK_AFTER_RECEIVE = "afterReceive";
    public static final String HOOK_BEFORE_NOTIFY = "beforeNotify";

    class Pair {
        public Filter filter;
        public Hook hook;

        public Pair(Filter filter, Hook hook) {
            this.filter = filter;
            this.hook = hook;
        }
    }

    class Hookback implements Callback {
        public Hook hook;
        public Callback callback;

        @Override
        public void call(Throwable error, Object... args) { }

        public Hookback(Hook hook, Callback callback) {
            this.hook = hook;
            this.callback = callback;
        }
    }

    protected Map<String, List<Pair> > hooks = new HashMap<String, List<Pair> >();

    /**
     * Register a function to add back to the next layer of the api.
     */
    public void afterPut(Filter filter, Hook hook) {
        registerHook(HOOK_AFTER_PUT, filter, hook);
    }

    /**
     * Register a function to add to the next layer of the api.
     */
    public void beforeSend(Filter filter, Hook hook) {
        registerHook(HOOK_BEFORE_SEND, filter, hook);
    }

    /**
     * Register a function before the api passes transferred data to the notifier.
     */
    public void afterReceive(Filter filter, Hook hook) {
        registerHook(HOOK_AFTER_RECEIVE, filter, hook);
    }

    /**
     * Register a function on the last layer of the api, before notifying handlers.
     */
    public void beforeNotify(Filter filter, Hook hook) {
        registerHook(HOOK_BEFORE_NOTIFY, filter, hook);
    }

    /**
     * Register a hook manually.
     */
    public void registerHook(String key, Filter filter, Hook hook) {
        Log.log(Log.LVL_INFO, Log.CTX_UNDEFINED, "Registering hook: " + key + ".");
        Pair pair = new Pair(filter, hook);

        List<Pair> list = hooks.get(key);
        if (list == null) {
            list = new ArrayList<Pair>();
            hooks.put(key, list);
        }

        list.add(pair);
    }

    /**
     * Unregister a hook manually.
     */
    public void unregisterHook(String key, Filter filter, Hook hook) {
        Log.log(Log.LVL_DEBUG, Log.CTX_TRANSPORT, "Unregistering hook: " + key + ".");
        List<Pair> list = hooks.get(key);
        if (list == null) {
            list = new ArrayList<Pair>();
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).hook == hook) {
                if (filter == null || list.get(i).filter == filter) {
                    list.remove(i--);
                }
            }
        }
    }

    /**
     * Perform the method and pass values in the payload to the next down the chain, including an arguments bundle.
     *
     * @param key method to perform hooks for
     * @param payload arguments for each hook to manipulate
     * @param callback finish the performance, passing remaining new arguments
     */
    public void performHook(String key, Values payload, Values options, Callback callback) {
        Log.log(Log.LVL_DEBUG, Log.CTX_UNDEFINED, "Performing hook: " + key + ".");
        Log.log(Log.LVL_VERBOSE, Log.CTX_UNDEFINED, "Performing hook: " + key  + " with payload: " + payload  + " and options: " + options  + ".");

        if (payload == null) {
            payload = new Values();
        }
        if (options == null) {
            options = new Values();
        }

        List<Pair> list = hooks.get(key);
        if (list == null) {
            list = new ArrayList<Pair>();
        }

        Callback next = new Callback() {
            public void call(Throwable error, Object... args) {
                if (1 < args.length) {
                    callback.call(null, args[0], args[1]);
                }
            }
        };

        for (Pair pair : list) {
            if (pair.filter == null || pair.filter.call(payload, options)) {
                next = new Hookback(pair.hook, next) {
                    public void call(Throwable error, Object... args) {
                        if (1 < args.length) {
                            hook.call((Values) args[0], (Values) args[1], this.callback);
                        }
                    }
                };
            }
        }

        next.call(null, payload, options);
    }
}
