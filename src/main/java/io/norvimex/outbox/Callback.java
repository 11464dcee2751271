/*
 * Generic callback taking an error and any number of result values.
 */
package io.norvimex.outbox;

public interface Callback {
    public void call(Throwable err, Object... args);
}
