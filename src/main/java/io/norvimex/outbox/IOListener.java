/*
 * Receives incoming text and notice of connections and of drops.
 */
package io.norvimex.outbox;

public interface IOListener {
    public void onInput(String bytes);
    public void onConnect();
    public void onDrop();
}
