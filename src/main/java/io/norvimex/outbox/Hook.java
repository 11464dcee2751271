package io.norvimex.outbox;

/**
 * A method that can have functionality dynamically added to it on the fly.
 */
public interface Hook {
    /**
     * @param payload Simple Java Object or map with values to transport between server and client.
     * @param options Additional information set by client or server depending on where the hook is performed.
     * @param callback Hooks get enacted in a series. Call the callback to continue the chain.
     */
    public void call(Values payload, Values options, Callback callback);
}
