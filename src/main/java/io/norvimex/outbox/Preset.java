package io.norvimex.outbox;

/**
 * Reply helper built from a received message's routing options. It extends Outbox, but all sending
 * goes through the wrapped outbox.
 */
public class Preset extends Outbox {
    protected Outbox outbox;
    protected String to;
    protected String from;
    protected String your;
    protected String origin;
    protected String tik;
    protected String re;
    
    public Preset(Outbox outbox, Values payload, Values options) {
        this.outbox = outbox; // use internal outbox for sending
        this.to = options.getString("to");
        this.from = options.getString("from");
        this.your = options.getString("yourseq");
        this.origin = options.getString("origin");
        this.tik = options.getString("tik");
        this.re = options.getString("re");
    }

    /**
     * Swaps the roles so the answer goes back to the sender: to is the original from, from is the
     * original to, and re is the original tik, which the sender's filter matches against its own
     * tik. The message is addressed to origin.
     */
    public void put(Values payload) {
        Values options = new Values();
        // to
        // send to sender (either user (if unit message) or unit (if group message))
        options.put(Outbox.KEY_TO, this.from); // SHOULD move to message and have fallback of origin...
        // from
        // send from recipient (unit) (can be either our original "to" -or- if addressing a group, our unit id!)
        options.put(Outbox.KEY_FROM, this.to); // same as previous in most cases...
        // re
        // this is the actual answer!
        options.put("re", this.tik);
        this.outbox.put(this.origin, payload, options);
    }

    /**
     * A caller's options object is modified, and any to, from or re already in it are overwritten.
     */
    public void put(Values payload, Values options) {

        if (options == null) {
            options = new Values();
        }

        // to
        // send to sender (either user (if unit message) or unit (if group message))
        options.put(Outbox.KEY_TO, this.from); // SHOULD move to message and have fallback of origin...?
        // from
        // send from recipient (unit) (can be either our original "to" -or- if addressing a group, our unit id!)
        options.put(Outbox.KEY_FROM, this.to); // same as previous in most cases...
        // re
        // this is the actual answer!
        options.put("re", this.tik);

        this.outbox.put(this.origin, payload, options);
    }

    public void put(Values payload, Values options, Inbox inbox) {

        if (options == null) {
            options = new Values();
        }

        // to
        // send to sender (either user (if unit message) or unit (if group message))
        options.put(Outbox.KEY_TO, this.from); // SHOULD move to message and have fallback of origin...?
        // from
        // send from recipient (unit) (can be either our original "to" -or- if addressing a group, our unit id!)
        options.put(Outbox.KEY_FROM, this.to); // same as previous in most cases...
        // re
        // this is the actual answer!
        options.put("re", this.tik);
        this.outbox.put(this.origin, payload, options, inbox);
    }

    /**
     * Plain send through the wrapped outbox; none of the reply routing fields are applied.
     */
    public void put(String to, Values payload) { // no change necessary for to!
        this.outbox.put(to, payload);
    }

    @Override
    public String toString() {
        return "your: "+ this.your +", to: "+ this.to +", from: "+ this.from+", origin: "+ this.origin +", re: "+ this.re +", tik: "+ this.tik;
    }
}
