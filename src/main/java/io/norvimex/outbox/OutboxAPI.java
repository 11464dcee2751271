/*
 * Declares the operations of an outbox client: API keys and options, starting, stopping and
 * fetching history, putting and publishing payloads to a destination, attaching inboxes with
 * optional filters, and listening or subscribing by tag. Shorter overloads leave out trailing
 * options, inboxes or callbacks.
 */
package io.norvimex.outbox;

public interface OutboxAPI {
    void setAPIKeys(String publik, String secret);
    void setOptions(Values options);
    public Hooks hooks();
    public void startHistory();
    public void startHistory(String ticket);
    public void startHistory(String savepoint, Callback storeSavepoint);
    public void stopHistory();
    public void fetchHistory();
    public void resume();
    public void resign();
    void put(String to, Values payload);
    void put(String to, Values payload, Values options);
    void put(String to, Values payload, Values options, Inbox inbox);
    void publish(String to, Values payload, Values options, Inbox inbox);
    void publish(String to, Values payload, Values options);
    void attachInbox(Inbox inbox);
    void attachInbox(Filter filter, Inbox inbox);
    void detachInbox(Inbox inbox);
    /**
     * The filter comes first here, as in attachInbox, so a filter and inbox pair can be detached
     * with the same argument order used to attach it.
     */
    void detachInbox(Filter filter, Inbox inbox);
    void listen(String tag);
    void listen(String ephemeral, String persistent);
    void subscribe(String tag, String subject);
    void subscribe(String tag, String subject, Callback callback);
    void unsubscribe(String tag, String subject);
    void unsubscribe(String tag, String subject, Callback callback);
    public String hashIfTag(String tag);
}
