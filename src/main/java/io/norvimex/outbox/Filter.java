package io.norvimex.outbox;

/**
 * Used to filter when a hook will be performed.
 */
public interface Filter {
    /**
     * Returns true if the hook is to be performed, otherwise the hook is not performed.
     */
    public boolean call(Values payload, Values options);
}
