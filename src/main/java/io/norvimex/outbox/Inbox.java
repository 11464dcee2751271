package io.norvimex.outbox;

public interface Inbox {
    /**
     * Handles an incoming payload.
     *
     * @param payload payload being received from server
     * @param options information passed along with related payload
     * @param callback preset to continue with after user processing
     */
    public void call(Values payload, Values options, Preset callback);
}
